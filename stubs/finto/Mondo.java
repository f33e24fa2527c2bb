// Stand-in for the Paper server API: what Magic calls, in memory.
package finto;

import java.util.*;
import java.util.function.Predicate;
import org.bukkit.*;
import org.bukkit.block.*;
import org.bukkit.block.data.BlockData;
import org.bukkit.entity.Item;
import org.bukkit.inventory.ItemStack;

/** Un mondo di blocchi per coordinate; ogni chunk è caricato finché l'ospite non lo scarica. */
public final class Mondo implements World {
	final Banco banco;
	private final String nome;
	final Map<Pos, Cella> celle = new LinkedHashMap<>();
	final Set<Long> scaricati = new HashSet<>();
	final List<Item> caduti = new ArrayList<>();

	record Pos(int x, int y, int z) {}

	/** Il contenuto di un blocco non d'aria. */
	static final class Cella {
		Dati dati;
		Stato.Tile tile;
	}

	Mondo(Banco banco, String nome) {
		this.banco = banco;
		this.nome = nome;
	}

	@Override public String getName() { return nome; }

	@Override public Blocco getBlockAt(int x, int y, int z) { return new Blocco(this, x, y, z); }

	@Override public Blocco getBlockAt(Location l) { return getBlockAt(l.getBlockX(), l.getBlockY(), l.getBlockZ()); }

	static long chunk(int cx, int cz) { return ((long) cx << 32) ^ (cz & 0xFFFFFFFFL); }

	@Override public boolean isChunkLoaded(int x, int z) { return !scaricati.contains(chunk(x, z)); }

	@Override public Chunk getChunkAt(int x, int z) { return new Pezzo(x, z); }

	@Override public Item dropItem(Location location, ItemStack item) {
		Item i = new Entita.Oggetto(banco, location, item);
		caduti.add(i);
		banco.eco("* dropped " + item.getType() + " x " + item.getAmount() + " at " + location.getBlockX() + " " + location.getBlockY() + " " + location.getBlockZ());
		return i;
	}

	@Override public void spawnParticle(Particle particle, Location location, int count, double offsetX, double offsetY,
			double offsetZ, double extra) {}

	/** Gli oggetti caduti a terra, nell'ordine. */
	public List<Item> caduti() { return caduti; }

	Cella cella(Blocco b) { return celle.get(new Pos(b.getX(), b.getY(), b.getZ())); }

	/** Mette i dati nel blocco: il tile resta se il materiale non cambia; una cassa tolta scioglie la doppia. */
	void metti(Blocco b, BlockData nuovi) {
		Pos p = new Pos(b.getX(), b.getY(), b.getZ());
		Cella c = celle.get(p);
		Material prima = c == null ? Material.AIR : c.dati.getMaterial();
		Material dopo = nuovi.getMaterial();
		if (prima != dopo && c != null && c.dati instanceof Dati.Cassa) {
			Blocco altra = compagna(b);
			if (altra != null) ((Dati.Cassa) cella(altra).dati).setType(org.bukkit.block.data.type.Chest.Type.SINGLE);
		}
		if (dopo.isAir()) {
			celle.remove(p);
			return;
		}
		if (c == null) celle.put(p, c = new Cella());
		c.dati = ((Dati) nuovi).clone();
		if (prima != dopo) c.tile = Stato.Tile.per(dopo, b);
	}

	/** L'altra metà di una cassa doppia, se le due metà si corrispondono; altrimenti null. */
	Blocco compagna(Blocco b) {
		Cella c = cella(b);
		if (c == null || !(c.dati instanceof Dati.Cassa d) || d.getType() == org.bukkit.block.data.type.Chest.Type.SINGLE) return null;
		BlockFace lato = Dati.orario(d.getFacing());
		if (d.getType() == org.bukkit.block.data.type.Chest.Type.RIGHT) lato = lato.getOppositeFace();
		Blocco a = b.getRelative(lato);
		Cella ca = cella(a);
		return ca != null && ca.dati instanceof Dati.Cassa da && da.getMaterial() == d.getMaterial()
				&& da.getFacing() == d.getFacing() && da.getType() != d.getType()
				&& da.getType() != org.bukkit.block.data.type.Chest.Type.SINGLE ? a : null;
	}

	/** Un chunk: 16x16 colonne. */
	final class Pezzo implements Chunk {
		private final int cx, cz;

		Pezzo(int cx, int cz) {
			this.cx = cx;
			this.cz = cz;
		}

		@Override public Collection<BlockState> getTileEntities(Predicate<? super Block> filtro, boolean useSnapshot) {
			List<BlockState> out = new ArrayList<>();
			for (Map.Entry<Pos, Cella> e : new ArrayList<>(celle.entrySet())) {
				Pos p = e.getKey();
				if (e.getValue().tile == null || p.x() >> 4 != cx || p.z() >> 4 != cz) continue;
				Blocco b = getBlockAt(p.x(), p.y(), p.z());
				if (filtro.test(b)) out.add(b.getState(useSnapshot));
			}
			return out;
		}
	}
}
