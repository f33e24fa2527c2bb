// Stand-in for the Paper server API: only the members Magic calls, working in memory.
package org.bukkit.plugin;

import java.io.File;
import java.io.InputStream;
import java.util.logging.Logger;
import org.bukkit.Server;
import org.bukkit.configuration.file.FileConfiguration;

public interface Plugin {
    String getName();

    boolean isEnabled();

    File getDataFolder();

    Logger getLogger();

    Server getServer();

    InputStream getResource(String filename);

    void saveResource(String resourcePath, boolean replace);

    void saveDefaultConfig();

    FileConfiguration getConfig();

    void reloadConfig();

    void onEnable();

    void onDisable();
}
