// Stand-in for the Paper server API: what Magic calls, in memory.
package org.bukkit.block;

import org.bukkit.inventory.Inventory;
import org.bukkit.loot.Lootable;

public interface Chest extends Container, Lootable {
	/** This half's own 27 slots. */
	Inventory getBlockInventory();
}
