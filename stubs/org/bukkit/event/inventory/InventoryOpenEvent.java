// Stand-in for the Paper server API: what Magic calls, in memory.
package org.bukkit.event.inventory;

import org.bukkit.entity.HumanEntity;
import org.bukkit.event.*;
import org.bukkit.inventory.Inventory;

/**
 * Records who opens which inventory; unlike Paper, it lacks setCancelled, so isCancelled always
 * returns false.
 */
public class InventoryOpenEvent extends Event implements Cancellable {
	private final HumanEntity player;
	private final Inventory inventory;
	private boolean cancelled;

	public InventoryOpenEvent(HumanEntity player, Inventory inventory) {
		this.player = player;
		this.inventory = inventory;
	}

	public HumanEntity getPlayer() { return player; }

	public Inventory getInventory() { return inventory; }

	@Override public boolean isCancelled() { return cancelled; }
}
