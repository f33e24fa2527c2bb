// Stand-in for the Paper server API: what Magic calls, in memory.
package finto;

import java.io.File;
import java.util.*;
import java.util.logging.Logger;
import org.bukkit.command.PluginCommand;
import org.bukkit.plugin.Plugin;

/** La scheda di un plug-in caricato: nome, versione, cartella, logger, stato, comandi. */
public final class Scheda {
	final Plugin plugin;
	final String nome, versione;
	final File cartella;
	final Logger logger;
	boolean abilitato;
	final Map<String, Comando> comandi = new LinkedHashMap<>();

	Scheda(Plugin plugin, String nome, String versione, File cartella, Logger logger) {
		this.plugin = plugin;
		this.nome = nome;
		this.versione = versione;
		this.cartella = cartella;
		this.logger = logger;
	}

	/** La scheda del plug-in nel server attuale; per un plug-in non caricato, una provvisoria col nome della classe. */
	public static Scheda di(Plugin p) {
		Banco b = Banco.corrente();
		Scheda s = b == null ? null : b.gestore.schede.get(p);
		if (s != null) return s;
		String n = p.getClass().getSimpleName();
		return new Scheda(p, n, "", new File(n), Logger.getLogger(n));
	}

	public String nome() { return nome; }

	public String versione() { return versione; }

	public File cartella() { return cartella; }

	public Logger logger() { return logger; }

	public boolean abilitato() { return abilitato; }

	/** Il comando per nome o alias (senza distinguere maiuscole), o null. */
	public PluginCommand comando(String nome) {
		for (Comando c : comandi.values())
			if (c.getName().equalsIgnoreCase(nome) || c.getAliases().stream().anyMatch(nome::equalsIgnoreCase)) return c;
		return null;
	}

	static final class Comando extends PluginCommand {
		Comando(String nome, Plugin plugin) { super(nome, plugin); }
	}
}
