// Stand-in for the WorldGuard API: real work, in memory; called members only.
package com.sk89q.worldguard.protection.regions;

import com.sk89q.worldguard.LocalPlayer;
import com.sk89q.worldguard.domains.DefaultDomain;
import com.sk89q.worldguard.protection.flags.Flag;
import java.util.HashMap;
import java.util.Map;

/** A cuboid region (bounds inclusive). Owners and members of a parent count for its children. */
public class ProtectedRegion {
    private final int[] min, max;
    private int priority;
    private ProtectedRegion parent;
    private final DefaultDomain owners = new DefaultDomain(), members = new DefaultDomain();
    private final Map<Flag<?>, Object> flags = new HashMap<>();

    public ProtectedRegion(int x1, int y1, int z1, int x2, int y2, int z2) {
        min = new int[] {Math.min(x1, x2), Math.min(y1, y2), Math.min(z1, z2)};
        max = new int[] {Math.max(x1, x2), Math.max(y1, y2), Math.max(z1, z2)};
    }

    public int getPriority() { return priority; }
    public void setPriority(int priority) { this.priority = priority; }
    public ProtectedRegion getParent() { return parent; }

    /** @throws IllegalArgumentException on circular inheritance */
    public void setParent(ProtectedRegion p) {
        for (ProtectedRegion q = p; q != null; q = q.parent) {
            if (q == this) throw new IllegalArgumentException("circular inheritance");
        }
        parent = p;
    }

    public DefaultDomain getOwners() { return owners; }
    public DefaultDomain getMembers() { return members; }

    public boolean isOwner(LocalPlayer p) {
        for (ProtectedRegion r = this; r != null; r = r.parent) {
            if (r.owners.contains(p)) return true;
        }
        return false;
    }

    /** Owners are members too. */
    public boolean isMember(LocalPlayer p) {
        for (ProtectedRegion r = this; r != null; r = r.parent) {
            if (r.owners.contains(p) || r.members.contains(p)) return true;
        }
        return false;
    }

    /** This region's own value, or null. */
    @SuppressWarnings("unchecked")
    public <T extends Flag<V>, V> V getFlag(T flag) { return (V) flags.get(flag); }

    /** A null value unsets the flag. */
    public <T extends Flag<V>, V> void setFlag(T flag, V val) {
        if (val == null) flags.remove(flag); else flags.put(flag, val);
    }

    public boolean contains(int x, int y, int z) {
        return x >= min[0] && x <= max[0] && y >= min[1] && y <= max[1] && z >= min[2] && z <= max[2];
    }
}
