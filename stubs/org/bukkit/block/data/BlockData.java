// Stand-in for the Paper server API: what Magic calls, in memory.
package org.bukkit.block.data;

import org.bukkit.Material;

public interface BlockData extends Cloneable {
	Material getMaterial();
}
