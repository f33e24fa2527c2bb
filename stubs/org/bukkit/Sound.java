// Stand-in for the Paper server API: what Magic calls, in memory.
package org.bukkit;

public interface Sound {
	Sound BLOCK_ENCHANTMENT_TABLE_USE = new Sound() {};
}
