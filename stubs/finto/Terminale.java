// Stand-in for the Paper server API: what Magic calls, in memory.
package finto;

import java.util.*;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;
import org.bukkit.command.CommandSender;

/** La console del server: ha ogni permesso e tiene i messaggi ricevuti. */
public final class Terminale implements CommandSender {
	private final Banco banco;
	private final List<Component> messaggi = new ArrayList<>();

	Terminale(Banco banco) { this.banco = banco; }

	@Override public boolean hasPermission(String name) { return true; }

	@Override public void sendMessage(Component message) {
		messaggi.add(message);
		banco.eco("[CONSOLE] " + Banco.testo(message));
	}

	@Override public void sendMessage(String message) { sendMessage(LegacyComponentSerializer.legacySection().deserialize(message)); }

	/** I messaggi ricevuti, in testo semplice. */
	public List<String> messaggi() { return messaggi.stream().map(Banco::testo).toList(); }

	/** Una riga di comando, come scritta in console. */
	public boolean comando(String riga) { return banco.comando(this, riga); }
}
