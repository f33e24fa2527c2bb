// Stand-in for the Paper server API: what Magic calls, in memory.
package org.bukkit.loot;

public interface Lootable {
	boolean hasLootTable();
}
