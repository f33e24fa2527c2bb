// Stand-in for the Paper server API: what Magic calls, in memory.
package org.bukkit.inventory.meta;

import java.util.List;
import net.kyori.adventure.text.Component;

public interface BookMeta extends ItemMeta {
	Component title();

	BookMeta title(Component title);

	Component author();

	BookMeta author(Component author);

	List<Component> pages();

	void addPages(Component... pages);

	@Override
	BookMeta clone();
}
