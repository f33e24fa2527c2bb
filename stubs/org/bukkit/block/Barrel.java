// Stand-in for the Paper server API: only the members Magic calls, working in memory.
package org.bukkit.block;

import org.bukkit.loot.Lootable;

public interface Barrel extends Container, Lootable {
}
