// Stand-in for the WorldGuard API: real work, in memory; called members only.
package com.sk89q.worldguard.protection.flags;

public final class Flags {
    public static final StateFlag BUILD = new StateFlag();
    public static final StateFlag PASSTHROUGH = new StateFlag();
    public static final StateFlag CHEST_ACCESS = new StateFlag();

    private Flags() {}
}
