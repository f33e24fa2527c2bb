// Stand-in for the Paper server API: what Magic calls, in memory.
package org.bukkit.potion;

import java.util.Locale;
import org.bukkit.*;

public enum PotionType implements Keyed {
	WATER, MUNDANE, THICK, AWKWARD, NIGHT_VISION, LONG_NIGHT_VISION, INVISIBILITY, LEAPING, FIRE_RESISTANCE,
	SWIFTNESS, SLOWNESS, TURTLE_MASTER, WATER_BREATHING, HEALING, STRONG_HEALING, HARMING, POISON, REGENERATION,
	STRENGTH, WEAKNESS, LUCK, SLOW_FALLING, WIND_CHARGED, WEAVING, OOZING, INFESTED;

	@Override public NamespacedKey getKey() { return NamespacedKey.minecraft(name().toLowerCase(Locale.ROOT)); }
}
