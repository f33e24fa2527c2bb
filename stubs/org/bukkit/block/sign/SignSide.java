// Stand-in for the Paper server API: what Magic calls, in memory.
package org.bukkit.block.sign;

import net.kyori.adventure.text.Component;

public interface SignSide {
	Component line(int index);

	void line(int index, Component line);

	boolean isGlowingText();

	void setGlowingText(boolean glowing);
}
