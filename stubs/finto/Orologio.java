// Stand-in for the Paper server API: what Magic calls, in memory.
package finto;

import java.util.*;
import java.util.logging.Level;
import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.*;

/**
 * Lo scheduler: a ogni tick corrono i compiti scaduti (quelli creati mentre corrono aspettano il tick
 * dopo), poi il contatore cresce. Un compito asincrono corre al tick dopo, nello stesso thread.
 */
public final class Orologio implements BukkitScheduler {
	private final Banco banco;
	int tick;
	private int id;
	private final List<Compito> compiti = new ArrayList<>();

	Orologio(Banco banco) { this.banco = banco; }

	final class Compito implements BukkitTask {
		final int numero = ++id;
		final Plugin plugin;
		final Runnable cosa;
		final long periodo;
		long quando;
		boolean annullato, finito;

		Compito(Plugin plugin, Runnable cosa, long ritardo, long periodo) {
			if (!plugin.isEnabled()) throw new IllegalStateException("Plugin attempted to register task while disabled");
			this.plugin = plugin;
			this.cosa = cosa;
			this.periodo = periodo;
			this.quando = tick + Math.max(0, ritardo);
			compiti.add(this);
		}

		@Override public void cancel() { annullato = true; }
	}

	@Override public BukkitTask runTask(Plugin plugin, Runnable task) { return new Compito(plugin, task, 0, -1); }

	@Override public BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period) {
		return new Compito(plugin, task, delay, Math.max(1, period));
	}

	@Override public BukkitTask runTaskAsynchronously(Plugin plugin, Runnable task) { return new Compito(plugin, task, 0, -1); }

	void cancelTasks(Plugin plugin) { for (Compito c : compiti) if (c.plugin == plugin) c.annullato = true; }

	/** Un tick: i compiti scaduti, poi il contatore. */
	void avanza() {
		List<Compito> pronti = new ArrayList<>();
		for (Compito c : compiti) if (!c.annullato && c.quando <= tick) pronti.add(c);
		for (Compito c : pronti) {
			if (c.annullato) continue;
			try {
				c.cosa.run();
			} catch (Throwable t) {
				banco.getLogger().log(Level.WARNING, "Task #" + c.numero + " for " + c.plugin + " generated an exception", t);
			}
			if (c.periodo > 0) c.quando = tick + c.periodo;
			else c.finito = true;
		}
		compiti.removeIf(c -> c.annullato || c.finito);
		tick++;
	}
}
