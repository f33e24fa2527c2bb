// Stand-in for the Paper server API: what Magic calls, in memory.
package org.bukkit.command;

public interface CommandExecutor {
	boolean onCommand(CommandSender sender, Command command, String label, String[] args);
}
