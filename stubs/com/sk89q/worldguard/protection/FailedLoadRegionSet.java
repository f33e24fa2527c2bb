// Stand-in for the WorldGuard API: real work, in memory; called members only.
package com.sk89q.worldguard.protection;

import com.sk89q.worldguard.protection.regions.ProtectedRegion;
import java.util.Set;

/** The empty set of a world whose regions failed to load. */
public class FailedLoadRegionSet implements ApplicableRegionSet {
    private static final FailedLoadRegionSet ISTANZA = new FailedLoadRegionSet();

    private FailedLoadRegionSet() {}

    public static FailedLoadRegionSet getInstance() { return ISTANZA; }
    @Override public Set<ProtectedRegion> getRegions() { return Set.of(); }
}
