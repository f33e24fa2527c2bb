// Stand-in for the Paper server API: what Magic calls, in memory.
package io.papermc.paper.datacomponent;

import net.kyori.adventure.text.Component;

/** Only the component Magic reads; it is the item meta's display name. */
public final class DataComponentTypes {
	public static final DataComponentType.Valued<Component> CUSTOM_NAME = new DataComponentType.Valued<>() {};

	private DataComponentTypes() {}
}
