// Stand-in for the Paper server API: what Magic calls, in memory.
package org.bukkit.block.sign;

public enum Side { FRONT }
