// Stand-in for the Paper server API: what Magic calls, in memory.
package org.bukkit;

public interface Keyed {
}
