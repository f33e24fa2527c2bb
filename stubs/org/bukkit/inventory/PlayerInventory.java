// Stand-in for the Paper server API: what Magic calls, in memory.
package org.bukkit.inventory;

/** 41 slots: 0-35 main (0-8 hotbar), 36 boots, 37 leggings, 38 chestplate, 39 helmet, 40 off hand. */
public interface PlayerInventory extends Inventory {
	int getHeldItemSlot();

	void setHeldItemSlot(int slot);
}
