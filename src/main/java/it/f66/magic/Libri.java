package it.f66.magic;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.kyori.adventure.inventory.Book;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.TextComponent;
import net.kyori.adventure.text.event.ClickEvent;
import net.kyori.adventure.text.event.HoverEvent;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.format.TextDecoration;

import org.bukkit.Material;
import org.bukkit.command.CommandSender;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.BookMeta;

/** I libri scritti: l'aiuto di /riordina, il piano e il resoconto. */
final class Libri {

    // --- dimensione delle pagine dei libri ---
    // Siamo noi a contare dove il libro va a capo, misurando i caratteri.
    private static final int RIGA = 114; // punti al massimo per riga
    /**
     * Printed on the storage page of the help book.
     */
    static int raggio = 6;
    static int massimo = 15;
    static int secondi = 30;
    private static final int RIGHE = 13; // righe al massimo per pagina

    private Libri() {
    }

    /** Un pezzo di testo con i codici colore &. */
    static Component t(String s) {
        return Lang.colori(s);
    }

    private static String l(CommandSender sender, String chiave, Object... parametri) {
        // Every key used here gets the "book." prefix.
        return Lang.t(sender, "book." + chiave, parametri);
    }

    /** Sostituisce i colori chiari, poco leggibili sulla carta, con uno più scuro. */
    static String inChiaro(String codice) {
        // Locale.ROOT keeps lowercasing the same on every server locale. Only these exact
        // two-character codes are mapped, in either case. Anything else comes back unchanged, so
        // "&F" gives "&8" but "&fx" stays as it is.
        return switch (codice.toLowerCase(Locale.ROOT)) {
            case "&f" -> "&8";
            case "&e" -> "&6";
            case "&b" -> "&3";
            case "&a" -> "&2";
            case "&7" -> "&8";
            case "&d" -> "&5";
            default -> codice;
        };
    }

    /** Un bottone in grassetto: cliccandolo esegue il comando, passandoci sopra mostra il suggerimento. */
    private static Component bottone(String parole, String comando, String suggerimento, NamedTextColor colore) {
        // The BOLD set here is read by righe(), so buttons are measured wider than plain text.
        return Component.text("[" + parole + "]", colore, TextDecoration.BOLD)
                .clickEvent(ClickEvent.runCommand(comando))
                .hoverEvent(HoverEvent.showText(Component.text(suggerimento)));
    }

    /** Costruisce le pagine riga dopo riga, andando a pagina nuova quando la corrente è piena. */
    private static final class Pagine {

        final List<Component> pagine = new ArrayList<>();
        TextComponent.Builder pagina = Component.text();
        int righe;

        /** Aggiunge una riga; va a pagina nuova se nella corrente non ci sta più. */
        void riga(Component contenuto) {
            int occupa = righe(contenuto);
            // The check on righe > 0 keeps an over-tall line on the current empty page instead of
            // opening pages forever. Such a line runs past RIGHE. Example: 12 rows used plus a
            // 2-row line makes 14 > 13, so it goes to a new page.
            if (righe > 0 && righe + occupa > RIGHE) {
                nuova();
            }
            // Newlines go only between lines, never before the first one on a page.
            if (righe > 0) {
                pagina.append(Component.newline());
            }
            pagina.append(contenuto);
            righe += occupa;
        }

        void riga(String riga) {
            riga(t(riga));
        }

        /** Chiude la pagina corrente: la prossima riga andrà sulla prossima. */
        void nuova() {
            // An empty page is never stored, so back-to-back nuova() calls, or sections that add
            // nothing, leave no blank pages.
            if (righe > 0) {
                pagine.add(pagina.build());
            }
            pagina = Component.text();
            righe = 0;
        }

        /** Le pagine finite; almeno una, anche vuota. */
        List<Component> fine() {
            nuova();
            // With no lines at all the book still gets one empty page.
            if (pagine.isEmpty()) {
                pagine.add(Component.empty());
            }
            return pagine;
        }
    }

