// Stand-in for the Paper server API: what Magic calls, in memory.
package org.bukkit.plugin;

import java.io.File;
import java.util.logging.Logger;

public interface Plugin {
	String getName();

	boolean isEnabled();

	File getDataFolder();

	Logger getLogger();

	void onEnable();

	void onDisable();
}
