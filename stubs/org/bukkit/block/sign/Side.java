// Stand-in for the Paper server API: only the members Magic calls, working in memory.
package org.bukkit.block.sign;

public enum Side { FRONT, BACK }
