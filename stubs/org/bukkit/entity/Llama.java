// Stand-in for the Paper server API: only the members Magic calls, working in memory.
package org.bukkit.entity;

public interface Llama extends ChestedHorse {
    int getStrength();

    void setStrength(int strength);
}
