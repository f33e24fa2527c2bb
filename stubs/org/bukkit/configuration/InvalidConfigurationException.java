// Stand-in for the Paper server API: what Magic calls, in memory.
package org.bukkit.configuration;

public class InvalidConfigurationException extends Exception {
	public InvalidConfigurationException(String message) { super(message); }

	public InvalidConfigurationException(Throwable cause) { super(cause); }
}
