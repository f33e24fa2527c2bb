// Stand-in for the Paper server API: what Magic calls, in memory.
package org.bukkit.block;

import org.bukkit.*;

public interface BlockState {
	Block getBlock();

	Location getLocation();

	boolean update(boolean force, boolean applyPhysics);
}
