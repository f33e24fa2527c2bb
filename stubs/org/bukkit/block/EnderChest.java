// Stand-in for the Paper server API: only the members Magic calls, working in memory.
package org.bukkit.block;

public interface EnderChest extends TileState {
}
