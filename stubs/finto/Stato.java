// Stand-in for the Paper server API: what Magic calls, in memory.
package finto;

import java.util.Arrays;
import net.kyori.adventure.text.Component;
import org.bukkit.*;
import org.bukkit.block.*;
import org.bukkit.block.sign.*;
import org.bukkit.inventory.Inventory;
import org.bukkit.loot.Lootable;

/**
 * Lo stato di un blocco. Vivo ({@code getState(false)}): legge e scrive il tile del blocco. Istantanea
 * ({@code getState()}): una copia, che {@link #update(boolean, boolean)} riscrive nel blocco. L'inventario di
 * un contenitore è sempre quello vivo, come in Paper per un blocco piazzato.
 */
public class Stato implements BlockState {
	final Blocco blocco;
	private final Dati dati;
	final Tile tile;

	Stato(Blocco blocco, Dati dati, Tile tile) {
		this.blocco = blocco;
		this.dati = dati;
		this.tile = tile;
	}

	static Stato di(Blocco b, boolean istantanea) {
		Mondo.Cella c = b.getWorld().cella(b);
		Dati d = (Dati) b.getBlockData();
		Tile t = c == null || c.tile == null ? null : istantanea ? c.tile.copia() : c.tile;
		if (t == null) return new Stato(b, d, null);
		Material m = d.getMaterial();
		String n = m.name();
		if (m == Material.CHEST || m == Material.TRAPPED_CHEST) return new Forziere(b, d, t);
		if (m == Material.BARREL) return new Barile(b, d, t);
		if (n.endsWith("SHULKER_BOX")) return new Scrigno(b, d, t);
		if (n.endsWith("_SIGN")) return new Cartello(b, d, t);
		return new Tessera(b, d, t);
	}

	@Override public Blocco getBlock() { return blocco; }

	public Material getType() { return dati.getMaterial(); }

	public Mondo getWorld() { return blocco.getWorld(); }

	@Override public Location getLocation() { return blocco.getLocation(); }

	/** Riscrive dati e tile nel blocco; senza force solo se il blocco ha ancora lo stesso materiale. */
	@Override public boolean update(boolean force, boolean applyPhysics) {
		if (!force && blocco.getType() != getType()) return false;
		blocco.setBlockData(dati, false);
		Mondo.Cella c = getWorld().cella(blocco);
		if (tile != null && c != null && c.tile != null && c.tile != tile) c.tile.da(tile);
		return true;
	}

	/** I dati di un tile: dati persistenti, inventario, loot table, righe dei cartelli. */
	static final class Tile {
		Pdc pdc = new Pdc();
		Scatola inv;
		boolean tesoro, cerato;
		Component[][] righe;
		boolean[] luce;
		Scatola.Doppia doppia;

		/** Il tile nuovo per il materiale, o null se non ne ha. */
		static Tile per(Material m, Blocco b) {
			String n = m.name();
			boolean contenitore = m == Material.CHEST || m == Material.TRAPPED_CHEST || m == Material.BARREL || n.endsWith("SHULKER_BOX");
			if (!contenitore && !n.endsWith("_SIGN") && m != Material.ENDER_CHEST) return null;
			Tile t = new Tile();
			if (contenitore) t.inv = new Scatola(27, () -> (Container) b.getState(false));
			if (n.endsWith("_SIGN")) {
				t.righe = new Component[2][4];
				for (Component[] r : t.righe) Arrays.fill(r, Component.empty());
				t.luce = new boolean[2];
			}
			return t;
		}

		Tile copia() {
			Tile t = new Tile();
			t.inv = inv;
			t.da(this);
			return t;
		}

		void da(Tile o) {
			pdc = o.pdc.copia();
			tesoro = o.tesoro;
			cerato = o.cerato;
			if (o.righe != null) righe = new Component[][] {o.righe[0].clone(), o.righe[1].clone()};
			if (o.luce != null) luce = o.luce.clone();
		}
	}

	static class Tessera extends Stato implements TileState {
		Tessera(Blocco b, Dati d, Tile t) { super(b, d, t); }

		@Override public Pdc getPersistentDataContainer() { return tile.pdc; }
	}

	static class Contenitore extends Tessera implements Container, Lootable {
		Contenitore(Blocco b, Dati d, Tile t) { super(b, d, t); }

		@Override public Inventory getInventory() { return tile.inv; }

		@Override public boolean hasLootTable() { return tile.tesoro; }
	}

	/** Cassa: con una compagna, getInventory() è la vista doppia (sinistra + destra). */
	static final class Forziere extends Contenitore implements Chest {
		Forziere(Blocco b, Dati d, Tile t) { super(b, d, t); }

		@Override public Inventory getBlockInventory() { return tile.inv; }

		@Override public Inventory getInventory() {
			Blocco altra = getWorld().compagna(blocco);
			if (altra == null) return tile.inv;
			boolean sono = ((Dati.Cassa) blocco.getBlockData()).getType() == org.bukkit.block.data.type.Chest.Type.LEFT;
			Blocco sx = sono ? blocco : altra, dx = sono ? altra : blocco;
			Tile ts = getWorld().cella(sx).tile, td = getWorld().cella(dx).tile;
			if (ts.doppia == null || ts.doppia.destra != td.inv) {
				Scatola.Doppia[] v = new Scatola.Doppia[1];
				v[0] = ts.doppia = new Scatola.Doppia(ts.inv, td.inv,
						() -> new DoubleChest(v[0], (Chest) sx.getState(false), (Chest) dx.getState(false)));
			}
			return ts.doppia;
		}
	}

	static final class Barile extends Contenitore implements Barrel {
		Barile(Blocco b, Dati d, Tile t) { super(b, d, t); }
	}

	static final class Scrigno extends Contenitore implements ShulkerBox {
		Scrigno(Blocco b, Dati d, Tile t) { super(b, d, t); }
	}

	/** Cartello di ogni legno: in piedi, a muro, appeso. */
	static final class Cartello extends Tessera implements Sign {
		Cartello(Blocco b, Dati d, Tile t) { super(b, d, t); }

		@Override public SignSide getSide(Side side) {
			int s = side.ordinal();
			return new SignSide() {
				@Override public Component line(int i) { return tile.righe[s][i]; }

				@Override public void line(int i, Component riga) { tile.righe[s][i] = riga == null ? Component.empty() : riga; }

				@Override public boolean isGlowingText() { return tile.luce[s]; }

				@Override public void setGlowingText(boolean glowing) { tile.luce[s] = glowing; }
			};
		}

		@Override public boolean isWaxed() { return tile.cerato; }

		@Override public void setWaxed(boolean waxed) { tile.cerato = waxed; }
	}
}
