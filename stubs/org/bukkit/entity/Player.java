// Stand-in for the Paper server API: what Magic calls, in memory.
package org.bukkit.entity;

import org.bukkit.*;
import org.bukkit.block.Block;
import org.bukkit.command.CommandSender;
import org.bukkit.persistence.PersistentDataHolder;

/** sendMessage(Component) and openBook(Book) come from the adventure Audience. */
public interface Player extends HumanEntity, OfflinePlayer, CommandSender, PersistentDataHolder {
	boolean isSneaking();

	/** The non-air block the player looks at (set by the host), or null. */
	Block getTargetBlockExact(int maxDistance);

	void playSound(Location location, Sound sound, float volume, float pitch);
}
