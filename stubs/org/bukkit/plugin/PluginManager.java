// Stand-in for the Paper server API: what Magic calls, in memory.
package org.bukkit.plugin;

import org.bukkit.event.*;

public interface PluginManager {
	/** The loaded plug-in of that name (enabled or not), or null. */
	Plugin getPlugin(String name);

	/** Calls onDisable, cancels the plug-in's tasks and unregisters its listeners. */
	void disablePlugin(Plugin plugin);

	void registerEvent(Class<? extends Event> event, Listener listener, EventPriority priority,
			EventExecutor executor, Plugin plugin, boolean ignoreCancelled);
}
