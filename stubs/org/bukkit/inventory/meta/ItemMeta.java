// Stand-in for the Paper server API: what Magic calls, in memory.
package org.bukkit.inventory.meta;

import java.util.Map;
import net.kyori.adventure.text.Component;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.persistence.PersistentDataHolder;

public interface ItemMeta extends PersistentDataHolder, Cloneable {
	boolean hasDisplayName();

	Component displayName();

	void displayName(Component name);

	boolean hasEnchants();

	Map<Enchantment, Integer> getEnchants();

	boolean hasEnchant(Enchantment ench);

	boolean addEnchant(Enchantment ench, int level, boolean ignoreLevelRestriction);

	ItemMeta clone();
}
