// Stand-in for the Paper server API: what Magic calls, in memory.
package finto;

import java.util.*;
import org.bukkit.Material;
import org.bukkit.block.BlockFace;
import org.bukkit.block.data.*;
import org.bukkit.block.data.type.Chest;

/**
 * I dati di blocco: semplici, orientati (casse, barili, shulker, cartelli a muro e appesi a muro, forni),
 * ruotabili (cartelli in piedi e appesi al soffitto, stendardi) e di cassa (tipo SINGLE, LEFT, RIGHT).
 */
public class Dati implements BlockData {
	static final Set<BlockFace> ORIZZONTALI = EnumSet.of(BlockFace.NORTH, BlockFace.EAST, BlockFace.SOUTH, BlockFace.WEST);
	static final Set<BlockFace> SEI = EnumSet.range(BlockFace.NORTH, BlockFace.DOWN);

	private final Material tipo;

	Dati(Material tipo) { this.tipo = tipo; }

	/** I dati nuovi del materiale, del tipo giusto. */
	public static BlockData nuovi(Material m) {
		String n = m.name();
		if (m == Material.CHEST || m == Material.TRAPPED_CHEST) return new Cassa(m);
		if (m == Material.BARREL || n.endsWith("SHULKER_BOX")) return new Volto(m, SEI, m == Material.BARREL ? BlockFace.NORTH : BlockFace.UP);
		if (m == Material.ENDER_CHEST || n.endsWith("FURNACE") || m == Material.SMOKER || n.endsWith("_WALL_SIGN")
				|| n.endsWith("_WALL_HANGING_SIGN")) return new Volto(m, ORIZZONTALI, BlockFace.NORTH);
		if (n.endsWith("_SIGN") || n.endsWith("_BANNER") && !n.endsWith("_WALL_BANNER")) return new Ruota(m);
		return new Dati(m);
	}

	@Override public Material getMaterial() { return tipo; }

	@Override public Dati clone() {
		try {
			return (Dati) super.clone();
		} catch (CloneNotSupportedException e) {
			throw new AssertionError(e);
		}
	}

	/** Le proprietà come in Minecraft, "facing=north,type=left". */
	String proprieta() { return ""; }

	@Override public String toString() {
		String p = proprieta();
		return tipo.getKey() + (p.isEmpty() ? "" : "[" + p + "]");
	}

	static String n(Enum<?> e) { return e.name().toLowerCase(Locale.ROOT); }

	/** Orientato: le facce ammesse e quella attuale. */
	public static class Volto extends Dati implements Directional {
		private final Set<BlockFace> facce;
		private BlockFace verso;

		Volto(Material tipo, Set<BlockFace> facce, BlockFace verso) {
			super(tipo);
			this.facce = facce;
			this.verso = verso;
		}

		@Override public BlockFace getFacing() { return verso; }

		@Override public void setFacing(BlockFace facing) {
			if (!facce.contains(facing)) throw new IllegalArgumentException("Invalid face " + facing + " for " + getMaterial());
			verso = facing;
		}

		@Override String proprieta() { return "facing=" + n(verso); }
	}

	/** Ruotabile sulle 16 direzioni orizzontali; di serie verso sud. */
	public static class Ruota extends Dati implements Rotatable {
		private BlockFace rotazione = BlockFace.SOUTH;

		Ruota(Material tipo) { super(tipo); }

		@Override public void setRotation(BlockFace rotation) {
			if (rotation.getModY() != 0 || rotation == BlockFace.SELF) throw new IllegalArgumentException("Invalid rotation " + rotation);
			rotazione = rotation;
		}

		@Override String proprieta() { return "rotation=" + n(rotazione); }
	}

	/** Cassa: LEFT ha la compagna in senso orario rispetto al verso, RIGHT in senso antiorario. */
	public static class Cassa extends Volto implements Chest {
		private Type tipo = Type.SINGLE;

		Cassa(Material m) { super(m, ORIZZONTALI, BlockFace.NORTH); }

		@Override public Type getType() { return tipo; }

		public void setType(Type type) { tipo = Objects.requireNonNull(type); }

		@Override String proprieta() { return super.proprieta() + ",type=" + n(tipo); }
	}

	/** La faccia un quarto di giro in senso orario (visto dall'alto). */
	static BlockFace orario(BlockFace f) {
		return switch (f) {
			case NORTH -> BlockFace.EAST;
			case EAST -> BlockFace.SOUTH;
			case SOUTH -> BlockFace.WEST;
			default -> BlockFace.NORTH;
		};
	}
}
