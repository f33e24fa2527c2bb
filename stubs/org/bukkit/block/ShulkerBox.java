// Stand-in for the Paper server API: what Magic calls, in memory.
package org.bukkit.block;

import org.bukkit.loot.Lootable;

public interface ShulkerBox extends Container, Lootable {
}
