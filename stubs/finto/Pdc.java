// Stand-in for the Paper server API: what Magic calls, in memory.
package finto;

import java.util.*;
import org.bukkit.NamespacedKey;
import org.bukkit.persistence.*;

/** Un contenitore di dati persistenti in memoria. */
public final class Pdc implements PersistentDataContainer {
	private final Map<NamespacedKey, Object> valori = new LinkedHashMap<>();

	@Override public <P, C> boolean has(NamespacedKey key, PersistentDataType<P, C> type) {
		return type.getPrimitiveType().isInstance(valori.get(key));
	}

	@Override public <P, C> C get(NamespacedKey key, PersistentDataType<P, C> type) {
		Object v = valori.get(key);
		if (v == null) return null;
		if (!type.getPrimitiveType().isInstance(v)) throw new IllegalArgumentException("The found tag instance cannot store " + type.getPrimitiveType().getSimpleName());
		return type.getComplexType().cast(v);
	}

	@Override public <P, C> C getOrDefault(NamespacedKey key, PersistentDataType<P, C> type, C defaultValue) {
		C v = has(key, type) ? get(key, type) : null;
		return v != null ? v : defaultValue;
	}

	@Override public <P, C> void set(NamespacedKey key, PersistentDataType<P, C> type, C value) {
		// Stores the value cast to the primitive class, and get casts it back, with neither
		// toPrimitive nor fromPrimitive, unlike Bukkit, which converts both ways.
		valori.put(Objects.requireNonNull(key), type.getPrimitiveType().cast(Objects.requireNonNull(value)));
	}

	boolean isEmpty() { return valori.isEmpty(); }

	/** Una copia indipendente. */
	public Pdc copia() {
		Pdc c = new Pdc();
		c.valori.putAll(valori);
		return c;
	}

	@Override public boolean equals(Object o) { return o instanceof Pdc p && p.valori.equals(valori); }

	@Override public int hashCode() { return valori.hashCode(); }

	@Override public String toString() { return valori.toString(); }
}
