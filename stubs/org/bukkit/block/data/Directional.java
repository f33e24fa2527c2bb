// Stand-in for the Paper server API: only the members Magic calls, working in memory.
package org.bukkit.block.data;

import java.util.Set;
import org.bukkit.block.BlockFace;

public interface Directional extends BlockData {
    BlockFace getFacing();

    /** Throws IllegalArgumentException for a face not in {@link #getFaces()}. */
    void setFacing(BlockFace facing);

    Set<BlockFace> getFaces();
}
