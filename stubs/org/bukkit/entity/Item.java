// Stand-in for the Paper server API: what Magic calls, in memory.
package org.bukkit.entity;

import org.bukkit.inventory.ItemStack;

/** A dropped item. */
public interface Item extends Entity {
	ItemStack getItemStack();
}
