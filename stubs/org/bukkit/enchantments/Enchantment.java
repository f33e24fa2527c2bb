// Stand-in for the Paper server API: what Magic calls, in memory.
package org.bukkit.enchantments;

import org.bukkit.*;

public final class Enchantment implements Keyed {
	public static final Enchantment PROTECTION = new Enchantment("protection");
	public static final Enchantment BINDING_CURSE = new Enchantment("binding_curse");
	public static final Enchantment SHARPNESS = new Enchantment("sharpness");
	public static final Enchantment EFFICIENCY = new Enchantment("efficiency");
	public static final Enchantment UNBREAKING = new Enchantment("unbreaking");
	public static final Enchantment FORTUNE = new Enchantment("fortune");
	public static final Enchantment MENDING = new Enchantment("mending");
	public static final Enchantment VANISHING_CURSE = new Enchantment("vanishing_curse");

	private final NamespacedKey key;

	private Enchantment(String key) { this.key = NamespacedKey.minecraft(key); }

	@Override public NamespacedKey getKey() { return key; }

	@Override public String toString() { return key.toString(); }
}
