// Stand-in for the Paper server API: what Magic calls, in memory.
package finto;

import java.util.UUID;
import org.bukkit.*;
import org.bukkit.entity.*;
import org.bukkit.entity.minecart.StorageMinecart;
import org.bukkit.inventory.*;

/** Le entità: oggetti a terra, carrelli e barche con cassa, asini e lama col forziere. */
public class Entita implements Entity {
	private final UUID uid;
	private final Location posto;

	Entita(Banco banco, Location posto) {
		// Entity UUIDs here come from a fixed high half and a per-banco counter, so they repeat
		// from run to run, while the game gives each entity a random UUID.
		this.uid = new UUID(0xF1A70L, banco.prossimoId());
		this.posto = posto.clone();
	}

	@Override public UUID getUniqueId() { return uid; }

	@Override public Location getLocation() { return posto.clone(); }

	@Override public World getWorld() { return posto.getWorld(); }

	static final class Oggetto extends Entita implements Item {
		private final ItemStack cosa;

		Oggetto(Banco banco, Location posto, ItemStack cosa) {
			super(banco, posto);
			this.cosa = cosa.clone();
		}

		@Override public ItemStack getItemStack() { return cosa.clone(); }
	}

	static final class Carrello extends Entita implements StorageMinecart {
		private final Scatola inv = new Scatola(27, () -> this);

		Carrello(Banco banco, Location posto) { super(banco, posto); }

		@Override public Inventory getInventory() { return inv; }
	}

	static final class Barca extends Entita implements ChestBoat {
		private final Scatola inv = new Scatola(27, () -> this);

		Barca(Banco banco, Location posto) { super(banco, posto); }

		@Override public Inventory getInventory() { return inv; }
	}

	/** Asino (o mulo): sella e armatura più 15 caselle col forziere. */
	static class Asino extends Entita implements ChestedHorse {
		private final UUID padrone;
		private boolean forziere;
		private Scatola inv;

		Asino(Banco banco, Location posto, UUID padrone) {
			super(banco, posto);
			this.padrone = padrone;
			// Each donkey, mule or llama here starts out carrying a chest; in the game they spawn
			// without one.
			setCarryingChest(true);
		}

		int caselle() { return 15; }

		@Override public UUID getOwnerUniqueId() { return padrone; }

		@Override public boolean isCarryingChest() { return forziere; }

		/** Cambia la dimensione dell'inventario: 2 senza forziere. */
		public void setCarryingChest(boolean chest) {
			forziere = chest;
			Scatola nuova = new Scatola(2 + (chest ? caselle() : 0), () -> this);
			if (inv != null) for (int i = 0; i < Math.min(inv.getSize(), nuova.getSize()); i++) nuova.setItem(i, inv.getItem(i));
			inv = nuova;
		}

		@Override public Inventory getInventory() { return inv; }
	}

	/** Lama: 3 caselle per punto di forza. */
	static final class Lama extends Asino implements Llama {
		private int forza;

		Lama(Banco banco, Location posto, UUID padrone, int forza) {
			super(banco, posto, padrone);
			setStrength(forza);
		}

		@Override int caselle() { return 3 * forza; }

		@Override public int getStrength() { return forza; }

		public void setStrength(int strength) {
			if (strength < 1 || strength > 5) throw new IllegalArgumentException("strength must be [1,5]");
			forza = strength;
			setCarryingChest(isCarryingChest());
		}
	}
}
