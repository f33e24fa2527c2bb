// Stand-in for the Paper server API: what Magic calls, in memory.
package finto;

import java.util.Objects;
import org.bukkit.*;
import org.bukkit.block.*;
import org.bukkit.block.data.BlockData;

/** Un blocco: uguale a un altro per mondo, x, y e z. */
public final class Blocco implements Block {
	private final Mondo mondo;
	private final int x, y, z;

	Blocco(Mondo mondo, int x, int y, int z) {
		this.mondo = mondo;
		this.x = x;
		this.y = y;
		this.z = z;
	}

	@Override public int getX() { return x; }

	@Override public int getY() { return y; }

	@Override public int getZ() { return z; }

	@Override public Mondo getWorld() { return mondo; }

	@Override public Location getLocation() { return new Location(mondo, x, y, z); }

	@Override public Material getType() {
		Mondo.Cella c = mondo.cella(this);
		return c == null ? Material.AIR : c.dati.getMaterial();
	}

	@Override public void setType(Material type) { mondo.metti(this, type.createBlockData()); }

	@Override public BlockData getBlockData() {
		Mondo.Cella c = mondo.cella(this);
		return c == null ? Material.AIR.createBlockData() : c.dati.clone();
	}

	/**
	 * The applyPhysics flag is ignored in this stub, so no physics or neighbour updates run,
	 * unlike Paper, which applies them when the flag is true.
	 */
	@Override public void setBlockData(BlockData data, boolean applyPhysics) { mondo.metti(this, data); }

	@Override public Blocco getRelative(BlockFace face) { return getRelative(face.getModX(), face.getModY(), face.getModZ()); }

	Blocco getRelative(int modX, int modY, int modZ) { return new Blocco(mondo, x + modX, y + modY, z + modZ); }

	@Override public Stato getState() { return getState(true); }

	@Override public Stato getState(boolean useSnapshot) { return Stato.di(this, useSnapshot); }

	@Override public boolean equals(Object o) {
		return o instanceof Blocco b && b.mondo == mondo && b.x == x && b.y == y && b.z == z;
	}

	@Override public int hashCode() { return Objects.hash(mondo.getName(), x, y, z); }

	@Override public String toString() { return "Blocco{" + mondo.getName() + " " + x + " " + y + " " + z + " " + getType() + "}"; }
}
