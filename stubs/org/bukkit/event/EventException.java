// Stand-in for the Paper server API: what Magic calls, in memory.
package org.bukkit.event;

public class EventException extends Exception {
	public EventException(Throwable cause) { super(cause); }
}
