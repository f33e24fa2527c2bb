// Stand-in for the Paper server API: what Magic calls, in memory.
package finto;

import java.util.*;
import java.util.logging.Level;
import org.bukkit.event.*;
import org.bukkit.event.server.PluginEnableEvent;
import org.bukkit.plugin.*;

/** I plug-in e i loro ascoltatori: gli eventi vanno agli handler da NORMAL a MONITOR. */
public final class Gestore implements PluginManager {
	private final Banco banco;
	final Map<Plugin, Scheda> schede = new IdentityHashMap<>();
	private final Map<String, Scheda> perNome = new LinkedHashMap<>();
	private final Map<String, String> permessi = new LinkedHashMap<>();
	private final List<Ascolto> ascolti = new ArrayList<>();

	private record Ascolto(Class<? extends Event> evento, Listener listener, EventPriority priorita,
			EventExecutor esecutore, Plugin plugin, boolean ignora) {}

	Gestore(Banco banco) { this.banco = banco; }

	Scheda registra(Plugin p, String nome, String versione) {
		Scheda vecchia = perNome.get(nome);
		if (vecchia != null && vecchia.abilitato) throw new IllegalStateException("A plug-in named " + nome + " is already loaded");
		if (vecchia != null) schede.remove(vecchia.plugin); // a disabled one loaded again: a restart
		Scheda s = new Scheda(p, nome, versione, banco.cartella().resolve(nome).toFile(), banco.logger(nome));
		schede.put(p, s);
		perNome.put(nome, s);
		return s;
	}

	/** Il default di plugin.yml per il permesso ("true", "false", "op", "not op"), o null. */
	String diSerie(String permesso) { return permessi.get(permesso); }

	void permesso(String permesso, String diSerie) { permessi.put(permesso, diSerie); }

	@Override public Plugin getPlugin(String name) {
		Scheda s = perNome.get(name);
		return s == null ? null : s.plugin;
	}

	List<Scheda> schede() { return new ArrayList<>(perNome.values()); }

	/** onEnable; se lancia, il plug-in si disabilita; se resta abilitato, PluginEnableEvent. */
	public void enablePlugin(Plugin p) {
		Scheda s = schede.get(p);
		if (s == null || s.abilitato) return;
		s.logger.info("Enabling " + p);
		s.abilitato = true;
		try {
			p.onEnable();
		} catch (Throwable t) {
			s.logger.log(Level.SEVERE, "Error occurred while enabling " + p + " (Is it up to date?)", t);
			disablePlugin(p);
		}
		if (s.abilitato) callEvent(new PluginEnableEvent(p));
	}

	@Override public void disablePlugin(Plugin p) {
		Scheda s = schede.get(p);
		if (s == null || !s.abilitato) return;
		s.logger.info("Disabling " + p);
		s.abilitato = false;
		try {
			p.onDisable();
		} catch (Throwable t) {
			s.logger.log(Level.SEVERE, "Error occurred while disabling " + p, t);
		}
		banco.orologio.cancelTasks(p);
		ascolti.removeIf(a -> a.plugin == p);
	}

	@Override public void registerEvent(Class<? extends Event> event, Listener listener, EventPriority priority,
			EventExecutor executor, Plugin plugin, boolean ignoreCancelled) {
		if (!plugin.isEnabled()) throw new IllegalStateException("Plugin attempted to register " + event.getSimpleName() + " while not enabled");
		ascolti.add(new Ascolto(event, listener, priority, executor, plugin, ignoreCancelled));
	}

	/** Agli handler del tipo dell'evento, per priorità (a pari priorità, in ordine di registrazione). */
	public void callEvent(Event event) {
		List<Ascolto> chi = new ArrayList<>();
		for (Ascolto a : ascolti) if (a.evento.isInstance(event)) chi.add(a);
		chi.sort(Comparator.comparing(Ascolto::priorita));
		for (Ascolto a : chi) {
			if (a.ignora && event instanceof Cancellable c && c.isCancelled()) continue;
			try {
				a.esecutore.execute(a.listener, event);
			} catch (Throwable t) {
				Throwable causa = t instanceof org.bukkit.event.EventException && t.getCause() != null ? t.getCause() : t;
				banco.getLogger().log(Level.SEVERE, "Could not pass event " + event.getEventName() + " to " + a.plugin, causa);
			}
		}
	}
}
