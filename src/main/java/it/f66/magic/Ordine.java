package it.f66.magic;

import io.papermc.paper.datacomponent.DataComponentTypes;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.EnchantmentStorageMeta;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.PotionMeta;
import org.bukkit.persistence.PersistentDataType;

/**
 * Compatta e riordina gli oggetti di un inventario sulla base della categorizzazione.
 */
final class Ordine
{
	/** Chiave del bottone 'prendi tutto' degli assedi. */
	static final NamespacedKey BOTTONE_ASSEDIO = NamespacedKey.fromString("assedio:prendi-tutto");

	/** Gruppi categorie. */
	private final Categorie cat;
	/** Chiavi dei materiali, calcolate una volta sola (accumulo costoso). */
	private final Map<Material, String> prefissi = new EnumMap<>(Material.class);
	/** Chiavi dei materiali SENZA dati, calcolate una volta sola (accumulo costoso). */
	private final Map<Material, String> semplici = new EnumMap<>(Material.class);
	/** Materiali cosi` fatti da poter contenere dati come la pozione. */
	private final Map<Material, Boolean> conDati = new EnumMap<>(Material.class);

	/**
	 * Ordinatore sulla base della categorizzazione data.
	 *
	 * @param cat categorizzazione degli oggetti
	 */
	Ordine(Categorie cat)
	{
		this.cat = cat;
	}

	/**
	 * Se e` il bottone speciale di un assedio.
	 *
	 * @param oggetto oggetto da verificare
	 * @return true o false
	 */
	static boolean bottoneAssedio(ItemStack oggetto)
	{
		return oggetto != null
				&& !vuota(oggetto)
				&& oggetto.getPersistentDataContainer().has(BOTTONE_ASSEDIO, PersistentDataType.BYTE);
	}

	/**
	 * Verifica se l'oggetto e` nullo, aria o con quantita` nulla.
	 *
	 * @param oggetto oggetto da verificare
	 * @return true o false
	 */
	static boolean vuota(ItemStack oggetto)
	{
		return oggetto == null || oggetto.getType().isAir() || oggetto.getAmount() <= 0;
	}

	/**
	 * Confronta due stack di oggetti.
	 *
	 * @param primo primo stack
	 * @param secondo secondo stack
	 * @return true o false
	 */
	static boolean uguali(ItemStack primo, ItemStack secondo)
	{
		// Null, air and zero-amount stacks all count as equal to one another.
		if(vuota(primo)) {
			return vuota(secondo);
		}

		// equals also compares amounts, so a different count means a different stack.
		return !vuota(secondo) && primo.equals(secondo);
	}

	/**
	 * Confronta due serie di stack di oggetti.
	 *
	 * @param primi primo stack
	 * @param secondi secondo stack
	 * @return true o false
	 */
	static boolean uguali(ItemStack[] primi, ItemStack[] secondi)
	{
		if(primi.length != secondi.length) {
			return false;
		}

		for(int cnt = 0; cnt < primi.length; ++cnt) {
			if(!uguali(primi[cnt], secondi[cnt])) {
				return false;
			}
		}

		return true;
	}

	/**
	 * Costruisce il percorso dell'oggetto nell'albero di ordinamento; chiavi o nomi non sono
	 * utilizzati.
	 *
	 * @param oggetto oggetto da considerare
	 * @return il percorso
	 */
	int[] percorso(ItemStack oggetto)
	{
		Categorie.Gruppo gruppo = this.cat.di(oggetto.getType()).gruppo();
		return new int[] {gruppo.macro(), gruppo.gruppo(), gruppo.sotto()};
	}

	/**
	 * Recupera il gruppo dell'oggetto.
	 *
	 * @param oggetto oggetto
	 * @return gruppo dell'oggetto
	 */
	Categorie.Gruppo gruppo(ItemStack oggetto)
	{
		return this.cat.di(oggetto.getType()).gruppo();
	}

