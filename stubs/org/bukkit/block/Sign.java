// Stand-in for the Paper server API: what Magic calls, in memory.
package org.bukkit.block;

import org.bukkit.block.sign.*;

public interface Sign extends TileState {
	SignSide getSide(Side side);

	boolean isWaxed();

	void setWaxed(boolean waxed);
}
