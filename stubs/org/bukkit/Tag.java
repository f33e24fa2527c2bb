// Stand-in for the Paper server API: what Magic calls, in memory.
package org.bukkit;

import java.util.Set;

public interface Tag<T extends Keyed> extends Keyed {
	String REGISTRY_BLOCKS = "blocks";
	String REGISTRY_ITEMS = "items";
	Tag<Material> ALL_SIGNS = finto.Etichette.blocchi("all_signs");
	Tag<Material> STANDING_SIGNS = finto.Etichette.blocchi("standing_signs");
	Tag<Material> WALL_SIGNS = finto.Etichette.blocchi("wall_signs");
	Tag<Material> CEILING_HANGING_SIGNS = finto.Etichette.blocchi("ceiling_hanging_signs");
	Tag<Material> WALL_HANGING_SIGNS = finto.Etichette.blocchi("wall_hanging_signs");

	boolean isTagged(T item);

	Set<T> getValues();
}
