// Stand-in for the Paper server API: what Magic calls, in memory.
package org.bukkit.inventory.meta;

import java.util.Map;
import org.bukkit.enchantments.Enchantment;

public interface EnchantmentStorageMeta extends ItemMeta {
	boolean hasStoredEnchants();

	Map<Enchantment, Integer> getStoredEnchants();
}
