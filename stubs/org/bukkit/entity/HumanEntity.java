// Stand-in for the Paper server API: what Magic calls, in memory.
package org.bukkit.entity;

import org.bukkit.GameMode;
import org.bukkit.inventory.*;

public interface HumanEntity extends Entity, InventoryHolder {
	@Override
	PlayerInventory getInventory();

	Inventory getEnderChest();

	GameMode getGameMode();
}