	/**
	 * Chiave stabile per confronti.
	 * prefisso del gruppo + eventuale pozione o incantesimo + "|" + eventuale nome oggetto
	 *
	 * @param oggetto oggetto da considerare
	 * @return chiave
	 */
	String chiave(ItemStack oggetto)
	{
		Material tipo = oggetto.getType();
		String aggiunta = "";
		String ident = "";

		if(this.conDati(tipo))
		{
			ItemMeta meta = oggetto.getItemMeta();

			if(meta instanceof PotionMeta pozione && pozione.getBasePotionType() != null) {
				aggiunta = pozione.getBasePotionType().getKey().getKey();
			}
			else if(meta instanceof EnchantmentStorageMeta libro && libro.hasStoredEnchants())
			{
				// Only the first entry the map yields counts, so a book with several enchantments
				// is keyed by that one alone, e.g. "sharpness" level 5 gives "sharpness5".
				Map.Entry<Enchantment, Integer> ench = libro.getStoredEnchants().entrySet().iterator().next();
				aggiunta = ench.getKey().getKey().getKey() + ench.getValue();
			}
		}

		// il colore del nome si perde: conta solo il testo in minuscolo
		if(oggetto.hasData(DataComponentTypes.CUSTOM_NAME))
		{
			Component nome = oggetto.getData(DataComponentTypes.CUSTOM_NAME);

			if(nome != null) {
				// Locale.ROOT keeps the lowercase form the same whatever the server locale.
				ident = PlainTextComponentSerializer.plainText().serialize(nome).toLowerCase(Locale.ROOT);
			}
		}

		if(aggiunta.isEmpty() && ident.isEmpty()) {
			// Only keys with no extra data or name are cached per material; the others depend on
			// the single item.
			return this.semplici.computeIfAbsent(tipo, m -> this.prefisso(m)+"|");
		}

		return this.prefisso(tipo)+aggiunta+"|"+ident;
	}

	/**
	 * Recupera il prefisso base del materiale in termini di gruppo.
	 *
	 * @param tipo tipo da verificare
	 * @return prefisso
	 */
	private String prefisso(Material tipo)
	{
		String res = this.prefissi.get(tipo);

		if(res == null)
		{
			Categorie.Classe classe = this.cat.di(tipo);
			Categorie.Gruppo gruppo = classe.gruppo();
			String[] parti = Regole.baseEVariante(tipo.name(), cat.legni());

			res = Regole.prefissoChiave(
					gruppo.macro(), gruppo.gruppo(), gruppo.sotto(), classe.voce(), parti[0], parti[1]
			);

			this.prefissi.put(tipo, res);
		}

		return res;
	}

	/**
	 * Verifica se il materiale puo` avere dati (pozione o libro incantato) che distinguono oggetti
	 * dello stesso materiale; se i metadati non si possono ottenere lo considera tale.
	 *
	 * @param tipo materiale da considerare
	 * @return true se puo` contenere dati
	 */
	private boolean conDati(Material tipo)
	{
		Boolean dati = this.conDati.get(tipo);

		if(dati == null)
		{
			try {
				ItemMeta meta = Bukkit.getItemFactory().getItemMeta(tipo);
				dati = meta instanceof PotionMeta || meta instanceof EnchantmentStorageMeta;
			} catch(RuntimeException err) {
				// If the metadata cannot be obtained, the material counts as carrying data, so its
				// meta is always read in chiave.
				dati = true;
			}

			this.conDati.put(tipo, dati);
		}

		return dati;
	}

	/**
	 * Mantiene accumulata una collezione di oggetti, evitando di superare la dimensione massima di
	 * accumulazione di una determinata categoria di oggetti e dell'inventario, e la restituisce
	 * ordinata per chiave.
	 *
	 * @param oggetti elementi da radunare
	 * @param limite massimo per stack dell'inventario
	 * @return i radunati
	 */
	List<ItemStack> compatta(Collection<ItemStack> oggetti, int limite)
	{
		Compattatore comp = new Compattatore(limite);

		for(ItemStack oggetto : oggetti) {
			comp.aggiungi(oggetto);
		}

		return comp.ordinate();
	}

