// Stand-in for the Paper server API: what Magic calls, in memory.
package finto;

import java.io.*;
import java.nio.file.*;
import java.util.*;
import java.util.function.Consumer;
import java.util.logging.*;
import net.kyori.adventure.inventory.Book;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;
import org.bukkit.*;
import org.bukkit.block.*;
import org.bukkit.block.data.*;
import org.bukkit.block.data.type.Chest;
import org.bukkit.block.sign.Side;
import org.bukkit.command.*;
import org.bukkit.entity.*;
import org.bukkit.entity.minecart.StorageMinecart;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.*;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.java.JavaPlugin;
import org.yaml.snakeyaml.*;
import org.yaml.snakeyaml.constructor.SafeConstructor;

/**
 * Il banco di prova: un server Paper finto, in memoria, per {@link Console} e per i test JUnit.
 *
 * <pre>
 * Banco b = Banco.avvia(cartella);          // mondo "world"; Bukkit.getServer() == b; cartella null: una temporanea
 * JavaPlugin magic = b.carica();            // plugin.yml dal classpath: caricato e abilitato
 * b.abilita(new dio.Dio(), "Dio");          // un JavaPlugin qualsiasi, quando si vuole (PluginEnableEvent)
 * Giocatore ann = b.entra("Ann");           // UUID fisso dal nome; op, accucciato, modalita, sposta, guarda, dai
 * Block c = b.piazza(Material.CHEST, 0, 64, 0, BlockFace.NORTH);   // casse vicine con lo stesso verso: doppia
 * b.metti(c, 0, new ItemStack(Material.STONE, 10));
 * ann.apri(c); ann.chiudi(); b.tick(2);     // eventi di apertura e chiusura; compiti dello scheduler
 * ann.comando("/riordina force");           // permesso, poi l'esecutore (anche per alias)
 * ann.messaggi(); ann.libri(); b.contenuto(c); b.righe(cartello); b.registro("Magic");
 * b.spegni();                               // disabilita tutti i plug-in
 * </pre>
 *
 * Un banco nuovo per test: {@link #avvia} sostituisce il server di {@link Bukkit}. Tutto corre in un thread.
 */
public final class Banco implements Server {
	private static Banco corrente;
	private final Path cartella;
	private final List<String> registro = new ArrayList<>();
	private final Map<String, Mondo> mondi = new LinkedHashMap<>();
	private final Map<String, Giocatore> giocatori = new LinkedHashMap<>();
	final Gestore gestore = new Gestore(this);
	final Orologio orologio = new Orologio(this);
	private final Terminale console = new Terminale(this);
	private final Logger logger = logger("");
	private Consumer<String> uscita;
	private long ids;

	private Banco(Path cartella) {
		this.cartella = cartella;
		mondo("world");
	}

