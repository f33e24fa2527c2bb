// Stand-in for the Paper server API: only the members Magic calls, working in memory.
package org.bukkit.command;

public interface CommandExecutor {
    boolean onCommand(CommandSender sender, Command command, String label, String[] args);
}
