// Stand-in for the Paper server API: what Magic calls, in memory.
package org.bukkit.entity;

import org.bukkit.inventory.InventoryHolder;

public interface ChestBoat extends Entity, InventoryHolder {
}
