// Stand-in for the Paper server API: what Magic calls, in memory.
package org.bukkit.entity;

public interface Llama extends ChestedHorse {
	int getStrength();
}
