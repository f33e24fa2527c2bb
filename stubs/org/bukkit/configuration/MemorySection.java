// Stand-in for the Paper server API: what Magic calls, in memory.
package org.bukkit.configuration;

import java.util.*;

public class MemorySection implements ConfigurationSection {
	protected final Map<String, Object> map = new LinkedHashMap<>();
	@Override public Set<String> getKeys(boolean deep) {
		Set<String> out = new LinkedHashSet<>();
		map.forEach((k, v) -> {
			out.add(k);
			if (deep && v instanceof ConfigurationSection s) for (String sub : s.getKeys(true)) out.add(k + "." + sub);
		});
		return out;
	}

	@Override public boolean contains(String path) { return get(path) != null; }

	/**
	 * Passes null as the fallback, unlike Bukkit, which falls back to the root's default section
	 * when a value is absent.
	 */
	public Object get(String path) { return get(path, null); }

	public Object get(String path, Object def) {
		if (path.isEmpty()) return this;
		MemorySection s = this;
		// Splits on a fixed dot, unlike Bukkit, which uses the root's configurable path separator.
		String[] parts = path.split("\\.", -1);
		for (int i = 0; i < parts.length - 1; i++) {
			if (!(s.map.get(parts[i]) instanceof MemorySection sub)) return def;
			s = sub;
		}
		Object v = s.map.get(parts[parts.length - 1]);
		return v == null ? def : v;
	}

	/** Creates the sections on the way; a null value removes the entry; a Map becomes a section. */
	public void set(String path, Object value) {
		MemorySection s = this;
		String[] parts = path.split("\\.", -1);
		for (int i = 0; i < parts.length - 1; i++) {
			Object v = s.map.get(parts[i]);
			if (!(v instanceof MemorySection)) {
				if (value == null) return;
				v = new MemorySection();
				s.map.put(parts[i], v);
			}
			s = (MemorySection) v;
		}
		String key = parts[parts.length - 1];
		if (value == null) s.map.remove(key);
		else if (value instanceof Map<?, ?> m) {
			MemorySection sub = new MemorySection();
			m.forEach((k, v) -> sub.set(String.valueOf(k), v));
			s.map.put(key, sub);
		} else s.map.put(key, value);
	}

	public boolean isConfigurationSection(String path) { return get(path) instanceof ConfigurationSection; }

	@Override public ConfigurationSection getConfigurationSection(String path) {
		return get(path) instanceof ConfigurationSection s ? s : null;
	}

	@Override public String getString(String path) { return getString(path, null); }

	@Override public String getString(String path, String def) {
		Object v = get(path);
		return v != null && !(v instanceof ConfigurationSection) ? v.toString() : def;
	}

	@Override public int getInt(String path, int def) { return get(path) instanceof Number n ? n.intValue() : def; }

	public boolean getBoolean(String path, boolean def) { return get(path) instanceof Boolean b ? b : def; }

	public double getDouble(String path, double def) { return get(path) instanceof Number n ? n.doubleValue() : def; }

	@Override public List<String> getStringList(String path) {
		List<String> out = new ArrayList<>();
		if (get(path) instanceof List<?> l)
			for (Object o : l) if (o instanceof String || o instanceof Number || o instanceof Boolean || o instanceof Character) out.add(String.valueOf(o));
		return out;
	}

	/** The section as nested maps, for saving. */
	protected Map<String, Object> asMap() {
		Map<String, Object> out = new LinkedHashMap<>();
		map.forEach((k, v) -> out.put(k, v instanceof MemorySection s ? s.asMap() : v));
		return out;
	}
}
