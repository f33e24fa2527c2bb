// Stand-in for the Paper server API: what Magic calls, in memory.
package org.bukkit.enchantments;

import org.bukkit.*;

public abstract class Enchantment implements Keyed {
	public static final Enchantment BINDING_CURSE = new Enchantment("binding_curse") {};

	private final NamespacedKey key;

	private Enchantment(String key) { this.key = NamespacedKey.minecraft(key); }

	public NamespacedKey getKey() { return key; }

	@Override public String toString() { return key.toString(); }
}
