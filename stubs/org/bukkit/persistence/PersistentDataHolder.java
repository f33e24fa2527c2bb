// Stand-in for the Paper server API: only the members Magic calls, working in memory.
package org.bukkit.persistence;

public interface PersistentDataHolder {
    PersistentDataContainer getPersistentDataContainer();
}
