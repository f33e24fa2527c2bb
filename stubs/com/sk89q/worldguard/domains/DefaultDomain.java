// Stand-in for the WorldGuard API: real work, in memory; called members only.
package com.sk89q.worldguard.domains;

import com.sk89q.worldguard.LocalPlayer;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

/** Owners or members of a region, by UUID. */
public class DefaultDomain {
    private final Set<UUID> ids = new HashSet<>();

    public void addPlayer(UUID id) { ids.add(id); }
    public boolean contains(LocalPlayer p) { return p != null && ids.contains(p.getUniqueId()); }
}
