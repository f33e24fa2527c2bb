// Stand-in for the Paper server API: what Magic calls, in memory.
package org.bukkit.block.data;

import org.bukkit.block.BlockFace;

public interface Rotatable extends BlockData {
	void setRotation(BlockFace rotation);
}
