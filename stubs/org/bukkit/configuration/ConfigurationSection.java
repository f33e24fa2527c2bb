// Stand-in for the Paper server API: what Magic calls, in memory.
package org.bukkit.configuration;

import java.util.*;

/** Paths are dotted ("a.b.c"); keys keep the order of the file. */
public interface ConfigurationSection {
	Set<String> getKeys(boolean deep);

	boolean contains(String path);

	ConfigurationSection getConfigurationSection(String path);

	String getString(String path);

	String getString(String path, String def);

	int getInt(String path, int def);

	List<String> getStringList(String path);
}
