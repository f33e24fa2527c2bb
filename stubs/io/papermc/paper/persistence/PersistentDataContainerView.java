// Stand-in for the Paper server API: what Magic calls, in memory.
package io.papermc.paper.persistence;

import org.bukkit.NamespacedKey;
import org.bukkit.persistence.PersistentDataType;

/** The read methods; {@link org.bukkit.persistence.PersistentDataContainer} adds the writes. */
public interface PersistentDataContainerView {
	<P, C> boolean has(NamespacedKey key, PersistentDataType<P, C> type);

	<P, C> C get(NamespacedKey key, PersistentDataType<P, C> type);

	<P, C> C getOrDefault(NamespacedKey key, PersistentDataType<P, C> type, C defaultValue);
}