    /**
     * Quante righe della pagina occupa un componente, mandando a capo le parole come fa il libro.
     * Il grassetto conta nella larghezza dei caratteri.
     */
    static int righe(Component componente) {
        StringBuilder testo = new StringBuilder();
        List<Boolean> grassetti = new ArrayList<>();
        appiattisci(componente, false, testo, grassetti);

        // An empty component still counts one row, which is why p.riga("") works as a blank line.
        int righe = 1;
        int posto = 0;
        int dopoSpazio = 0; // larghezza della parola in corso dopo l'ultimo spazio
        boolean aCapo = false;
        for (int i = 0; i < testo.length(); i++) {
            char carattere = testo.charAt(i);
            if (carattere == '\n') {
                righe++;
                posto = 0;
                aCapo = false;
                continue;
            }
            // grassetti has one entry per character of testo, so index i matches. Only
            // TextComponent content is measured; other kinds of component add no width.
            int ingombro = Regole.larghezza(String.valueOf(carattere), grassetti.get(i));
            // Overflow splits three ways: a space that doesn't fit is dropped and the new line
            // starts empty; after a space on this line, the unfinished word moves down whole with
            // this character; with no space, the word breaks right here. Example: posto 110, a
            // 20-point word in progress, a 6-point letter: 116 > 114, so the new line starts at
            // 26.
            if (posto + ingombro > RIGA) {
                // la parola dopo l'ultimo spazio passa intera alla riga nuova
                righe++;
                posto = carattere == ' ' ? 0 : (aCapo ? dopoSpazio + ingombro : ingombro);
                aCapo = false;
                // After a wrap aCapo is false, so if the same word overflows again it breaks
                // mid-word instead of moving down.
                dopoSpazio = 0;
            } else {
                posto += ingombro;
                if (carattere == ' ') {
                    aCapo = true;
                    dopoSpazio = 0;
                } else {
                    dopoSpazio += ingombro;
                }
            }
        }
        return righe;
    }

    /** Distende il componente in testo, segnando per ogni carattere se è in grassetto. */
    private static void appiattisci(Component componente, boolean grassetto, StringBuilder testo, List<Boolean> grassetti) {
        TextDecoration.State eredita = componente.decoration(TextDecoration.BOLD);
        // NOT_SET inherits the parent's bold; an explicit FALSE turns it off for this subtree even
        // under a bold parent.
        boolean ora = eredita == TextDecoration.State.NOT_SET ? grassetto : eredita == TextDecoration.State.TRUE;
        if (componente instanceof TextComponent tc) {
            String contenuto = tc.content();
            testo.append(contenuto);
            for (int i = 0; i < contenuto.length(); i++) {
                grassetti.add(ora);
            }
        }
        for (Component figlio : componente.children()) {
            appiattisci(figlio, ora, testo, grassetti);
        }
    }

    // =============================================================== /riordina ===============================================================

    private static List<Component> pagineAiuto(CommandSender sender, Boolean attivo) {
        Pagine p = new Pagine();

        p.riga("&5&lMagic");
        p.riga(l(sender, "help-subtitle"));
        p.riga("");
        p.riga(l(sender, "help-intro"));
        p.riga("");
        // Null, from the welcome item, leaves out the on/off status line.
        if (attivo != null) {
            p.riga(l(sender, attivo ? "help-now-on" : "help-now-off"));
        }
        p.riga(Component.text()
                .append(bottone(l(sender, "help-on"), "/riordina on", l(sender, "help-on-hover"), NamedTextColor.DARK_GREEN))
                .append(Component.text(" "))
                .append(bottone(l(sender, "help-off"), "/riordina off", l(sender, "help-off-hover"), NamedTextColor.DARK_RED))
                .build());

        p.nuova();
        p.riga(l(sender, "help-commands"));
        p.riga("");
        p.riga(bottone(l(sender, "help-force"), "/riordina force", l(sender, "help-force-hover"), NamedTextColor.DARK_PURPLE));
        p.riga(l(sender, "help-force-text"));
        p.riga("");
        p.riga(bottone(l(sender, "help-inventory"), "/riordina inventory", l(sender, "help-inventory-hover"), NamedTextColor.DARK_PURPLE));
        p.riga(l(sender, "help-inventory-text"));

        p.nuova();
        p.riga(l(sender, "help-storage"));
        p.riga("");
        p.riga(l(sender, "help-storage-command"));
        p.riga(l(sender, "help-storage-text", "radius", raggio, "max", massimo));
        p.riga(l(sender, "help-storage-confirm", "seconds", secondi));

        p.nuova();
        p.riga(l(sender, "help-which"));
        p.riga("");
        p.riga(l(sender, "help-which-text"));
        p.riga("");
        p.riga(l(sender, "help-which-others"));

        return p.fine();
    }

    /** Il libro d'aiuto di /riordina, con lo stato attuale. */
    static Book aiuto(CommandSender sender, boolean attivo) {
        return Book.book(Component.text("Magic"), Component.text("Magic"), pagineAiuto(sender, attivo));
    }

