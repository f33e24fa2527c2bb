// Stand-in for the Paper server API: what Magic calls, in memory.
package org.bukkit;

import org.bukkit.inventory.ItemFactory;
import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitScheduler;

public final class Bukkit {
	private static Server server;

	private Bukkit() {}

	public static Server getServer() { return server; }

	/** The stand-in lets a new server replace the old one (a fresh server per test). */
	public static void setServer(Server server) { Bukkit.server = server; }

	public static PluginManager getPluginManager() { return server.getPluginManager(); }

	public static BukkitScheduler getScheduler() { return server.getScheduler(); }

	public static ItemFactory getItemFactory() { return server.getItemFactory(); }

	public static <T extends Keyed> Tag<T> getTag(String registry, NamespacedKey tag, Class<T> clazz) {
		return server.getTag(registry, tag, clazz);
	}

	public static int getCurrentTick() { return server.getCurrentTick(); }
}
