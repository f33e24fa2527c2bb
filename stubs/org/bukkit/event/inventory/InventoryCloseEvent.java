// Stand-in for the Paper server API: what Magic calls, in memory.
package org.bukkit.event.inventory;

import org.bukkit.entity.HumanEntity;
import org.bukkit.event.Event;
import org.bukkit.inventory.Inventory;

/** Fired while the player is still among the inventory's viewers. */
public class InventoryCloseEvent extends Event {
	private final HumanEntity player;
	private final Inventory inventory;
	private final Reason reason;

	public InventoryCloseEvent(HumanEntity player, Inventory inventory, Reason reason) {
		this.player = player;
		this.inventory = inventory;
		this.reason = reason;
	}

	public HumanEntity getPlayer() { return player; }

	public Inventory getInventory() { return inventory; }

	public Reason getReason() { return reason; }

	public enum Reason { UNLOADED, OPEN_NEW, PLAYER, DISCONNECT }
}
