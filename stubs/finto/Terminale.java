// Stand-in for the Paper server API: only the members Magic calls, working in memory.
package finto;

import java.util.ArrayList;
import java.util.List;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;
import org.bukkit.command.ConsoleCommandSender;

/** La console del server: ha ogni permesso e tiene i messaggi ricevuti. */
public final class Terminale implements ConsoleCommandSender {
    private final Banco banco;
    private final List<Component> messaggi = new ArrayList<>();

    Terminale(Banco banco) { this.banco = banco; }

    @Override public String getName() { return "CONSOLE"; }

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
