// Stand-in for the Paper server API: what Magic calls, in memory.
package finto;

import java.util.*;
import java.util.function.Supplier;
import org.bukkit.entity.HumanEntity;
import org.bukkit.inventory.*;

/** Un inventario: le caselle vuote sono null, gli oggetti entrano ed escono come copie. */
public class Scatola implements Inventory {
	private final ItemStack[] caselle;
	private final Supplier<? extends InventoryHolder> detentore;
	final List<HumanEntity> spettatori = new ArrayList<>();

	public Scatola(int dimensione, Supplier<? extends InventoryHolder> detentore) {
		this.caselle = new ItemStack[dimensione];
		this.detentore = detentore;
	}

	ItemStack leggi(int i) { return caselle[i]; }

	void scrivi(int i, ItemStack s) { caselle[i] = s; }

	static boolean vuoto(ItemStack s) { return s == null || s.isEmpty(); }

	@Override public int getSize() { return caselle.length; }

	@Override public int getMaxStackSize() { return 64; }

	@Override public ItemStack getItem(int index) {
		ItemStack s = leggi(index);
		// Returns a copy, unlike Paper, whose item mirrors the slot, so changes to the returned
		// stack never reach the inventory here.
		return vuoto(s) ? null : s.clone();
	}

	@Override public void setItem(int index, ItemStack item) { scrivi(index, vuoto(item) ? null : item.clone()); }

	@Override public ItemStack[] getContents() {
		ItemStack[] out = new ItemStack[getSize()];
		for (int i = 0; i < out.length; i++) out[i] = getItem(i);
		return out;
	}

	@Override public void setContents(ItemStack[] items) {
		if (items.length > getSize()) throw new IllegalArgumentException("Invalid inventory size (" + items.length + "); expected " + getSize() + " or less");
		for (int i = 0; i < getSize(); i++) setItem(i, i < items.length ? items[i] : null);
	}

	@Override public HashMap<Integer, ItemStack> addItem(ItemStack... items) {
		HashMap<Integer, ItemStack> resto = new HashMap<>();
		for (int k = 0; k < items.length; k++) {
			ItemStack s = items[k].clone();
			int max = Math.min(s.getMaxStackSize(), getMaxStackSize());
			for (int pass = 0; pass < 2 && s.getAmount() > 0; pass++)
				for (int i = 0; i < posti() && s.getAmount() > 0; i++) {
					ItemStack c = leggi(i);
					if (pass == 0 ? vuoto(c) || !c.isSimilar(s) || c.getAmount() >= max : !vuoto(c)) continue;
					int n = Math.min(s.getAmount(), max - (pass == 0 ? c.getAmount() : 0));
					scrivi(i, s.asQuantity(n + (pass == 0 ? c.getAmount() : 0)));
					s.setAmount(s.getAmount() - n);
				}
			if (s.getAmount() > 0) resto.put(k, s);
		}
		return resto;
	}

	/** Le caselle dove addItem mette gli oggetti. */
	int posti() { return getSize(); }

	@Override public List<HumanEntity> getViewers() { return new ArrayList<>(spettatori); }

	/**
	 * useSnapshot is ignored and the supplier's holder comes back, unlike Paper, where true gives
	 * a snapshot of a block holder.
	 */
	@Override public InventoryHolder getHolder(boolean useSnapshot) { return detentore == null ? null : detentore.get(); }

	/** La vista di 54 caselle di una cassa doppia: 0-26 la metà sinistra, 27-53 la destra. */
	public static final class Doppia extends Scatola {
		final Scatola sinistra, destra;

		Doppia(Scatola sinistra, Scatola destra, Supplier<? extends InventoryHolder> detentore) {
			super(0, detentore);
			this.sinistra = sinistra;
			this.destra = destra;
		}

		@Override public int getSize() { return 54; }

		@Override ItemStack leggi(int i) { return i < 27 ? sinistra.leggi(i) : destra.leggi(i - 27); }

		@Override void scrivi(int i, ItemStack s) {
			if (i < 27) sinistra.scrivi(i, s);
			else destra.scrivi(i - 27, s);
		}
	}

	/** L'inventario del giocatore: 0-35 principale, 36 stivali, 37 gambali, 38 corazza, 39 elmo, 40 mano sinistra. */
	public static final class Zaino extends Scatola implements PlayerInventory {
		private int mano;

		Zaino(HumanEntity giocatore) {
			super(41, () -> giocatore);
		}

		@Override int posti() { return 36; }

		@Override public int getHeldItemSlot() { return mano; }

		@Override public void setHeldItemSlot(int slot) {
			if (slot < 0 || slot > 8) throw new IllegalArgumentException("Slot is not between 0 and 8 inclusive");
			mano = slot;
		}
	}
}
