// Stand-in for the Paper server API: what Magic calls, in memory.
package org.bukkit.event;

public abstract class Event {
	private final boolean async;

	protected Event() { this(false); }

	protected Event(boolean isAsync) { this.async = isAsync; }

	public final boolean isAsynchronous() { return async; }

	public String getEventName() { return getClass().getSimpleName(); }
}
