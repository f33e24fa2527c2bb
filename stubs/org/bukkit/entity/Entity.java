// Stand-in for the Paper server API: what Magic calls, in memory.
package org.bukkit.entity;

import java.util.UUID;
import org.bukkit.*;

public interface Entity {
	UUID getUniqueId();

	Location getLocation();

	World getWorld();
}
