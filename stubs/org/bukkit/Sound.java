// Stand-in for the Paper server API: what Magic calls, in memory.
package org.bukkit;

public enum Sound { BLOCK_ENCHANTMENT_TABLE_USE }
