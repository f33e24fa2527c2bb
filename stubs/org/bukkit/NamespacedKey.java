// Stand-in for the Paper server API: what Magic calls, in memory.
package org.bukkit;

import java.util.*;
import org.bukkit.plugin.Plugin;

public final class NamespacedKey {
	public static final String MINECRAFT = "minecraft";
	private final String namespace, key;

	public NamespacedKey(String namespace, String key) {
		if (namespace == null || !namespace.matches("[a-z0-9._-]+")) throw new IllegalArgumentException("Invalid namespace: " + namespace);
		if (key == null || !key.matches("[a-z0-9/._-]+")) throw new IllegalArgumentException("Invalid key: " + key);
		this.namespace = namespace;
		this.key = key;
	}

	public NamespacedKey(Plugin plugin, String key) {
		this(plugin.getName().toLowerCase(Locale.ROOT), key.toLowerCase(Locale.ROOT));
	}

	public static NamespacedKey minecraft(String key) { return new NamespacedKey(MINECRAFT, key); }

	/** "ns:key" or "key" (namespace minecraft); null when not valid. */
	public static NamespacedKey fromString(String s) {
		// Null or empty input gives null here, unlike Bukkit, which throws
		// IllegalArgumentException.
		if (s == null || s.isEmpty()) return null;
		int i = s.indexOf(':');
		try {
			return i < 0 ? minecraft(s) : new NamespacedKey(i == 0 ? MINECRAFT : s.substring(0, i), s.substring(i + 1));
		} catch (IllegalArgumentException e) {
			return null;
		}
	}

	public String getNamespace() { return namespace; }

	public String getKey() { return key; }

	@Override public boolean equals(Object o) {
		return o instanceof NamespacedKey k && k.namespace.equals(namespace) && k.key.equals(key);
	}

	@Override public int hashCode() { return Objects.hash(namespace, key); }

	@Override public String toString() { return namespace + ":" + key; }
}
