// Stand-in for the Paper server API: what Magic calls, in memory.
package org.bukkit;

import org.bukkit.inventory.ItemFactory;
import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitScheduler;

public interface Server {
	PluginManager getPluginManager();

	BukkitScheduler getScheduler();

	ItemFactory getItemFactory();

	<T extends Keyed> Tag<T> getTag(String registry, NamespacedKey tag, Class<T> clazz);

	int getCurrentTick();
}
