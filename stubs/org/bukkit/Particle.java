// Stand-in for the Paper server API: what Magic calls, in memory.
package org.bukkit;

public enum Particle { HAPPY_VILLAGER }
