// Stand-in for the Paper server API: only the members Magic calls, working in memory.
package org.bukkit.event;

public interface Cancellable {
    boolean isCancelled();

    void setCancelled(boolean cancel);
}
