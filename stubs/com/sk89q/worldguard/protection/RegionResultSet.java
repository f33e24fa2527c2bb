// Stand-in for the WorldGuard API: real work, in memory; called members only.
package com.sk89q.worldguard.protection;

import com.sk89q.worldguard.protection.regions.ProtectedRegion;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

public class RegionResultSet implements ApplicableRegionSet {
    private final Set<ProtectedRegion> regioni;

    public RegionResultSet(Collection<ProtectedRegion> c) {
        regioni = Collections.unmodifiableSet(new LinkedHashSet<>(c));
    }

    @Override public Set<ProtectedRegion> getRegions() { return regioni; }
}
