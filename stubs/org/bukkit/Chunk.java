// Stand-in for the Paper server API: what Magic calls, in memory.
package org.bukkit;

import java.util.Collection;
import java.util.function.Predicate;
import org.bukkit.block.*;

public interface Chunk {
	Collection<BlockState> getTileEntities(Predicate<? super Block> blockPredicate, boolean useSnapshot);
}
