// Stand-in for the Paper server API: what Magic calls, in memory.
package org.bukkit.entity;

import java.util.UUID;
import org.bukkit.inventory.InventoryHolder;

public interface AbstractHorse extends Entity, InventoryHolder {
	/** null when the animal has no owner. */
	UUID getOwnerUniqueId();
}
