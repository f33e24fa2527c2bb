// Stand-in for the Paper server API: what Magic calls, in memory.
package org.bukkit.inventory;

import java.util.*;
import org.bukkit.entity.HumanEntity;

/** Empty slots are null; stacks go in and come out as copies. */
public interface Inventory {
	int getSize();

	int getMaxStackSize();

	ItemStack getItem(int index);

	void setItem(int index, ItemStack item);

	ItemStack[] getContents();

	void setContents(ItemStack[] items);

	/** Merges into similar stacks, then fills empty slots; returns what did not fit, by argument index. */
	HashMap<Integer, ItemStack> addItem(ItemStack... items);

	List<HumanEntity> getViewers();

	InventoryHolder getHolder(boolean useSnapshot);
}
