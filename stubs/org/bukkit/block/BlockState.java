// Stand-in for the Paper server API: what Magic calls, in memory.
package org.bukkit.block;

import org.bukkit.*;
import org.bukkit.block.data.BlockData;

public interface BlockState {
	Block getBlock();

	Material getType();

	BlockData getBlockData();

	World getWorld();

	int getX();

	int getY();

	int getZ();

	Location getLocation();

	boolean update(boolean force, boolean applyPhysics);
}
