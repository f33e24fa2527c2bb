// Stand-in for the Paper server API: only the members Magic calls, working in memory.
package org.bukkit.entity;

import org.bukkit.inventory.InventoryHolder;

public interface ChestBoat extends Entity, InventoryHolder {
}
