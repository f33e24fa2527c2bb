// Stand-in for the Paper server API: what Magic calls, in memory.
package org.bukkit.configuration.file;

import java.util.Map;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.MemorySection;
import org.yaml.snakeyaml.*;
import org.yaml.snakeyaml.constructor.SafeConstructor;
import org.yaml.snakeyaml.error.YAMLException;

/** Over SnakeYAML: nested maps become sections, in file order; saved in block style. */
public class YamlConfiguration extends MemorySection {

	public String saveToString() {
		DumperOptions o = new DumperOptions();
		o.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
		o.setIndent(2);
		String s = new Yaml(o).dump(asMap());
		return s.equals("{}\n") ? "" : s;
	}

	/** Replaces the whole content. */
	public void loadFromString(String contents) throws InvalidConfigurationException {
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
}
