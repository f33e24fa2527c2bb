// Stand-in for the WorldEdit API: real work, in memory; called members only.
package com.sk89q.worldedit.util;

/** A block position in a world, by world name. */
public final class Location {
    private final String mondo;
    private final int x, y, z;

    public Location(String mondo, int x, int y, int z) {
        this.mondo = mondo; this.x = x; this.y = y; this.z = z;
    }

    /** World name (null if none). */
    public String mondo() { return mondo; }
    public int getBlockX() { return x; }
    public int getBlockY() { return y; }
    public int getBlockZ() { return z; }
}
