// Stand-in for the Paper server API: only the members Magic calls, working in memory.
package org.bukkit.command;

public interface ConsoleCommandSender extends CommandSender {
}
