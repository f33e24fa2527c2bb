// Stand-in for the Paper server API: only the members Magic calls, working in memory.
package org.bukkit.inventory;

public interface InventoryHolder {
    Inventory getInventory();
}
