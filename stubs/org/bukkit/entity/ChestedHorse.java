// Stand-in for the Paper server API: only the members Magic calls, working in memory.
package org.bukkit.entity;

public interface ChestedHorse extends AbstractHorse {
    boolean isCarryingChest();

    void setCarryingChest(boolean chest);
}
