// Stand-in for the Paper server API: only the members Magic calls, working in memory.
package org.bukkit.block.data;

import org.bukkit.Material;

public interface BlockData extends Cloneable {
    Material getMaterial();

    BlockData clone();
}
