// Stand-in for the Paper server API: only the members Magic calls, working in memory.
package org.bukkit.block;

import org.bukkit.loot.Lootable;

public interface ShulkerBox extends Container, Lootable {
}
