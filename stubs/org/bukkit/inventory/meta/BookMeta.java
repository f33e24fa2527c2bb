// Stand-in for the Paper server API: only the members Magic calls, working in memory.
package org.bukkit.inventory.meta;

import java.util.List;
import net.kyori.adventure.text.Component;

public interface BookMeta extends ItemMeta {
    boolean hasTitle();

    Component title();

    BookMeta title(Component title);

    boolean hasAuthor();

    Component author();

    BookMeta author(Component author);

    int getPageCount();

    /** Page numbers start at 1. */
    Component page(int page);

    List<Component> pages();

    void addPages(Component... pages);

    @Override
    BookMeta clone();
}
