// Stand-in for the Paper server API: what Magic calls, in memory.
package org.bukkit.block;

import org.bukkit.Location;
import org.bukkit.inventory.*;

/** The holder of a 54-slot double chest view: slots 0-26 are the left half, 27-53 the right. */
public class DoubleChest implements InventoryHolder {
	private final Inventory inventory;
	private final Chest left, right;

	public DoubleChest(Inventory inventory, Chest left, Chest right) {
		this.inventory = inventory;
		this.left = left;
		this.right = right;
	}

	@Override public Inventory getInventory() { return inventory; }

	/** The half whose block data type is LEFT. */
	public InventoryHolder getLeftSide(boolean useSnapshot) { return left; }

	public InventoryHolder getRightSide(boolean useSnapshot) { return right; }

	public Location getLocation() { return left.getLocation().add(0.5, 0, 0.5); }
}
