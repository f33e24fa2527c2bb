// Stand-in for the Paper server API: what Magic calls, in memory.
package org.bukkit.inventory;

public interface InventoryHolder {
	Inventory getInventory();
}
