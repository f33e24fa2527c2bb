// Stand-in for the Paper server API: what Magic calls, in memory.
package finto;

import java.nio.charset.StandardCharsets;
import java.util.*;
import net.kyori.adventure.inventory.Book;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;
import org.bukkit.*;
import org.bukkit.block.*;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.*;
import org.bukkit.inventory.*;

/**
 * Un giocatore. Oltre all'API di Paper, i comandi dell'ospite: op, accucciato, modalita, sposta, guarda,
 * dai, apri/apriEnder/chiudi, comando, esce; e quel che ha ricevuto: messaggi() e libri().
 */
public final class Giocatore implements Player {
	private final Banco banco;
	private final String nome;
	private final UUID uid;
	private Location posto;
	private GameMode modo = GameMode.SURVIVAL;
	private boolean accucciato, op;
	boolean online;
	private Block bersaglio;
	private Inventory aperto;
	private final Scatola.Zaino zaino = new Scatola.Zaino(this);
	private final Scatola ender = new Scatola(27, () -> this);
	private final Pdc pdc = new Pdc();
	private final List<Component> messaggi = new ArrayList<>();
	private final List<Book> libri = new ArrayList<>();

	Giocatore(Banco banco, String nome, Location posto) {
		this.banco = banco;
		this.nome = nome;
		this.uid = uuid(nome);
		this.posto = posto;
	}

	/** L'UUID fisso che il nome ha su un server offline. */
	public static UUID uuid(String nome) { return UUID.nameUUIDFromBytes(("OfflinePlayer:" + nome).getBytes(StandardCharsets.UTF_8)); }

	@Override public UUID getUniqueId() { return uid; }

	public String getName() { return nome; }

	@Override public boolean isOnline() { return online; }

	@Override public Player getPlayer() { return online ? this : null; }

	@Override public Location getLocation() { return posto.clone(); }

	@Override public World getWorld() { return posto.getWorld(); }

	@Override public Scatola.Zaino getInventory() { return zaino; }

	@Override public Inventory getEnderChest() { return ender; }

	@Override public GameMode getGameMode() { return modo; }

	@Override public boolean isSneaking() { return accucciato; }

	/** Il blocco impostato con {@link #guarda}, se non è aria (la distanza non conta). */
	@Override public Block getTargetBlockExact(int maxDistance) {
		return bersaglio == null || bersaglio.getType().isAir() ? null : bersaglio;
	}

	@Override public void playSound(Location location, Sound sound, float volume, float pitch) {}

	@Override public Pdc getPersistentDataContainer() { return pdc; }

	/** Il default di plugin.yml, altrimenti solo gli op. */
	@Override public boolean hasPermission(String permesso) {
		String d = banco.gestore.diSerie(permesso);
		return d == null ? op : switch (d) {
			case "true" -> true;
			case "false" -> false;
			case "not op", "!op", "notop" -> !op;
			default -> op;
		};
	}

	@Override public void sendMessage(Component message) {
		messaggi.add(message);
		banco.eco("[" + nome + "] " + Banco.testo(message));
	}

	@Override public void sendMessage(String message) { sendMessage(LegacyComponentSerializer.legacySection().deserialize(message)); }

	@Override public void openBook(Book book) {
		libri.add(book);
		banco.eco(Banco.libro("[" + nome + "] ", book));
	}

	/** Op: ha magic.admin e ogni permesso con default op. */
	public Giocatore op(boolean op) {
		this.op = op;
		return this;
	}

	public Giocatore accucciato(boolean si) {
		accucciato = si;
		return this;
	}

	public Giocatore modalita(GameMode m) {
		modo = m;
		return this;
	}

	public Giocatore sposta(World mondo, double x, double y, double z) {
		posto = new Location(mondo, x, y, z);
		return this;
	}

	/** Il blocco guardato (getTargetBlockExact); null per nessuno. */
	public Giocatore guarda(Block b) {
		bersaglio = b;
		return this;
	}

	/** Mette gli oggetti nelle caselle 0-35 come addItem; ritorna quel che non ci sta. */
	public Map<Integer, ItemStack> dai(ItemStack... cose) { return zaino.addItem(cose); }

	/** I messaggi ricevuti, in testo semplice. */
	public List<String> messaggi() { return messaggi.stream().map(Banco::testo).toList(); }

	/** I libri aperti dal plug-in: per ciascuno le pagine in testo semplice. */
	public List<List<String>> libri() { return libri.stream().map(l -> l.pages().stream().map(Banco::testo).toList()).toList(); }

	/** Dimentica messaggi e libri ricevuti. */
	public void svuotaPosta() {
		messaggi.clear();
		libri.clear();
	}

	/** L'inventario aperto, o null. */
	public Inventory aperto() { return aperto; }

	/** Apre come un giocatore: chiude il precedente (OPEN_NEW), lancia InventoryOpenEvent; false se annullato. */
	public boolean apri(Inventory inv) {
		if (aperto != null) chiudi(InventoryCloseEvent.Reason.OPEN_NEW);
		InventoryOpenEvent e = new InventoryOpenEvent(this, inv);
		banco.gestore.callEvent(e);
		if (e.isCancelled()) return false;
		((Scatola) inv).spettatori.add(this);
		aperto = inv;
		return true;
	}

	/** Il contenitore del blocco (la vista doppia per una cassa doppia) o l'Ender per un ENDER_CHEST. */
	public boolean apri(Block b) {
		if (b.getType() == Material.ENDER_CHEST) return apriEnder();
		return b.getState(false) instanceof Container c && apri(c.getInventory());
	}

	public boolean apriEnder() { return apri(ender); }

	public void chiudi() { chiudi(InventoryCloseEvent.Reason.PLAYER); }

	/** Lancia InventoryCloseEvent (il giocatore è ancora tra gli spettatori), poi lo toglie. */
	public void chiudi(InventoryCloseEvent.Reason motivo) {
		Inventory inv = aperto;
		if (inv == null) return;
		banco.gestore.callEvent(new InventoryCloseEvent(this, inv, motivo));
		((Scatola) inv).spettatori.remove(this);
		if (aperto == inv) aperto = null;
	}

	/** Una riga di comando ("/riordina force"). */
	public boolean comando(String riga) { return banco.comando(this, riga); }

	/** Esce: PlayerQuitEvent, chiusura (DISCONNECT), offline. */
	public void esce() { banco.esce(this); }
}
