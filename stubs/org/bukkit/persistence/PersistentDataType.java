// Stand-in for the Paper server API: what Magic calls, in memory.
package org.bukkit.persistence;

/** Only the primitive types Magic uses. */
public interface PersistentDataType<P, C> {
	PersistentDataType<Byte, Byte> BYTE = new Primitive<>(Byte.class);
	PersistentDataType<String, String> STRING = new Primitive<>(String.class);

	Class<P> getPrimitiveType();

	Class<C> getComplexType();

	record Primitive<T>(Class<T> type) implements PersistentDataType<T, T> {
		@Override public Class<T> getPrimitiveType() { return type; }

		@Override public Class<T> getComplexType() { return type; }
	}
}
