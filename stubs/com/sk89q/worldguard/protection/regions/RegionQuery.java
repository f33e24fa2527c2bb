// Stand-in for the WorldGuard API: real work, in memory; called members only.
package com.sk89q.worldguard.protection.regions;

import com.sk89q.worldedit.util.Location;
import com.sk89q.worldguard.LocalPlayer;
import com.sk89q.worldguard.bukkit.WorldGuardPlugin;
import com.sk89q.worldguard.protection.ApplicableRegionSet;
import com.sk89q.worldguard.protection.FailedLoadRegionSet;
import com.sk89q.worldguard.protection.PermissiveRegionSet;
import com.sk89q.worldguard.protection.RegionResultSet;
import com.sk89q.worldguard.protection.flags.Flags;
import com.sk89q.worldguard.protection.flags.StateFlag;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** Reads the regions of {@link WorldGuardPlugin#inst()}, live. */
public class RegionQuery {

    public ApplicableRegionSet getApplicableRegions(Location l) {
        WorldGuardPlugin wg = WorldGuardPlugin.inst();
        if (wg != null && wg.guasto(l.mondo())) return FailedLoadRegionSet.getInstance();
        Collection<ProtectedRegion> tutte = wg == null ? List.of() : wg.regioni(l.mondo());
        if (tutte.isEmpty()) return PermissiveRegionSet.getInstance();
        List<ProtectedRegion> qui = new ArrayList<>();
        for (ProtectedRegion r : tutte) {
            if (r.contains(l.getBlockX(), l.getBlockY(), l.getBlockZ())) qui.add(r);
        }
        return new RegionResultSet(qui);
    }

    /**
     * Denied where regions failed to load. Otherwise, among the regions here that are neither
     * parents of another one here nor PASSTHROUGH ALLOW, each one of highest priority must have
     * the player as member (or owner), or BUILD or one of the flags ALLOW (inherited from
     * parents).
     */
    public boolean testBuild(Location l, LocalPlayer p, StateFlag... flags) {
        ApplicableRegionSet set = getApplicableRegions(l);
        if (set instanceof FailedLoadRegionSet) return false;
        Set<ProtectedRegion> padri = new HashSet<>();
        for (ProtectedRegion r : set) {
            for (ProtectedRegion q = r.getParent(); q != null; q = q.getParent()) padri.add(q);
        }
        List<ProtectedRegion> contano = new ArrayList<>();
        int top = Integer.MIN_VALUE;
        for (ProtectedRegion r : set) {
            if (!padri.contains(r) && r.getFlag(Flags.PASSTHROUGH) != StateFlag.State.ALLOW) {
                contano.add(r);
                top = Math.max(top, r.getPriority());
            }
        }
        for (ProtectedRegion r : contano) {
            if (r.getPriority() == top && !r.isMember(p) && !consente(r, Flags.BUILD, flags)) return false;
        }
        return true;
    }

    private static boolean consente(ProtectedRegion r, StateFlag build, StateFlag... flags) {
        if (vale(r, build)) return true;
        for (StateFlag f : flags) {
            if (vale(r, f)) return true;
        }
        return false;
    }

    private static boolean vale(ProtectedRegion r, StateFlag f) {
        for (; r != null; r = r.getParent()) {
            StateFlag.State s = r.getFlag(f);
            if (s != null) return s == StateFlag.State.ALLOW;
        }
        return false;
    }
}
