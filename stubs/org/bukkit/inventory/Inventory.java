// Stand-in for the Paper server API: only the members Magic calls, working in memory.
package org.bukkit.inventory;

import java.util.HashMap;
import java.util.List;
import org.bukkit.entity.HumanEntity;

/** Empty slots are null; stacks go in and come out as copies. */
public interface Inventory extends Iterable<ItemStack> {
    int getSize();

    int getMaxStackSize();

    ItemStack getItem(int index);

    void setItem(int index, ItemStack item);

    ItemStack[] getContents();

    void setContents(ItemStack[] items);

    /** Merges into similar stacks, then fills empty slots; returns what did not fit, by argument index. */
    HashMap<Integer, ItemStack> addItem(ItemStack... items);

    void clear();

    boolean isEmpty();

    List<HumanEntity> getViewers();

    InventoryHolder getHolder();

    InventoryHolder getHolder(boolean useSnapshot);
}