	/** Un server nuovo, installato come server di Bukkit; {@code cartella} null: una temporanea. */
	public static Banco avvia(Path cartella) {
		try {
			Path c = cartella != null ? Files.createDirectories(cartella) : Files.createTempDirectory("finto");
			corrente = new Banco(c);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		Bukkit.setServer(corrente);
		return corrente;
	}

	/** Il server attuale, o null. */
	public static Banco corrente() { return corrente; }

	/** La cartella dei plug-in: ognuno ha la sua sottocartella col suo nome. */
	public Path cartella() { return cartella; }

	/** Carica e abilita il plug-in di plugin.yml (main, name, version, commands, permissions). */
	public JavaPlugin carica() { return carica("plugin.yml"); }

	public JavaPlugin carica(String risorsa) {
		ClassLoader cl = Thread.currentThread().getContextClassLoader() != null ? Thread.currentThread().getContextClassLoader() : Banco.class.getClassLoader();
		try (InputStream in = cl.getResourceAsStream(risorsa)) {
			if (in == null) throw new IllegalArgumentException("No " + risorsa + " on the classpath");
			Map<?, ?> y = new Yaml(new SafeConstructor(new LoaderOptions())).load(in);
			JavaPlugin p = (JavaPlugin) Class.forName(String.valueOf(y.get("main")), true, cl).getDeclaredConstructor().newInstance();
			Scheda s = gestore.registra(p, String.valueOf(y.get("name")), String.valueOf(y.containsKey("version") ? y.get("version") : ""));
			if (y.get("commands") instanceof Map<?, ?> comandi) comandi.forEach((k, v) -> {
				Scheda.Comando c = new Scheda.Comando(String.valueOf(k), p);
				Map<?, ?> m = v instanceof Map<?, ?> mm ? mm : Map.of();
				c.setAliases(lista(m.get("aliases")));
				if (m.get("permission") != null) c.setPermission(String.valueOf(m.get("permission")));
				c.setUsage(m.get("usage") != null ? String.valueOf(m.get("usage")) : "/" + k);
				s.comandi.put(c.getName(), c);
			});
			if (y.get("permissions") instanceof Map<?, ?> permessi) permessi.forEach((k, v) -> {
				Object d = v instanceof Map<?, ?> m ? m.get("default") : null;
				gestore.permesso(String.valueOf(k), d == null ? "op" : String.valueOf(d).toLowerCase(Locale.ROOT));
			});
			s.logger.info("Loading " + p);
			gestore.enablePlugin(p);
			return p;
		} catch (IOException | ReflectiveOperationException e) {
			throw new IllegalStateException("Cannot load " + risorsa, e);
		}
	}

	private static List<String> lista(Object o) {
		return o instanceof List<?> l ? l.stream().map(String::valueOf).toList() : o == null ? List.of() : List.of(String.valueOf(o));
	}

	/** Carica (se serve) col nome dato, versione "1.0", senza comandi, e abilita: lancia PluginEnableEvent. */
	public <T extends JavaPlugin> T abilita(T plugin, String nome) {
		if (!gestore.schede.containsKey(plugin)) gestore.registra(plugin, nome, "1.0").logger.info("Loading " + plugin);
		gestore.enablePlugin(plugin);
		return plugin;
	}

	/** onDisable, compiti annullati, ascoltatori tolti. */
	public void disabilita(Plugin plugin) { gestore.disablePlugin(plugin); }

	/** Disabilita tutti i plug-in (in ordine inverso) e toglie il server da Bukkit. */
	public void spegni() {
		List<Scheda> tutte = gestore.schede();
		for (int i = tutte.size() - 1; i >= 0; i--) gestore.disablePlugin(tutte.get(i).plugin);
		if (corrente == this) {
			corrente = null;
			Bukkit.setServer(null);
		}
	}

	/** Il mondo "world". */
	public Mondo mondo() { return mondo("world"); }

	/** Il mondo di quel nome, creato se manca. */
	public Mondo mondo(String nome) { return mondi.computeIfAbsent(nome, n -> new Mondo(this, n)); }

	public Blocco blocco(int x, int y, int z) { return mondo().getBlockAt(x, y, z); }

	public Blocco piazza(Material m, int x, int y, int z) { return piazza(m, x, y, z, null); }

	/**
	 * Piazza il materiale in "world" col verso dato (Directional: facing; Rotatable: rotation; null: di serie).
	 * Una cassa si unisce a una cassa singola vicina con lo stesso verso, come in Minecraft: la metà LEFT ha la
	 * compagna un quarto di giro in senso orario dal verso (per NORTH: LEFT a ovest, RIGHT a est).
	 */
	public Blocco piazza(Material m, int x, int y, int z, BlockFace verso) {
		Blocco b = blocco(x, y, z);
		BlockData d = m.createBlockData();
		if (verso != null && d instanceof Directional dir) dir.setFacing(verso);
		else if (verso != null && d instanceof Rotatable rot) rot.setRotation(verso);
		if (d instanceof Dati.Cassa cassa)
			for (BlockFace lato : new BlockFace[] {Dati.orario(cassa.getFacing()), Dati.orario(cassa.getFacing()).getOppositeFace()}) {
				Blocco v = b.getRelative(lato);
				if (v.getBlockData() instanceof Dati.Cassa altra && altra.getMaterial() == m && altra.getFacing() == cassa.getFacing()
						&& altra.getType() == Chest.Type.SINGLE) {
					boolean sinistra = lato == Dati.orario(cassa.getFacing());
					cassa.setType(sinistra ? Chest.Type.LEFT : Chest.Type.RIGHT);
					altra.setType(sinistra ? Chest.Type.RIGHT : Chest.Type.LEFT);
					v.setBlockData(altra, false);
					break;
				}
			}
		b.setBlockData(d, false);
		return b;
	}

	/** L'inventario del contenitore (per una cassa doppia, la vista di 54 caselle). */
	public Inventory inventario(Block b) {
		if (b.getState(false) instanceof Container c) return c.getInventory();
		throw new IllegalArgumentException("Not a container: " + b);
	}

	/** Mette una copia dell'oggetto nella casella (null: la svuota). */
	public void metti(Block b, int casella, ItemStack cosa) { inventario(b).setItem(casella, cosa); }

	/** Le caselle del contenitore (null le vuote). */
	public ItemStack[] contenuto(Block b) { return inventario(b).getContents(); }

	/** Segna (o toglie) la loot table ancora da generare di un contenitore. */
	public void tesoro(Block b, boolean conLoot) {
		if (!(b.getState(false) instanceof Stato.Contenitore c)) throw new IllegalArgumentException("Not a container: " + b);
		c.tile.tesoro = conLoot;
	}

	/** Le quattro righe del fronte di un cartello in testo semplice; vuota se non è un cartello. */
	public List<String> righe(Block b) {
		if (!(b.getState(false) instanceof Sign s)) return List.of();
		List<String> r = new ArrayList<>();
		for (int i = 0; i < 4; i++) r.add(testo(s.getSide(Side.FRONT).line(i)));
		return r;
	}

	/** Scarica un chunk di "world": chi vi guarda un inventario lo chiude con motivo UNLOADED. */
	public void scarica(int cx, int cz) {
		for (Giocatore g : giocatori.values()) {
			Location l = g.aperto() == null ? null : dove(g.aperto().getHolder(false));
			if (l != null && l.getWorld() == mondo() && l.getBlockX() >> 4 == cx && l.getBlockZ() >> 4 == cz)
				g.chiudi(InventoryCloseEvent.Reason.UNLOADED);
		}
		mondo().scaricati.add(Mondo.chunk(cx, cz));
	}

	public void ricarica(int cx, int cz) { mondo().scaricati.remove(Mondo.chunk(cx, cz)); }

	private static Location dove(InventoryHolder h) {
		return h instanceof BlockState s ? s.getLocation() : h instanceof DoubleChest d ? d.getLocation()
				: h instanceof Entity e && !(h instanceof Giocatore) ? e.getLocation() : null;
	}

	private Location luogo(double x, double y, double z) { return new Location(mondo(), x, y, z); }

	long prossimoId() { return ++ids; }

	/** Un carrello con cassa (27 caselle). */
	public StorageMinecart carrello(double x, double y, double z) { return new Entita.Carrello(this, luogo(x, y, z)); }

	/** Una barca con cassa (27 caselle). */
	public ChestBoat barca(double x, double y, double z) { return new Entita.Barca(this, luogo(x, y, z)); }

	/** Un asino col forziere (17 caselle: sella, armatura, 15); padrone null: senza padrone. */
	public ChestedHorse asino(double x, double y, double z, UUID padrone) { return new Entita.Asino(this, luogo(x, y, z), padrone); }

	/** Un lama col forziere: 2 + 3 x forza caselle (forza 1-5). */
	public Llama lama(double x, double y, double z, int forza, UUID padrone) { return new Entita.Lama(this, luogo(x, y, z), padrone, forza); }

	/** Entra (o rientra) un giocatore, in "world" a 0.5 64 0.5 la prima volta. */
	public Giocatore entra(String nome) {
		Giocatore g = giocatori.computeIfAbsent(nome, n -> new Giocatore(this, n, luogo(0.5, 64, 0.5)));
		g.online = true;
		return g;
	}

	/** Esce: PlayerQuitEvent, poi la chiusura dell'inventario aperto (DISCONNECT). */
	public void esce(Giocatore g) {
		if (!g.online) return;
		gestore.callEvent(new PlayerQuitEvent(g));
		g.chiudi(InventoryCloseEvent.Reason.DISCONNECT);
		g.online = false;
	}

	/** La console: ha ogni permesso. */
	public Terminale console() { return console; }

	/**
	 * Esegue una riga di comando ("/riordina on", "mg on", "magic:riordina"): trova il comando per nome o alias,
	 * controlla il permesso di plugin.yml, chiama l'esecutore. Ritorna quel che l'esecutore ritorna.
	 */
	public boolean comando(CommandSender chi, String riga) {
		String r = riga.strip();
		if (r.startsWith("/")) r = r.substring(1);
		String[] parti = r.split(" +");
		String etichetta = parti[0].toLowerCase(Locale.ROOT);
		etichetta = etichetta.substring(etichetta.indexOf(':') + 1);
		PluginCommand c = null;
		for (Scheda s : gestore.schede()) if (c == null) c = s.comando(etichetta);
		if (r.isEmpty() || c == null) {
			chi.sendMessage(Component.text("Unknown command. Type \"/help\" for help.", NamedTextColor.RED));
			return false;
		}
		try {
			return c.execute(chi, etichetta, Arrays.copyOfRange(parti, 1, parti.length));
		} catch (Throwable t) {
			logger.log(Level.SEVERE, "Unhandled exception executing command '" + r + "' in plugin " + c.getPlugin(), t);
			chi.sendMessage(Component.text("An internal error occurred while attempting to perform this command", NamedTextColor.RED));
			return false;
		}
	}

	/** n tick: a ogni tick corrono i compiti scaduti, poi il contatore di getCurrentTick cresce. */
	public void tick(int n) { for (int i = 0; i < n; i++) orologio.avanza(); }

	/** Le righe di log di un plug-in. */
	public List<String> registro(String plugin) { return registro.stream().filter(r -> r.startsWith("[" + plugin + "] ")).toList(); }

	/** Dove scrivere subito log, messaggi e libri (la console stampa tutto); null: da nessuna parte. */
	public void uscita(Consumer<String> dove) { uscita = dove; }

	void eco(String riga) { if (uscita != null) uscita.accept(riga); }

	/** Un logger che tiene le righe nel registro. */
	Logger logger(String nome) {
		String prefisso = "[" + (nome.isEmpty() ? "Server" : nome) + "] ";
		Logger l = new Logger(prefisso.trim(), null) {};
		l.setUseParentHandlers(false);
		l.addHandler(new Handler() {
			@Override public void publish(LogRecord r) {
				String riga = prefisso + r.getLevel() + ": " + new SimpleFormatter().formatMessage(r);
				registro.add(r.getThrown() == null ? riga : riga + " (" + r.getThrown() + ")");
				if (r.getThrown() == null) eco(riga);
				else {
					StringWriter w = new StringWriter();
					r.getThrown().printStackTrace(new PrintWriter(w));
					eco(riga + "\n" + w.toString().strip());
				}
			}

			@Override public void flush() {}

			@Override public void close() {}
		});
		return l;
	}

	/** Un componente in testo semplice. */
	public static String testo(Component c) { return c == null ? "" : PlainTextComponentSerializer.plainText().serialize(c); }

	/** Un libro come testo: titolo, autore, poi pagina per pagina. */
	public static String libro(String prefisso, Book b) {
		StringBuilder s = new StringBuilder(prefisso + "book \"" + testo(b.title()) + "\" by " + testo(b.author()) + ", " + b.pages().size() + " pages");
		for (int i = 0; i < b.pages().size(); i++) s.append("\n--- page ").append(i + 1).append(" ---\n").append(testo(b.pages().get(i)));
		return s.toString();
	}

	@Override public Gestore getPluginManager() { return gestore; }

	@Override public Orologio getScheduler() { return orologio; }

	@Override public ItemFactory getItemFactory() { return Meta::nuova; }

	@SuppressWarnings("unchecked")
	@Override public <T extends Keyed> Tag<T> getTag(String registry, NamespacedKey tag, Class<T> clazz) {
		return clazz == Material.class ? (Tag<T>) (Tag<?>) Etichette.di(registry, tag) : null;
	}

	@Override public int getCurrentTick() { return orologio.tick; }

	public Logger getLogger() { return logger; }
}
