// Stand-in for the Paper server API: what Magic calls, in memory.
package org.bukkit.command;

import java.util.*;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

public abstract class Command {
	private final String name;
	private List<String> aliases = new ArrayList<>();
	private String permission, usage = "";

	protected Command(String name) { this.name = name; }

	public String getName() { return name; }

	public List<String> getAliases() { return aliases; }

	public Command setAliases(List<String> aliases) {
		this.aliases = new ArrayList<>(aliases);
		return this;
	}

	public void setPermission(String permission) { this.permission = permission; }

	public String getUsage() { return usage; }

	public Command setUsage(String usage) {
		this.usage = usage == null ? "" : usage;
		return this;
	}

	/** True when the sender may run it; otherwise tells the sender so. */
	public boolean testPermission(CommandSender target) {
		// Checks the permission as one string, unlike Bukkit, which splits it at semicolons and
		// accepts any part.
		if (permission == null || permission.isEmpty() || target.hasPermission(permission)) return true;
		target.sendMessage(Component.text("I'm sorry, but you do not have permission to perform this command. "
				+ "Please contact the server administrators if you believe that this is a mistake.", NamedTextColor.RED));
		return false;
	}
}
