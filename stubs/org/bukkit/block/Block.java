// Stand-in for the Paper server API: what Magic calls, in memory.
package org.bukkit.block;

import org.bukkit.*;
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

	BlockData getBlockData();

	void setBlockData(BlockData data, boolean applyPhysics);

	Block getRelative(BlockFace face);

	/** A snapshot: changes are written back by {@link BlockState#update(boolean, boolean)}. */
	BlockState getState();

	/** With {@code useSnapshot} false, the live state. */
	BlockState getState(boolean useSnapshot);
}
