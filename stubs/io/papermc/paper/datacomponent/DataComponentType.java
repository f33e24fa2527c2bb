// Stand-in for the Paper server API: what Magic calls, in memory.
package io.papermc.paper.datacomponent;

import org.bukkit.Keyed;

public interface DataComponentType extends Keyed {
	interface Valued<T> extends DataComponentType {
	}
}
