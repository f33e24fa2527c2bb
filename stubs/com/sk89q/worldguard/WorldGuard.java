// Stand-in for the WorldGuard API: real work, in memory; called members only.
package com.sk89q.worldguard;

import com.sk89q.worldguard.internal.platform.WorldGuardPlatform;
import com.sk89q.worldguard.protection.regions.RegionContainer;

public final class WorldGuard {
    private static final WorldGuard ISTANZA = new WorldGuard();
    private final RegionContainer contenitore = new RegionContainer();

    private WorldGuard() {}

    public static WorldGuard getInstance() { return ISTANZA; }
    public WorldGuardPlatform getPlatform() { return () -> contenitore; }
}