    /** Il libro d'aiuto come oggetto, senza lo stato attuale. */
    static ItemStack libroBenvenuto(CommandSender sender) {
        ItemStack libro = new ItemStack(Material.WRITTEN_BOOK);
        BookMeta meta = (BookMeta) libro.getItemMeta();
        meta.title(Component.text("Magic"));
        meta.author(Component.text("Magic"));
        // Without the current state, since the item may be read later.
        meta.addPages(pagineAiuto(sender, null).toArray(new Component[0]));
        libro.setItemMeta(meta);
        return libro;
    }

    // ================================================================= il piano =================================================================

    /**
     * Il piano del riordino: le casse trovate e i cartelli, oppure gli errori che lo impediscono.
     */
    static Book piano(CommandSender sender, Magazzino.Scansione scansione, int secondiPerConfermare) {
        Pagine p = new Pagine();

        p.riga(l(sender, "plan-title"));
        p.riga(l(sender, "plan-radius", "radius", scansione.raggio, "where", Magazzino.coord(scansione.guardata)));
        p.riga("");

        if (!scansione.errori.isEmpty()) {
            p.riga(l(sender, "plan-cannot"));
            for (String errore : scansione.errori) {
                p.riga(l(sender, "plan-error", "error", errore));
            }
            p.riga("");
            p.riga(l(sender, "plan-fix"));
        } else {
            p.riga(scansione.doppie > 0
                    ? l(sender, "plan-chests-double", "chests", scansione.casse.size(), "double", scansione.doppie)
                    : l(sender, "plan-chests", "chests", scansione.casse.size()));
            p.riga(scansione.creativa
                    ? l(sender, "plan-signs-creative", "signs", scansione.cartelliNuovi)
                    : l(sender, "plan-signs", "signs", scansione.cartelliNuovi, "have", scansione.cartelliDisponibili));
            if (scansione.keyDaAggiornare > 0) {
                p.riga(l(sender, "plan-key", "n", scansione.keyDaAggiornare));
            }
            if (!scansione.escluse.isEmpty()) {
                p.riga(l(sender, "plan-excluded-count", "n", scansione.escluse.size()));
            }
            p.riga("");
            p.riga(Component.text()
                    .append(bottone(l(sender, "plan-confirm"), "/riordina confirm", l(sender, "plan-confirm-hover"), NamedTextColor.DARK_GREEN))
                    .append(Component.text(" "))
                    .append(bottone(l(sender, "plan-cancel"), "/riordina cancel", l(sender, "plan-cancel-hover"), NamedTextColor.DARK_RED))
                    .build());
            p.riga(l(sender, "plan-expires", "seconds", secondiPerConfermare));
        }

        // le pagine seguenti: ogni cassa con la sua descrizione, poi le escluse
        p.nuova();
        // Chests are listed only when the scan has no errors. The excluded sections are listed
        // either way.
        if (scansione.errori.isEmpty()) {
            int numero = 1;
            for (Magazzino.Cassa cassa : scansione.casse) {
                // More than one block means a double chest. Numbering starts at 1.
                p.riga(l(sender, cassa.blocchi.size() > 1 ? "plan-chest-double" : "plan-chest",
                        "n", numero++, "where", Magazzino.coord(cassa.primo)));
                // An empty description means the chest is left free. The two spaces indent it
                // under its heading.
                p.riga(cassa.descrizione.isEmpty() ? l(sender, "plan-stays-free") : "  " + cassa.descrizione);
            }
        }
        if (!scansione.escluse.isEmpty()) {
            p.riga(l(sender, "plan-excluded"));
            for (String reparto : scansione.escluse) {
                p.riga("&8" + reparto);
            }
        }

        return Book.book(Component.text(l(sender, "plan-name")), Component.text("Magic"), p.fine());
    }

    // =============================================================== il resoconto ===============================================================

    /** Il resoconto del riordino: casse, oggetti, attaccati, e cosa c'è in ogni cassa. */
    static Book resoconto(CommandSender sender, Magazzino.Resoconto resoconto) {
        Pagine p = new Pagine();

        p.riga(l(sender, "report-title"));
        p.riga("");
        p.riga(l(sender, "report-chests", "n", resoconto.casse()));
        p.riga(l(sender, "report-items", "n", resoconto.oggetti()));
        p.riga(l(sender, "report-attached", "n", resoconto.attaccati()));
        if (resoconto.aggiornati() > 0) {
            p.riga(l(sender, "report-rewritten", "n", resoconto.aggiornati()));
        }

        p.nuova();
        // Each entry must have at least two elements: [0] is the bold black heading, [1] the
        // indented contents.
        for (String[] riga : resoconto.perCassa()) {
            p.riga("&0&l" + riga[0]);
            p.riga("  " + riga[1]);
        }

        return Book.book(Component.text(l(sender, "report-name")), Component.text("Magic"), p.fine());
    }
}
