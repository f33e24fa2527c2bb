// Stand-in for the Paper server API: only the members Magic calls, working in memory.
package org.bukkit.inventory.meta;

import org.bukkit.potion.PotionType;

public interface PotionMeta extends ItemMeta {
    boolean hasBasePotionType();

    PotionType getBasePotionType();

    void setBasePotionType(PotionType type);

    @Override
    PotionMeta clone();
}
