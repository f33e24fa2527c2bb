// Stand-in for the Paper server API: what Magic calls, in memory.
package org.bukkit.configuration;

import java.util.*;

/** Paths are dotted ("a.b.c"); keys keep the order of the file. */
public interface ConfigurationSection {
	Set<String> getKeys(boolean deep);

	boolean contains(String path);

	Object get(String path);

	Object get(String path, Object def);

	/** Creates the sections on the way; a null value removes the entry; a Map becomes a section. */
	void set(String path, Object value);

	boolean isConfigurationSection(String path);

	ConfigurationSection getConfigurationSection(String path);

	String getString(String path);

	String getString(String path, String def);

	int getInt(String path);

	int getInt(String path, int def);

	boolean getBoolean(String path);

	boolean getBoolean(String path, boolean def);

	double getDouble(String path);

	double getDouble(String path, double def);

	List<String> getStringList(String path);
}
