// Stand-in for the Paper server API: what Magic calls, in memory.
package org.bukkit.inventory.meta;

public interface Damageable extends ItemMeta {
	int getDamage();
}
