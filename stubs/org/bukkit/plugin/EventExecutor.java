// Stand-in for the Paper server API: what Magic calls, in memory.
package org.bukkit.plugin;

import java.lang.reflect.*;
import org.bukkit.event.*;

public interface EventExecutor {
	void execute(Listener listener, Event event) throws EventException;

	/** Calls the method reflectively, for events of the given class only. */
	static EventExecutor create(Method m, Class<? extends Event> eventClass) {
		m.setAccessible(true);
		return (listener, event) -> {
			if (!eventClass.isInstance(event)) return;
			try {
				m.invoke(listener, event);
			} catch (InvocationTargetException e) {
				throw new EventException(e.getCause());
			} catch (IllegalAccessException e) {
				throw new EventException(e);
			}
		};
	}
}
