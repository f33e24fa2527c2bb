// Stand-in for the Paper server API: what Magic calls, in memory.
package org.bukkit.configuration.file;

import java.io.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import org.bukkit.configuration.*;

public abstract class FileConfiguration extends MemorySection {
	public abstract String saveToString();

	/** Replaces the whole content. */
	public abstract void loadFromString(String contents) throws InvalidConfigurationException;

	public void load(File file) throws IOException, InvalidConfigurationException {
		loadFromString(Files.readString(file.toPath(), StandardCharsets.UTF_8));
	}
}
