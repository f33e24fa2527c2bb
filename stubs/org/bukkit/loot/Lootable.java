// Stand-in for the Paper server API: only the members Magic calls, working in memory.
package org.bukkit.loot;

public interface Lootable {
    boolean hasLootTable();

    void clearLootTable();
}
