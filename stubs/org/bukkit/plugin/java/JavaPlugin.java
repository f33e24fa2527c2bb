// Stand-in for the Paper server API: what Magic calls, in memory.
package org.bukkit.plugin.java;

import java.io.*;
import java.nio.file.*;
import java.util.logging.*;
import org.bukkit.*;
import org.bukkit.command.PluginCommand;
import org.bukkit.plugin.Plugin;
import finto.Scheda;

/** Name, folder, logger, state and commands live in the host's {@link Scheda} of the plug-in. */
public abstract class JavaPlugin implements Plugin {
	public JavaPlugin() {}

	/** From plugin.yml, or the name given to the host; the class's simple name before loading. */
	@Override public String getName() { return Scheda.di(this).nome(); }

	@Override public final boolean isEnabled() { return Scheda.di(this).abilitato(); }

	@Override public final File getDataFolder() { return Scheda.di(this).cartella(); }

	@Override public final Logger getLogger() { return Scheda.di(this).logger(); }

	public final Server getServer() { return Bukkit.getServer(); }

	@Override public void onEnable() {}

	@Override public void onDisable() {}

	/** A command of plugin.yml, by name or alias; null when it has none. */
	public PluginCommand getCommand(String name) { return Scheda.di(this).comando(name); }

	public InputStream getResource(String filename) {
		return getClass().getClassLoader().getResourceAsStream(filename.replace('\\', '/'));
	}

	public void saveResource(String resourcePath, boolean replace) {
		String path = resourcePath.replace('\\', '/');
		File out = new File(getDataFolder(), path);
		try (InputStream in = getResource(path)) {
			if (in == null) throw new IllegalArgumentException("The embedded resource '" + path + "' cannot be found");
			if (out.exists() && !replace) {
				getLogger().warning("Could not save " + out.getName() + " to " + out + " because " + out.getName() + " already exists.");
				return;
			}
			out.getParentFile().mkdirs();
			Files.copy(in, out.toPath(), StandardCopyOption.REPLACE_EXISTING);
		} catch (IOException e) {
			getLogger().log(Level.SEVERE, "Could not save " + out.getName() + " to " + out, e);
		}
	}

	public void saveDefaultConfig() {
		if (!new File(getDataFolder(), "config.yml").exists()) saveResource("config.yml", false);
	}

	@Override public String toString() { return getName() + " v" + Scheda.di(this).versione(); }
}
