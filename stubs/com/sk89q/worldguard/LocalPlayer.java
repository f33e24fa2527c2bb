// Stand-in for the WorldGuard API: real work, in memory; called members only.
package com.sk89q.worldguard;

import java.util.UUID;

/** A player as WorldGuard sees it. */
public class LocalPlayer {
    private final UUID id;

    public LocalPlayer(UUID id) { this.id = id; }

    public UUID getUniqueId() { return id; }
}
