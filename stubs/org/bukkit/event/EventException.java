// Stand-in for the Paper server API: only the members Magic calls, working in memory.
package org.bukkit.event;

public class EventException extends Exception {
    public EventException(Throwable cause) { super(cause); }

    public EventException(String message) { super(message); }
}
