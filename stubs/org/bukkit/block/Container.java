// Stand-in for the Paper server API: what Magic calls, in memory.
package org.bukkit.block;

import org.bukkit.inventory.*;

public interface Container extends TileState, InventoryHolder {
	/** For a chest half joined to another, the 54-slot double view. */
	@Override
	Inventory getInventory();
}
