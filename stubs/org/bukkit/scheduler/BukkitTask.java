// Stand-in for the Paper server API: what Magic calls, in memory.
package org.bukkit.scheduler;

public interface BukkitTask {
	void cancel();
}