	/**
	 * Unisce copie degli oggetti in stack pieni il piu` possibile e li ordina per chiave.
	 */
	final class Compattatore
	{
		/** Stack ancora non pieni, per materiale. */
		private final Map<Material, List<ItemStack>> aperte = new EnumMap<>(Material.class);
		/** Stack risultanti. */
		private final List<ItemStack> out = new ArrayList<>();
		/** Chiave di ordinamento di ogni stack risultante. */
		private final Map<ItemStack, String> chiavi = new IdentityHashMap<>();
		/** Numero di stack risultanti di cui e` gia` calcolata la chiave. */
		private int conChiave;
		/** Massimo per stack dell'inventario di destinazione. */
		private final int limite;

		/**
		 * Compattatore per un inventario che tiene al piu` limite oggetti per stack.
		 *
		 * @param limite massimo per stack dell'inventario
		 */
		Compattatore(int limite)
		{
			this.limite = limite;
		}

		/**
		 * Aggiunge una copia dell'oggetto, unendola agli stack simili non ancora pieni.
		 *
		 * @param oggetto oggetto da aggiungere
		 */
		void aggiungi(ItemStack oggetto)
		{
			if(vuota(oggetto)) {
				return;
			}

			// Merges change amounts in place, so the caller's stack is cloned and never altered.
			ItemStack copia = oggetto.clone();
			// The inventory's maximum bounds merges too, as troppoGrande does.
			int massimo = Math.min(copia.getMaxStackSize(), this.limite);

			// A stack already above its maximum is kept whole; it never joins the open list, so
			// nothing merges into it.
			if(copia.getAmount() > massimo)
			{
				this.out.add(copia);
				return;
			}

			List<ItemStack> lst = this.aperte.computeIfAbsent(copia.getType(), m -> new ArrayList<>());

			for(Iterator<ItemStack> iter = lst.iterator(); iter.hasNext();)
			{
				ItemStack corrente = iter.next();

				// Full stacks are skipped, and isSimilar ignores the amount, so only stacks of the
				// same item with room left are filled.
				if(corrente.getAmount() >= massimo || !corrente.isSimilar(copia)) {
					continue;
				}

				// With 50 in the open stack, a maximum of 64 and 20 incoming, 14 move and 6 stay
				// on copia.
				int spostati = Math.min(copia.getAmount(), massimo - corrente.getAmount());
				corrente.setAmount(corrente.getAmount() + spostati);
				copia.setAmount(copia.getAmount() - spostati);

				if(corrente.getAmount() >= massimo) {
					// Once full, the stack leaves the open list so later scans skip it.
					iter.remove();
				}

				if(copia.getAmount() == 0) {
					break;
				}
			}

			if(copia.getAmount() > 0)
			{
				this.out.add(copia);
				// The same object sits in out and in the open list, so later merges into it also
				// change the entry already in out.
				if(copia.getAmount() < massimo) {
					lst.add(copia);
				}
			}
		}

		/**
		 * Calcola la chiave di al piu` quanti stack che ancora non la hanno.
		 *
		 * @param quanti da computare
		 * @return true se tutte le chiavi sono calcolate
		 */
		boolean chiavi(int quanti)
		{
			// Keys are computed in insertion order; conChiave is the index of the first stack
			// without one, so calls can be spread over time.
			for(; quanti > 0 && this.conChiave < this.out.size(); --quanti, ++this.conChiave)
			{
				ItemStack oggetto = this.out.get(this.conChiave);
				this.chiavi.put(oggetto, chiave(oggetto));
			}

			return this.conChiave >= this.out.size();
		}

		/**
		 * Ordina per chiave e poi per quantita` decrescente, calcolando prima le chiavi mancanti.
		 *
		 * @return ordinate
		 */
		List<ItemStack> ordinate()
		{
			this.chiavi(Integer.MAX_VALUE);
			this.out.sort(
					Comparator.comparing((ItemStack stack) -> this.chiavi.get(stack)).thenComparing((ItemStack stack) -> -stack.getAmount())
			);
			return this.out;
		}
	}

