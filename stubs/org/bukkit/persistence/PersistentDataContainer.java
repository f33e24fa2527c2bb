// Stand-in for the Paper server API: what Magic calls, in memory.
package org.bukkit.persistence;

import org.bukkit.NamespacedKey;

public interface PersistentDataContainer {
	<P, C> boolean has(NamespacedKey key, PersistentDataType<P, C> type);

	boolean has(NamespacedKey key);

	<P, C> C get(NamespacedKey key, PersistentDataType<P, C> type);

	<P, C> C getOrDefault(NamespacedKey key, PersistentDataType<P, C> type, C defaultValue);

	<P, C> void set(NamespacedKey key, PersistentDataType<P, C> type, C value);

	void remove(NamespacedKey key);
}
