// Stand-in for the Paper server API: what Magic calls, in memory.
package org.bukkit.inventory.meta;

import net.kyori.adventure.text.Component;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.persistence.PersistentDataHolder;

public interface ItemMeta extends PersistentDataHolder, Cloneable {
	boolean hasDisplayName();

	void displayName(Component name);

	boolean hasEnchants();

	boolean addEnchant(Enchantment ench, int level, boolean ignoreLevelRestriction);
}
