// Stand-in for the Paper server API: what Magic calls, in memory.
package org.bukkit.inventory;

import org.bukkit.Material;
import org.bukkit.inventory.meta.ItemMeta;

public interface ItemFactory {
	/** A new meta of the material's kind; null for air. */
	ItemMeta getItemMeta(Material material);
}
