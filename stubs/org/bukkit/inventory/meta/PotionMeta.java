// Stand-in for the Paper server API: what Magic calls, in memory.
package org.bukkit.inventory.meta;

import org.bukkit.potion.PotionType;

public interface PotionMeta extends ItemMeta {
	PotionType getBasePotionType();
}