	/**
	 * Assegna a ogni oggetto una casella secondo il suo percorso.
	 *
	 * @param oggetti oggetti da disporre
	 * @param quanti numero di caselle
	 * @param inizio origine della disposizione
	 * @return le caselle, o null se gli oggetti sono piu` delle caselle
	 */
	ItemStack[] disponi(List<ItemStack> oggetti, int quanti, int inizio)
	{
		if(oggetti.size() > quanti) {
			return null;
		}

		int[][] percorsi = new int[oggetti.size()][];
		for(int cnt = 0; cnt < oggetti.size(); ++cnt) {
			percorsi[cnt] = this.percorso(oggetti.get(cnt));
		}

		// Every returned position is used as an index into res, so it must lie between 0 and
		// quanti - 1.
		int[] pos = Regole.disponi(percorsi, inizio, quanti);
		ItemStack[] res = new ItemStack[quanti];
		for(int cnt = 0; cnt < oggetti.size(); ++cnt) {
			res[pos[cnt]] = oggetti.get(cnt);
		}

		return res;
	}

	/**
	 * Se lo stack supera il massimo dell'oggetto o dell'inventario.
	 *
	 * @param oggetto oggetto da verificare
	 * @param inv inventario
	 * @return true o false
	 */
	static boolean troppoGrande(ItemStack oggetto, Inventory inv)
	{
		// The limit is the smaller of the item's and the inventory's maximum.
		return !vuota(oggetto) && oggetto.getAmount() > Math.min(oggetto.getMaxStackSize(), inv.getMaxStackSize());
	}

	/**
	 * Riordina gli oggetti sulla base dell'ordine definito. Non somma piu` del massimo per ogni
	 * categoria di oggetti.
	 *
	 * @param inv inventario
	 * @param da prima casella
	 * @param a ultima casella (inclusa)
	 * @param origine origine della disposizione
	 * @return true o false
	 */
	boolean riordina(Inventory inv, int da, int a, int origine)
	{
		List<ItemStack> elementi = new ArrayList<>();
		ItemStack[] clone = new ItemStack[a - da + 1];

		// raccolta degli oggetti e copia delle caselle originali
		for(int cnt = da; cnt <= a; ++cnt)
		{
			ItemStack oggetto = inv.getItem(cnt);
			// A siege button or an oversize stack anywhere in the range cancels the whole reorder
			// before anything is changed.
			if(bottoneAssedio(oggetto) || troppoGrande(oggetto, inv)) {
				return false;
			}

			// These are the original references, kept only to decide which slots need writing.
			clone[cnt - da] = oggetto;

			if(!vuota(oggetto)) {
				elementi.add(oggetto);
			}
		}

		// compatta e poi ordina
		ItemStack[] tentativo = this.disponi(this.compatta(elementi, inv.getMaxStackSize()), a - da + 1, origine);
		if(tentativo == null) {
			return false;
		}

		// il conteggio della soluzione deve essere uguale al conteggio iniziale
		boolean diverso = !conto(elementi).equals(conto(Arrays.asList(tentativo)));

		// se le quantita` differiscono l'inventario non si tocca
		if(diverso) {
			return false;
		}

		for(int cnt = 0; cnt < tentativo.length; ++cnt)
		{
			// Only slots whose content changed are written.
			if(!uguali(clone[cnt], tentativo[cnt])) {
				inv.setItem(da + cnt, tentativo[cnt]);
			}
		}

		return true;
	}

	/**
	 * Conteggio degli oggetti contenuti nell'array di partenza. I metadati identificano i materiali
	 * ma le loro quantita` vengono conteggiate.
	 *
	 * <p>Il confronto con l'oggetto precedente evita di creare una copia singola per ogni stack
	 * uguale al precedente.</p>
	 *
	 * @param oggetti serie di stack
	 * @return mappa
	 */
	static Map<ItemStack, Integer> conto(Collection<ItemStack> oggetti)
	{
		Map<ItemStack, Integer> conto = new HashMap<>();
		ItemStack corrente = null;
		ItemStack singolo = null;

		for(ItemStack oggetto : oggetti)
		{
			if(vuota(oggetto)) {
				continue;
			}

			if(corrente == null || !corrente.isSimilar(oggetto)) {
				// Consecutive similar stacks reuse the same single-item key; non-consecutive ones
				// still merge because a copy of amount one is an equal HashMap key. A stack of 64
				// and one of 10 of the same item give {item×1: 74}.
				singolo = (corrente = oggetto).asOne();
			}

			conto.merge(singolo, oggetto.getAmount(), Integer::sum);
		}

		return conto;
	}
}
