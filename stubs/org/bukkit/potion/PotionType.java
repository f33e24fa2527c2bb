// Stand-in for the Paper server API: what Magic calls, in memory.
package org.bukkit.potion;

import java.util.Locale;
import org.bukkit.*;

public enum PotionType implements Keyed {
	;

	public NamespacedKey getKey() { return NamespacedKey.minecraft(name().toLowerCase(Locale.ROOT)); }
}
