// Stand-in for the Paper server API: what Magic calls, in memory.
package org.bukkit;

import java.util.Objects;
import org.bukkit.block.Block;

public class Location implements Cloneable {
	private World world;
	private double x, y, z;

	public Location(World world, double x, double y, double z) {
		this.world = world;
		this.x = x;
		this.y = y;
		this.z = z;
	}

	public World getWorld() { return world; }

	public double getX() { return x; }

	public double getY() { return y; }

	public double getZ() { return z; }

	public int getBlockX() { return (int) Math.floor(x); }

	public int getBlockY() { return (int) Math.floor(y); }

	public int getBlockZ() { return (int) Math.floor(z); }

	public Block getBlock() { return world.getBlockAt(this); }

	public Location add(double x, double y, double z) {
		this.x += x;
		this.y += y;
		this.z += z;
		return this;
	}

	@Override public Location clone() { return new Location(world, x, y, z); }

	@Override public boolean equals(Object o) {
		return o instanceof Location l && Objects.equals(l.world, world) && l.x == x && l.y == y && l.z == z;
	}

	@Override public int hashCode() { return Objects.hash(world, x, y, z); }
}
