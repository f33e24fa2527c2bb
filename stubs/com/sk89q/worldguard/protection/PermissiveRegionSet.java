// Stand-in for the WorldGuard API: real work, in memory; called members only.
package com.sk89q.worldguard.protection;

import com.sk89q.worldguard.protection.regions.ProtectedRegion;
import java.util.Set;

/** The empty set of a world with no regions. */
public class PermissiveRegionSet implements ApplicableRegionSet {
    private static final PermissiveRegionSet ISTANZA = new PermissiveRegionSet();

    private PermissiveRegionSet() {}

    public static PermissiveRegionSet getInstance() { return ISTANZA; }
    @Override public Set<ProtectedRegion> getRegions() { return Set.of(); }
}
