// Stand-in for the Paper server API: only the members Magic calls, working in memory.
package org.bukkit.configuration;

public class InvalidConfigurationException extends Exception {
    public InvalidConfigurationException(String message) { super(message); }

    public InvalidConfigurationException(Throwable cause) { super(cause); }

    public InvalidConfigurationException(String message, Throwable cause) { super(message, cause); }
}
