// Stand-in for the Paper server API: what Magic calls, in memory.
package finto;

import java.io.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Locale;
import org.bukkit.*;
import org.bukkit.block.*;
import org.bukkit.inventory.*;

/**
 * La console: avvia il banco (mondo "world", cartella dei plug-in = argomento o una temporanea), carica Magic
 * da plugin.yml e legge righe da standard input; a fine input disabilita tutto. Righe:
 * <pre>
 * player NOME                 entra (se nuovo); le righe dopo valgono per lui
 * op | deop                   magic.admin e i permessi da op
 * sneak on|off
 * mode survival|creative|adventure|spectator
 * place MATERIALE X Y Z [VERSO]
 * put X Y Z MATERIALE QUANTI [CASELLA]   senza casella: come addItem (pile simili, poi caselle vuote,
 *                             a pile della dimensione massima); con la casella: una pila in quella casella
 * give MATERIALE QUANTI       nell'inventario del giocatore, come addItem
 * look X Y Z                  il blocco guardato
 * open X Y Z | open ender     apre come un giocatore;  close  chiude
 * tick [N]                    N tick (1 di serie)
 * show X Y Z                  caselle del contenitore ("casella: MATERIALE x quanti") o righe del cartello
 * inv                         l'inventario del giocatore
 * /comando ...                scritto dal giocatore (dalla console se non c'è un giocatore)
 * quit                        il giocatore esce
 * </pre>
 * Messaggi, libri (pagina per pagina) e log dei plug-in si stampano man mano; "#" apre un commento.
 */
public final class Console {
	private final Banco banco;
	private Giocatore g;

	private Console(Banco banco) { this.banco = banco; }

	public static void main(String[] args) throws IOException {
		Banco b = Banco.avvia(args.length > 0 ? Path.of(args[0]) : null);
		b.uscita(System.out::println);
		System.out.println("* plug-in folder: " + b.cartella());
		b.carica();
		Console c = new Console(b);
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
		for (String riga; (riga = in.readLine()) != null; ) {
			riga = riga.strip();
			if (riga.isEmpty() || riga.startsWith("#")) continue;
			System.out.println("> " + riga);
			try {
				c.esegui(riga);
			} catch (RuntimeException e) {
				System.out.println("? " + e.getMessage());
			}
		}
		b.spegni();
	}

	private void esegui(String riga) {
		if (riga.startsWith("/")) {
			banco.comando(g != null ? g : banco.console(), riga);
			return;
		}
		String[] a = riga.split("\\s+");
		switch (a[0].toLowerCase(Locale.ROOT)) {
			case "player" -> {
				g = banco.entra(a[1]);
				System.out.println("* " + g.getName() + " is online (" + g.getUniqueId() + ")");
			}
			case "op", "deop" -> io().op(a[0].equalsIgnoreCase("op"));
			case "sneak" -> io().accucciato(a[1].equalsIgnoreCase("on"));
			case "mode" -> io().modalita(GameMode.valueOf(a[1].toUpperCase(Locale.ROOT)));
			case "place" -> banco.piazza(materiale(a[1]), n(a[2]), n(a[3]), n(a[4]),
					a.length > 5 ? BlockFace.valueOf(a[5].toUpperCase(Locale.ROOT)) : null);
			case "put" -> {
				Block b = blocco(a, 1);
				ItemStack cosa = new ItemStack(materiale(a[4]), n(a[5]));
				if (a.length > 6) banco.metti(b, n(a[6]), cosa);
				else avanzo(banco.inventario(b), cosa);
			}
			case "give" -> avanzo(io().getInventory(), new ItemStack(materiale(a[1]), n(a[2])));
			case "look" -> io().guarda(blocco(a, 1));
			case "open" -> {
				boolean ok = a[1].equalsIgnoreCase("ender") ? io().apriEnder() : io().apri(blocco(a, 1));
				if (!ok) System.out.println("* not opened");
			}
			case "close" -> io().chiudi();
			case "tick" -> banco.tick(a.length > 1 ? n(a[1]) : 1);
			case "show" -> {
				Block b = blocco(a, 1);
				System.out.println(b.getX() + " " + b.getY() + " " + b.getZ() + " " + b.getBlockData());
				if (b.getState(false) instanceof Container) mostra(banco.inventario(b));
				else for (String r : banco.righe(b)) System.out.println("  " + r);
			}
			case "inv" -> {
				System.out.println("held slot: " + io().getInventory().getHeldItemSlot());
				mostra(io().getInventory());
			}
			case "quit" -> {
				io().esce();
				System.out.println("* " + g.getName() + " left");
				g = null;
			}
			default -> System.out.println("? unknown line");
		}
	}

	private Giocatore io() {
		if (g == null) throw new IllegalStateException("no player: use 'player NAME' first");
		return g;
	}

	private static int n(String s) { return Integer.parseInt(s); }

	private Block blocco(String[] a, int i) { return banco.blocco(n(a[i]), n(a[i + 1]), n(a[i + 2])); }

	private static Material materiale(String s) {
		Material m = Material.matchMaterial(s);
		if (m == null) throw new IllegalArgumentException("unknown material " + s);
		return m;
	}

	/** Aggiunge a pile della dimensione massima; dice quel che non ci sta. */
	private static void avanzo(Inventory inv, ItemStack cosa) {
		int resto = cosa.getAmount(), max = cosa.getMaxStackSize();
		for (; resto > 0; resto -= Math.min(resto, max)) {
			ItemStack fuori = inv.addItem(cosa.asQuantity(Math.min(resto, max))).get(0);
			if (fuori != null) {
				System.out.println("* no room for " + (resto - Math.min(resto, max) + fuori.getAmount()));
				return;
			}
		}
	}

	private static void mostra(Inventory inv) {
		boolean vuoto = true;
		for (int i = 0; i < inv.getSize(); i++) {
			ItemStack s = inv.getItem(i);
			if (s == null) continue;
			vuoto = false;
			System.out.println("  " + i + ": " + s.getType() + " x " + s.getAmount()
					+ (s.hasItemMeta() && s.getItemMeta().hasDisplayName() ? " \"" + Banco.testo(s.effectiveName()) + "\"" : ""));
		}
		if (vuoto) System.out.println("  (empty)");
	}
}
