// Stand-in for the Paper server API: what Magic calls, in memory.
package org.bukkit.block;

/**
 * Direction offsets per face, without Bukkit's sixteen-point faces such as NORTH_NORTH_EAST.
 */
public enum BlockFace {
	NORTH(0, 0, -1), EAST(1, 0, 0), SOUTH(0, 0, 1), WEST(-1, 0, 0), UP(0, 1, 0), DOWN(0, -1, 0),
	NORTH_EAST(1, 0, -1), NORTH_WEST(-1, 0, -1), SOUTH_EAST(1, 0, 1), SOUTH_WEST(-1, 0, 1),
	SELF(0, 0, 0);

	private final int modX, modY, modZ;

	BlockFace(int modX, int modY, int modZ) {
		this.modX = modX;
		this.modY = modY;
		this.modZ = modZ;
	}

	public int getModX() { return modX; }

	public int getModY() { return modY; }

	public int getModZ() { return modZ; }

	public BlockFace getOppositeFace() {
		for (BlockFace f : values())
			if (f.modX == -modX && f.modY == -modY && f.modZ == -modZ) return f;
		return SELF;
	}
}
