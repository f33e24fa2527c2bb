// Stand-in for the Paper server API: only the members Magic calls, working in memory.
package org.bukkit.enchantments;

import org.bukkit.Keyed;
import org.bukkit.NamespacedKey;

public final class Enchantment implements Keyed {
    public static final Enchantment PROTECTION = new Enchantment("protection");
    public static final Enchantment FEATHER_FALLING = new Enchantment("feather_falling");
    public static final Enchantment THORNS = new Enchantment("thorns");
    public static final Enchantment BINDING_CURSE = new Enchantment("binding_curse");
    public static final Enchantment SHARPNESS = new Enchantment("sharpness");
    public static final Enchantment LOOTING = new Enchantment("looting");
    public static final Enchantment EFFICIENCY = new Enchantment("efficiency");
    public static final Enchantment SILK_TOUCH = new Enchantment("silk_touch");
    public static final Enchantment UNBREAKING = new Enchantment("unbreaking");
    public static final Enchantment FORTUNE = new Enchantment("fortune");
    public static final Enchantment POWER = new Enchantment("power");
    public static final Enchantment INFINITY = new Enchantment("infinity");
    public static final Enchantment MENDING = new Enchantment("mending");
    public static final Enchantment VANISHING_CURSE = new Enchantment("vanishing_curse");

    private final NamespacedKey key;

    private Enchantment(String key) { this.key = NamespacedKey.minecraft(key); }

    @Override public NamespacedKey getKey() { return key; }

    @Override public String toString() { return key.toString(); }
}
