// Stand-in for the Paper server API: what Magic calls, in memory.
package org.bukkit.event;

/** Handlers run from NORMAL to MONITOR. */
public enum EventPriority { NORMAL, MONITOR }
