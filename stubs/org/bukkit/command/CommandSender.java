// Stand-in for the Paper server API: what Magic calls, in memory.
package org.bukkit.command;

import net.kyori.adventure.audience.Audience;

/** sendMessage(Component) comes from the adventure Audience. */
public interface CommandSender extends Audience {
	void sendMessage(String message);

	boolean hasPermission(String name);
}
