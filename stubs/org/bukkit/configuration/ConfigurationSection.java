// Stand-in for the Paper server API: only the members Magic calls, working in memory.
package org.bukkit.configuration;

import java.util.List;
import java.util.Set;

/** Paths are dotted ("a.b.c"); keys keep the order of the file. */
public interface ConfigurationSection {
    Set<String> getKeys(boolean deep);

    boolean contains(String path);

    String getCurrentPath();

    String getName();

    Object get(String path);

    Object get(String path, Object def);

    /** Creates the sections on the way; a null value removes the entry; a Map becomes a section. */
    void set(String path, Object value);

    ConfigurationSection createSection(String path);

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

    List<?> getList(String path);

    List<String> getStringList(String path);
}
