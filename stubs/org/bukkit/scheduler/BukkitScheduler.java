// Stand-in for the Paper server API: what Magic calls, in memory.
package org.bukkit.scheduler;

import org.bukkit.plugin.Plugin;

/** Tasks run on the host's ticks; an asynchronous task runs at the next tick like a synchronous one. */
public interface BukkitScheduler {
	BukkitTask runTask(Plugin plugin, Runnable task);

	BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period);

	BukkitTask runTaskAsynchronously(Plugin plugin, Runnable task);
}
