// Stand-in for the Paper server API: only the members Magic calls, working in memory.
package org.bukkit;

public interface Keyed {
    NamespacedKey getKey();
}
