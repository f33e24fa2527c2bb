// Stand-in for the Paper server API: only the members Magic calls, working in memory.
package org.bukkit.block;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.data.BlockData;

/** Equal by world, x, y and z. */
public interface Block {
    int getX();

    int getY();

    int getZ();

    World getWorld();

    Location getLocation();

    Material getType();

    void setType(Material type);

    void setType(Material type, boolean applyPhysics);

    BlockData getBlockData();

    void setBlockData(BlockData data);

    void setBlockData(BlockData data, boolean applyPhysics);

    Block getRelative(BlockFace face);

    Block getRelative(int modX, int modY, int modZ);

    /** A snapshot: changes are written back by {@link BlockState#update(boolean, boolean)}. */
    BlockState getState();

    /** With {@code useSnapshot} false, the live state. */
    BlockState getState(boolean useSnapshot);
}
