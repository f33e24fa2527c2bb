// Stand-in for the Paper server API: what Magic calls, in memory.
package org.bukkit;

import org.bukkit.block.Block;
import org.bukkit.entity.Item;
import org.bukkit.inventory.ItemStack;

public interface World {
	String getName();

	Block getBlockAt(int x, int y, int z);

	Block getBlockAt(Location location);

	boolean isChunkLoaded(int x, int z);

	Chunk getChunkAt(int x, int z);

	Item dropItem(Location location, ItemStack item);

	void spawnParticle(Particle particle, Location location, int count, double offsetX, double offsetY,
			double offsetZ, double extra);
}
