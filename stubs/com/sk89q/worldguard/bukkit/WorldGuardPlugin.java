// Stand-in for the WorldGuard API: real work, in memory; called members only.
package com.sk89q.worldguard.bukkit;

import com.sk89q.worldguard.LocalPlayer;
import com.sk89q.worldguard.protection.regions.ProtectedRegion;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

/** The plug-in; it holds the regions of each world (by world name). */
public class WorldGuardPlugin extends JavaPlugin {
    private static WorldGuardPlugin inst;
    private final Map<String, Map<String, ProtectedRegion>> regioni = new HashMap<>();
    private final Set<String> guasti = new HashSet<>();

    /** The newest instance, or the last enabled, is {@link #inst()}. */
    public WorldGuardPlugin() { inst = this; }

    @Override public void onEnable() { inst = this; }

    public static WorldGuardPlugin inst() { return inst; }

    public LocalPlayer wrapPlayer(Player p) { return wrapOfflinePlayer(p); }
    public LocalPlayer wrapOfflinePlayer(OfflinePlayer p) { return new LocalPlayer(p.getUniqueId()); }

    /** Adds (or replaces, by id) a cuboid region, bounds inclusive in any order. */
    public ProtectedRegion regione(String mondo, String id, int x1, int y1, int z1, int x2, int y2, int z2) {
        ProtectedRegion r = new ProtectedRegion(x1, y1, z1, x2, y2, z2);
        regioni.computeIfAbsent(mondo, k -> new LinkedHashMap<>()).put(id, r);
        return r;
    }

    /** The regions of the world, in insertion order. */
    public Collection<ProtectedRegion> regioni(String mondo) {
        return regioni.getOrDefault(mondo, Map.of()).values();
    }

    /** Marks (or clears) the world's regions as failed to load. */
    public void guasto(String mondo, boolean guasto) { if (guasto) guasti.add(mondo); else guasti.remove(mondo); }
    public boolean guasto(String mondo) { return guasti.contains(mondo); }
}
