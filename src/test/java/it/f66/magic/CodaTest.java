package it.f66.magic;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.junit.jupiter.api.Test;

/** Le regole della Coda, con un orologio e un contatore di tick finti. */
class CodaTest {

    /** Nanosecondi finti: ogni passo li fa avanzare del suo costo. */
    private long ora;
    private long tick;
    private final List<LogRecord> registro = new ArrayList<>();
    /** Tetto 10, fresco 5. */
    private final Coda coda = new Coda(registratore(), () -> ora, () -> tick, 10, 5);

    private Logger registratore() {
        Logger log = Logger.getAnonymousLogger();
        log.setUseParentHandlers(false);
        log.addHandler(new Handler() {
            @Override public void publish(LogRecord r) { registro.add(r); }
            @Override public void flush() {}
            @Override public void close() {}
        });
        return log;
    }

    /** Un lavoro di tanti passi, ognuno col suo costo; pesanti quelli indicati. */
    private class Passi implements Coda.Lavoro {
        final int totale;
        final long costo;
        final List<Integer> pesanti;
        boolean scritto;
        int fatti;

        Passi(int totale, long costo, Integer... pesanti) {
            this.totale = totale;
            this.costo = costo;
            this.pesanti = List.of(pesanti);
        }

        @Override public boolean prossimoPesante() { return pesanti.contains(fatti); }

        @Override public boolean haScritto() { return scritto; }

        @Override public boolean passo() {
            fatti++;
            ora += costo;
            return fatti >= totale;
        }
    }

    /** Il tetto vale per tutto il giro, dalla stessa partenza; il primo lavoro fa sempre un passo. */
    @Test
    void tettoDelGiro() {
        Passi a = new Passi(9, 10), b = new Passi(9, 4);
        coda.avvia("a", a);
        coda.avvia("b", b);
        assertEquals(1, a.fatti); // the first step runs even past the budget
        assertEquals(3, b.fatti); // 0, 4, 8: the fourth would start at 12
        tick = 1;
        coda.giro();
        assertEquals(2, a.fatti);
        assertEquals(3, b.fatti); // the budget was used by a
        tick = 2;
        coda.giro();
        // b now comes first; a waits, the budget from the shared start being used.
        assertEquals(6, b.fatti);
        assertEquals(2, a.fatti);
    }

    /** Un passo pesante aspetta oltre il fresco, uno leggero no; al giro dopo parte per primo. */
    @Test
    void passoPesanteAspetta() {
        Passi l = new Passi(5, 3, 3);
        coda.avvia("l", l);
        assertEquals(3, l.fatti); // steps at 0, 3 and 6 (light past fresco), heavy at 9 waits
        tick = 1;
        coda.giro();
        assertEquals(5, l.fatti);
        assertEquals(0, coda.inAttesa());
    }

    /** Un lavoro avviato o rimesso in coda in questo tick non corre di nuovo nello stesso tick. */
    @Test
    void unGiroPerTick() {
        tick = 5;
        Passi l = new Passi(9, 10);
        coda.avvia("l", l);
        coda.giro();
        assertEquals(1, l.fatti);
        tick = 6;
        coda.giro();
        coda.giro();
        assertEquals(2, l.fatti);
        tick = 7;
        coda.giro();
        assertEquals(3, l.fatti);
    }

    /** Fermare: chi ha scritto si finisce, chi no si scarta. */
    @Test
    void fermaFinisceOScarta() {
        Passi scritto = new Passi(9, 10), no = new Passi(9, 10);
        scritto.scritto = true;
        coda.avvia("s", scritto);
        coda.avvia("n", no);
        assertFalse(coda.ferma("s"));
        assertEquals(9, scritto.fatti);
        assertTrue(coda.ferma("n"));
        assertEquals(1, no.fatti);
        assertEquals(0, coda.inAttesa());
        assertFalse(coda.ferma("n"));
    }

    /** Un lavoro che lancia si scarta con un avviso nel log; gli altri vanno avanti. */
    @Test
    void lavoroGuastoScartato() {
        RuntimeException guasto = new IllegalStateException("guasto");
        Passi rotto = new Passi(9, 10) {
            @Override public boolean passo() {
                if (fatti > 0) throw guasto;
                return super.passo();
            }
        };
        Passi sano = new Passi(9, 10);
        coda.avvia("rotto", rotto);
        coda.avvia("sano", sano);
        tick = 1;
        coda.giro();
        assertFalse(coda.attivo("rotto"));
        assertEquals(2, sano.fatti);
        assertEquals(1, registro.size());
        assertEquals(Level.WARNING, registro.get(0).getLevel());
        assertSame(guasto, registro.get(0).getThrown());
    }
}
