package it.f66.magic;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.junit.jupiter.api.Test;

/** Il cronometro: le righe del CSV e l'avviso al minuto. */
class TempiTest {

    private static final long MS = 1_000_000L;

    /** Una riga per voce con chiamate nel periodo, poi _tick; dopo una riga i periodi ripartono. */
    @Test
    void righeCsvDelPeriodo() {
        Tempi t = new Tempi(Logger.getLogger("TempiTest"), "/riordina tempi", () -> 0, () -> 0);
        t.imposta(true, 20);
        t.allineaTick(1);
        t.registra("a", 2 * MS, true);
        t.registra("a", 4 * MS, true);
        t.registra("b", MS, false); // nested: not in the tick sum
        t.allineaTick(2);
        assertEquals("100;a;2;6.000;4.000\n100;b;1;1.000;1.000\n100;_tick;1;6.000;6.000;1;1;0\n",
                t.righeCsv(100));
        t.registra("b", 3 * MS, true);
        t.allineaTick(3);
        assertEquals("200;b;1;3.000;3.000\n200;_tick;1;3.000;3.000;1;0;0\n", t.righeCsv(200));
        assertEquals("300;_tick;0;0.000;0.000;0;0;0\n", t.righeCsv(300));
    }

    /** Chiamate lente: un avviso per voce al minuto, niente sotto la soglia. */
    @Test
    void avvisoAlPiuUnoAlMinuto() {
        AtomicLong ora = new AtomicLong(1_000);
        List<String> avvisi = new ArrayList<>();
        Logger log = Logger.getAnonymousLogger();
        log.setUseParentHandlers(false);
        log.addHandler(new Handler() {
            @Override public void publish(LogRecord r) { avvisi.add(r.getMessage()); }
            @Override public void flush() {}
            @Override public void close() {}
        });
        Tempi t = new Tempi(log, "/riordina tempi", () -> 0, ora::get);
        t.imposta(true, 5);
        t.registra("x", 4 * MS, true);
        assertEquals(0, avvisi.size());
        t.registra("x", 10 * MS, true);
        assertEquals(1, avvisi.size());
        assertTrue(avvisi.get(0).startsWith("x: 10") && avvisi.get(0).endsWith("(/riordina tempi)"), avvisi.get(0));
        ora.set(60_999);
        t.registra("x", 10 * MS, true);
        t.registra("y", 10 * MS, true); // another voce warns on its own
        assertEquals(2, avvisi.size());
        ora.set(61_000);
        t.registra("x", 10 * MS, true);
        assertEquals(3, avvisi.size());
    }
}
