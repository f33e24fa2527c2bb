// Stand-in for the Paper server API: only the members Magic calls, working in memory.
package org.bukkit;

import java.util.Collection;
import java.util.function.Predicate;
import org.bukkit.block.Block;
import org.bukkit.block.BlockState;

public interface Chunk {
    int getX();

    int getZ();

    World getWorld();

    boolean isLoaded();

    Collection<BlockState> getTileEntities(Predicate<? super Block> blockPredicate, boolean useSnapshot);
}
