// Stand-in for the WorldGuard API: real work, in memory; called members only.
package com.sk89q.worldguard.protection.regions;

public class RegionContainer {
    public RegionQuery createQuery() { return new RegionQuery(); }
}
