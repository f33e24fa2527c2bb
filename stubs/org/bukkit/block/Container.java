// Stand-in for the Paper server API: only the members Magic calls, working in memory.
package org.bukkit.block;

import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;

public interface Container extends TileState, InventoryHolder {
    /** For a chest half joined to another, the 54-slot double view. */
    @Override
    Inventory getInventory();
}
