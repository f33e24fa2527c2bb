// Stand-in for the Paper server API: what Magic calls, in memory.
package org.bukkit.block;

public interface EnderChest extends TileState {
}
