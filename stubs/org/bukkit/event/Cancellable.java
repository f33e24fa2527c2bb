// Stand-in for the Paper server API: what Magic calls, in memory.
package org.bukkit.event;

public interface Cancellable {
	boolean isCancelled();
}
