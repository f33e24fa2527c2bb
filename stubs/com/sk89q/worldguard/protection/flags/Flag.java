// Stand-in for the WorldGuard API: real work, in memory; called members only.
package com.sk89q.worldguard.protection.flags;

public abstract class Flag<T> {
}
