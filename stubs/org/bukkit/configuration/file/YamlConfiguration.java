// Stand-in for the Paper server API: what Magic calls, in memory.
package org.bukkit.configuration.file;

import java.io.*;
import java.nio.file.NoSuchFileException;
import java.util.Map;
import java.util.logging.Level;
import org.bukkit.Bukkit;
import org.bukkit.configuration.InvalidConfigurationException;
import org.yaml.snakeyaml.*;
import org.yaml.snakeyaml.constructor.SafeConstructor;
import org.yaml.snakeyaml.error.YAMLException;

/** Over SnakeYAML: nested maps become sections, in file order; saved in block style. */
public class YamlConfiguration extends FileConfiguration {

	@Override public String saveToString() {
		DumperOptions o = new DumperOptions();
		o.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
		o.setIndent(2);
		String s = new Yaml(o).dump(asMap());
		return s.equals("{}\n") ? "" : s;
	}

	@Override public void loadFromString(String contents) throws InvalidConfigurationException {
		Object root;
		try {
			root = new Yaml(new SafeConstructor(new LoaderOptions())).load(contents);
		} catch (YAMLException e) {
			throw new InvalidConfigurationException(e);
		}
		if (root != null && !(root instanceof Map)) throw new InvalidConfigurationException("Top level is not a Map.");
		map.clear();
		if (root != null) ((Map<?, ?>) root).forEach((k, v) -> set(String.valueOf(k), v));
	}

	/** An empty configuration when the file is missing or not valid (the error is logged). */
	public static YamlConfiguration loadConfiguration(File file) {
		YamlConfiguration c = new YamlConfiguration();
		try {
			c.load(file);
		} catch (FileNotFoundException | NoSuchFileException ignored) {
			// missing: empty
		} catch (IOException | InvalidConfigurationException e) {
			if (Bukkit.getServer() != null) Bukkit.getLogger().log(Level.SEVERE, "Cannot load " + file, e);
		}
		return c;
	}
}
