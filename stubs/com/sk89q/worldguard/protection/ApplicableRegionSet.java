// Stand-in for the WorldGuard API: real work, in memory; called members only.
package com.sk89q.worldguard.protection;

import com.sk89q.worldguard.protection.regions.ProtectedRegion;
import java.util.Iterator;
import java.util.Set;

/** The regions at a place. */
public interface ApplicableRegionSet extends Iterable<ProtectedRegion> {
    Set<ProtectedRegion> getRegions();

    default int size() { return getRegions().size(); }
    @Override default Iterator<ProtectedRegion> iterator() { return getRegions().iterator(); }
}
