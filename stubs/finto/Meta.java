// Stand-in for the Paper server API: what Magic calls, in memory.
package finto;

import java.util.*;
import net.kyori.adventure.text.Component;
import org.bukkit.Material;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.meta.*;
import org.bukkit.potion.PotionType;

/** I metadati degli oggetti: ogni meta è Damageable; libri scritti, pozioni e libri incantati hanno la loro. */
public class Meta implements Damageable {
	private Component nome;
	private LinkedHashMap<Enchantment, Integer> incanti = new LinkedHashMap<>();
	private int danno;
	private Pdc pdc = new Pdc();

	/** La meta nuova del tipo giusto per il materiale; null per l'aria. */
	public static Meta nuova(Material m) {
		if (m.isAir()) return null;
		return switch (m) {
			// Only books, potions, tipped arrows and enchanted books get their own meta here;
			// Paper also gives a specific meta type to many other materials, such as leather
			// armour or player heads.
			case WRITTEN_BOOK, WRITABLE_BOOK -> new Libro();
			case POTION, SPLASH_POTION, LINGERING_POTION, TIPPED_ARROW -> new Pozione();
			case ENCHANTED_BOOK -> new Incantato();
			default -> new Meta();
		};
	}

	/** Vuota: come nessuna meta (ItemStack allora non ne tiene). */
	public boolean vuota() {
		return nome == null && incanti.isEmpty() && danno == 0 && pdc.isEmpty() && campi().stream().allMatch(Meta::nulla);
	}

	private static boolean nulla(Object o) { return o == null || o instanceof List<?> l && l.isEmpty() || o instanceof Map<?, ?> m && m.isEmpty(); }

	/** I campi propri della sottoclasse, per equals, hashCode e vuota. */
	List<Object> campi() { return List.of(); }

	@Override public boolean hasDisplayName() { return nome != null; }

	public Component displayName() { return nome; }

	@Override public void displayName(Component name) { nome = name; }

	@Override public boolean hasEnchants() { return !incanti.isEmpty(); }

	public Map<Enchantment, Integer> getEnchants() { return Collections.unmodifiableMap(new LinkedHashMap<>(incanti)); }

	public boolean hasEnchant(Enchantment ench) { return incanti.containsKey(ench); }

	@Override public boolean addEnchant(Enchantment ench, int level, boolean ignoreLevelRestriction) {
		// The level restriction flag is ignored and any level is stored, whereas Bukkit refuses a
		// level outside the enchantment's range unless the flag is true.
		return !Integer.valueOf(level).equals(incanti.put(ench, level));
	}

	@Override public int getDamage() { return danno; }

	@Override public Pdc getPersistentDataContainer() { return pdc; }

	@Override public Meta clone() {
		try {
			Meta m = (Meta) super.clone();
			m.incanti = new LinkedHashMap<>(incanti);
			m.pdc = pdc.copia();
			return m;
		} catch (CloneNotSupportedException e) {
			throw new AssertionError(e);
		}
	}

	private List<Object> tutto() {
		List<Object> t = new ArrayList<>(Arrays.asList(getClass(), nome, incanti, danno, pdc));
		t.addAll(campi());
		return t;
	}

	@Override public boolean equals(Object o) { return o instanceof Meta m && m.tutto().equals(tutto()); }

	@Override public int hashCode() { return tutto().hashCode(); }

	@Override public String toString() { return getClass().getSimpleName() + tutto().subList(1, tutto().size()); }

	/** Libro scritto (o da scrivere): titolo, autore, pagine. */
	public static class Libro extends Meta implements BookMeta {
		private Component titolo, autore;
		private ArrayList<Component> pagine = new ArrayList<>();

		@Override List<Object> campi() { return Arrays.asList(titolo, autore, pagine); }

		@Override public BookMeta title(Component title) {
			titolo = title;
			return this;
		}

		@Override public BookMeta author(Component author) {
			autore = author;
			return this;
		}

		@Override public void addPages(Component... pages) { pagine.addAll(Arrays.asList(pages)); }

		@SuppressWarnings("unchecked")
		@Override public Libro clone() {
			Libro l = (Libro) super.clone();
			l.pagine = (ArrayList<Component>) pagine.clone();
			return l;
		}
	}

	/** Pozione: il tipo di base. */
	public static class Pozione extends Meta implements PotionMeta {
		private PotionType base;

		@Override List<Object> campi() { return Arrays.asList(base); }

		@Override public PotionType getBasePotionType() { return base; }

		@Override public Pozione clone() { return (Pozione) super.clone(); }
	}

	/** Libro incantato: gli incantesimi conservati. */
	public static class Incantato extends Meta implements EnchantmentStorageMeta {
		private LinkedHashMap<Enchantment, Integer> conservati = new LinkedHashMap<>();

		@Override List<Object> campi() { return Arrays.asList(conservati); }

		@Override public boolean hasStoredEnchants() { return !conservati.isEmpty(); }

		@Override public Map<Enchantment, Integer> getStoredEnchants() { return Collections.unmodifiableMap(new LinkedHashMap<>(conservati)); }

		@Override public Incantato clone() {
			Incantato i = (Incantato) super.clone();
			i.conservati = new LinkedHashMap<>(conservati);
			return i;
		}
	}
}
