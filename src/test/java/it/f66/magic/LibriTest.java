package it.f66.magic;

import static org.junit.jupiter.api.Assertions.*;

import finto.Banco;
import finto.Giocatore;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.TextComponent;
import net.kyori.adventure.text.format.TextDecoration;
import org.bukkit.Material;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** I libri: quante righe occupa un testo e il passaggio a pagina nuova. */
class LibriTest {

    @TempDir Path cartella;

    private static int righe(String testo) {
        return Libri.righe(Component.text(testo));
    }

    /** Le righe occupate da ogni riga della pagina (separate dagli a capo; una vuota ne occupa una). */
    private static List<Integer> righePerRiga(Component pagina) {
        List<Integer> out = new ArrayList<>();
        TextComponent.Builder riga = Component.text();
        for (Component pezzo : pagina.children()) {
            if (!pezzo.equals(Component.newline())) {
                riga.append(pezzo);
                continue;
            }
            out.add(Libri.righe(riga.build()));
            riga = Component.text();
        }
        out.add(Libri.righe(riga.build()));
        return out;
    }

    /** A capo a 114 punti (parola intera alla riga dopo), grassetto più largo, a capo espliciti. */
    @Test
    void righe() {
        assertEquals(1, righe(""));
        assertEquals(1, righe("a".repeat(19)));
        assertEquals(2, righe("a".repeat(20)));
        // la parola che sfora passa intera: tre righe, non due
        assertEquals(3, righe(("a".repeat(10) + " ").repeat(3).trim()));
        assertEquals(3, righe("a\nb\nc"));
        Component grassetto = Component.text("a".repeat(17), null, TextDecoration.BOLD);
        assertEquals(2, Libri.righe(grassetto));
        // il grassetto si eredita, ma un figlio può spegnerlo
        assertEquals(2, Libri.righe(Component.text("", null, TextDecoration.BOLD).append(Component.text("a".repeat(17)))));
        assertEquals(1, Libri.righe(Component.text("", null, TextDecoration.BOLD)
                .append(Component.text("a".repeat(17)).decoration(TextDecoration.BOLD, false))));
    }

    /** Un piano con tanti errori lunghi: ogni pagina sta in 13 righe e la riga che sfora va alla pagina dopo. */
    @Test
    void pagineDelPiano() {
        Banco b = Banco.avvia(cartella);
        try {
            Giocatore ann = b.entra("Ann");
            Magazzino.Scansione s = new Magazzino.Scansione(ann, false, false,
                    b.piazza(Material.CHEST, 0, 64, 0), 6, ann);
            for (int i = 0; i < 12; i++) s.errori.add("errore numero " + i + " abbastanza lungo da prendere due righe");
            List<List<Integer>> pagine = Libri.piano(ann, s, 30).pages().stream().map(LibriTest::righePerRiga).toList();
            assertTrue(pagine.size() > 1);
            for (int p = 0; p < pagine.size(); p++) {
                int usate = pagine.get(p).stream().mapToInt(Integer::intValue).sum();
                assertTrue(usate <= 13, "pagina " + p + ": " + usate);
                if (p + 1 < pagine.size()) assertTrue(usate + pagine.get(p + 1).get(0) > 13, "pagina " + p);
            }
        } finally {
            b.spegni();
        }
    }
}
