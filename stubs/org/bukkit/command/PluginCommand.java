// Stand-in for the Paper server API: what Magic calls, in memory.
package org.bukkit.command;

import net.kyori.adventure.text.Component;
import org.bukkit.plugin.Plugin;

public class PluginCommand extends Command {
	private final Plugin owningPlugin;
	private CommandExecutor executor;

	protected PluginCommand(String name, Plugin owner) {
		super(name);
		this.owningPlugin = owner;
	}

	/** Checks the permission, runs the executor, and shows the usage when it returns false. */
	public boolean execute(CommandSender sender, String commandLabel, String[] args) {
		if (!owningPlugin.isEnabled()) {
			sender.sendMessage(Component.text("Cannot execute command '" + commandLabel + "' in plugin "
					+ owningPlugin.getName() + " - plugin is disabled."));
			return false;
		}
		if (!testPermission(sender)) return true;
		boolean ok = executor != null && executor.onCommand(sender, this, commandLabel, args);
		if (!ok && !getUsage().isEmpty())
			for (String line : getUsage().replace("<command>", commandLabel).split("\n")) sender.sendMessage(line);
		return ok;
	}

	public void setExecutor(CommandExecutor executor) { this.executor = executor; }

	public Plugin getPlugin() { return owningPlugin; }
}
