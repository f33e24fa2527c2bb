// Stand-in for the WorldGuard API: real work, in memory; called members only.
package com.sk89q.worldguard;

import java.util.UUID;

/** A player as WorldGuard sees it; equal by UUID. */
public class LocalPlayer {
    private final String nome;
    private final UUID id;

    public LocalPlayer(String nome, UUID id) { this.nome = nome; this.id = id; }

    public String getName() { return nome; }
    public UUID getUniqueId() { return id; }

    @Override public boolean equals(Object o) { return o instanceof LocalPlayer p && id.equals(p.id); }
    @Override public int hashCode() { return id.hashCode(); }
}
