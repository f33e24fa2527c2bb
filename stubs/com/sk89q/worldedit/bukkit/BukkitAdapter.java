// Stand-in for the WorldEdit API: real work, in memory; called members only.
package com.sk89q.worldedit.bukkit;

import com.sk89q.worldedit.util.Location;

public final class BukkitAdapter {
    private BukkitAdapter() {}

    public static Location adapt(org.bukkit.Location l) {
        return new Location(l.getWorld() == null ? null : l.getWorld().getName(),
                l.getBlockX(), l.getBlockY(), l.getBlockZ());
    }
}
