// Stand-in for the Paper server API: what Magic calls, in memory.
package org.bukkit.block.data;

import org.bukkit.block.BlockFace;

public interface Directional extends BlockData {
	BlockFace getFacing();

	/** Throws IllegalArgumentException for a face the block cannot have. */
	void setFacing(BlockFace facing);
}
