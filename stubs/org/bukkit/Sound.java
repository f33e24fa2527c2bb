// Stand-in for the Paper server API: only the members Magic calls, working in memory.
package org.bukkit;

public enum Sound { BLOCK_ENCHANTMENT_TABLE_USE }
