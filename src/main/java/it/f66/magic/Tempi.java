package it.f66.magic;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.LongSupplier;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitTask;

// Il cronometro: con l'interruttore acceso si misura quanto costa ogni voce (coppia inizio/fine o
// `misura`). A intervallo le righe del periodo vanno, scritte in asincrono, in tempi.csv: epoca,
// voce, chiamate, totale, peggiore, in millisecondi. Una chiamata sopra la soglia (20 ms di
// default) dà un avviso al log, al massimo uno per voce al minuto. Nella somma del tick contano
// solo le misure radice, non quelle annidate.
final class Tempi {

    private final Logger log;
    private final String comando;
    private final LongSupplier tickAttuale;
    private final LongSupplier orologioMs;
    private boolean acceso;
    /**
     * This is 20 ms in nanoseconds, until imposta replaces it.
     */
    private long sogliaNanos = 20_000_000L;

    private BukkitTask compitoCsv;
    /**
     * This is static and shared by every instance, so a write failure is logged once per class
     * load.
     */
    private static boolean avvisatoCsv;
    static final String INTESTAZIONE_CSV = "ms_epoch;voce;chiamate;totale_ms;peggiore_ms\n";

    static final class Voce {
        long chiamate, totale, peggiore;      // cumulati fino ad `azzera`
        // il periodo dall'ultimo tiro del CSV
        long periodoChiamate, periodoTotale, periodoPeggiore;
        /**
         * Half of Long.MIN_VALUE keeps ora - ultimoAvviso from overflowing, so the first slow call
         * always warns.
         */
        long ultimoAvviso = Long.MIN_VALUE / 2;
    }

    final Map<String, Voce> voci = new LinkedHashMap<>();
    /**
     * This sentinel means no tick has been seen yet, and chiudiTick skips it.
     */
    private long tick = Long.MIN_VALUE;
    private int profondita;
    private long sommaTick;             // tempi radice del tick in corso, cumulati
    long tickContati, somma, tickPeggiore;
    long sopra1, sopra5, sopra20;       // tick sopra 1/5/20 ms, azzerati da `azzera`, non dal CSV
    private long periodoTickContati, periodoSomma, periodoTickPeggiore;
    private long periodoSopra1, periodoSopra5, periodoSopra20;

    Tempi(Logger log, String comando, LongSupplier tickAttuale,
          LongSupplier orologioMs) {
        this.log = log;
        this.comando = comando;
        this.tickAttuale = tickAttuale;
        this.orologioMs = orologioMs;
    }

    static Tempi di(Plugin plugin, String comando) {
        return new Tempi(plugin.getLogger(), comando, () -> Bukkit.getCurrentTick(),
            System::currentTimeMillis);
    }

    void imposta(boolean attivo, double sogliaMs) {
        acceso = attivo;
        // The floor is 1 ms: 0.5 becomes 1_000_000 ns and 2.5 becomes 2_500_000 ns.
        sogliaNanos = (long) (Math.max(1.0, sogliaMs) * 1_000_000d);
    }

    boolean acceso() {
        return acceso;
    }

    long sogliaMs() {
        // Integer division means a 2.5 ms threshold reads back as 2.
        return sogliaNanos / 1_000_000L;
    }

    int profondita() {
        return profondita;
    }

    // Restituisce 0 col cronometro spento: la fine lo riconosce e non registra.
    long inizio() {
        if (!acceso) {
            return 0L;
        }
        // The tick is aligned before the increment, so a new tick resets depth to zero first.
        allineaTick(tickAttuale.getAsLong());
        profondita++;
        return System.nanoTime();
    }

    void fine(String nome, long inizio) {
        // Zero is the marker that inizio returns when the stopwatch was off.
        if (inizio == 0L) {
            return;
        }
        long durata = System.nanoTime() - inizio;
        // Depth is kept from going negative when a tick change reset it while a measure was open,
        // and that measure then counts as a root.
        if (profondita > 0) {
            profondita--;
        }
        // Depth back at 0 means this was the outermost measure. Only those feed the tick sum, so
        // nested time is not counted twice.
        registra(nome, durata, profondita == 0);
    }

    // Avvolge un compito con inizio/fine; la fine arriva anche se il compito lancia.
    Runnable misura(String nome, Runnable compito) {
        return () -> {
            long inizio = inizio();
            try {
                compito.run();
            } finally {
                fine(nome, inizio);
            }
        };
    }

    // Al cambio di tick si chiude quello precedente e si riparte da profondità zero.
    void allineaTick(long tick) {
        if (tick == this.tick) {
            return;
        }
        // The old tick is closed while this.tick still holds it.
        chiudiTick();
        this.tick = tick;
        profondita = 0;
    }

    void registra(String nome, long durata, boolean radice) {
        if (radice) {
            sommaTick += durata;
            somma += durata;
            periodoSomma += durata;
        }
        Voce v = voci.computeIfAbsent(nome, n -> new Voce());
        v.chiamate++;
        v.totale += durata;
        if (durata > v.peggiore) {
            v.peggiore = durata;
        }
        v.periodoChiamate++;
        v.periodoTotale += durata;
        if (durata > v.periodoPeggiore) {
            v.periodoPeggiore = durata;
        }
        if (durata >= sogliaNanos) {
            long ora = orologioMs.getAsLong();
            // There is at most one warning per voce every 60 000 ms of orologioMs.
            if (ora - v.ultimoAvviso >= 60_000) {
                v.ultimoAvviso = ora;
                log.warning(String.format(Lang.locale(),
                    Lang.di("%s: %.1f ms in un colpo solo (%s)",
                        "%s: %.1f ms in a single go (%s)"),
                    nome, durata / 1e6, comando));
            }
        }
    }

    private void chiudiTick() {
        long durata = sommaTick;
        sommaTick = 0L;
        // The first alignment and ticks without root measures leave no trace.
        if (tick == Long.MIN_VALUE || durata == 0L) {
            return;
        }
        tickContati++;
        periodoTickContati++;
        if (durata > tickPeggiore) {
            tickPeggiore = durata;
        }
        if (durata > periodoTickPeggiore) {
            periodoTickPeggiore = durata;
        }
        // These are fixed 1/5/20 ms bands, independent of the warning threshold.
        if (durata >= 1_000_000L) {
            sopra1++;
            periodoSopra1++;
        }
        if (durata >= 5_000_000L) {
            sopra5++;
            periodoSopra5++;
        }
        if (durata >= 20_000_000L) {
            sopra20++;
            periodoSopra20++;
        }
    }

    // Le righe del CSV di un tiro (separatore ;): una riga per voce col periodo (voci senza
    // chiamate saltate), la riga _tick in coda, e i periodi tornano a zero.
    String righeCsv(long epoca) {
        StringBuilder sb = new StringBuilder();
        // Because voci is a LinkedHashMap, rows follow the order in which voci were first
        // registered.
        for (var e : voci.entrySet()) {
            Voce v = e.getValue();
            if (v.periodoChiamate == 0L) {
                continue;
            }
            sb.append(epoca).append(';').append(e.getKey()).append(';').append(v.periodoChiamate)
                .append(';').append(ms(v.periodoTotale)).append(';')
                .append(ms(v.periodoPeggiore)).append('\n');
            v.periodoChiamate = 0L;
            v.periodoTotale = 0L;
            v.periodoPeggiore = 0L;
        }
        // This row has three columns more than the header: ticks over 1, 5 and 20 ms in the
        // period.
        sb.append(epoca).append(";_tick;").append(periodoTickContati).append(';')
            .append(ms(periodoSomma)).append(';').append(ms(periodoTickPeggiore)).append(';')
            .append(periodoSopra1).append(';').append(periodoSopra5).append(';')
            .append(periodoSopra20).append('\n');
        periodoTickContati = 0L;
        periodoSomma = 0L;
        periodoTickPeggiore = 0L;
        periodoSopra1 = 0L;
        periodoSopra5 = 0L;
        periodoSopra20 = 0L;
        return sb.toString();
    }

    // Accende, rifà o spegne (0) il tiro del CSV: le righe si raccolgono sul thread principale
    // e si scrivono in asincrono.
    void csv(Plugin plugin, int secondi) {
        if (compitoCsv != null) {
            compitoCsv.cancel();
            compitoCsv = null;
        }
        if (secondi <= 0) {
            return;
        }
        Path file = plugin.getDataFolder().toPath().resolve("tempi.csv");
        // At 20 ticks per second, 30 seconds give a 600-tick period.
        long tick = secondi * 20L;
        compitoCsv = Bukkit.getScheduler().runTaskTimer(plugin, () -> {
            // While the stopwatch is off, no row is written and the period counters are left as
            // they are.
            if (!acceso) {
                return;
            }
            // Rows are built and counters reset on the main thread, and only the finished string
            // goes to the async task.
            String righe = righeCsv(System.currentTimeMillis());
            Bukkit.getScheduler().runTaskAsynchronously(plugin,
                () -> scrivi(log, file, righe));
        }, tick, tick);
    }

    /**
     * Static and synchronized, so overlapping writes from any instance do not interleave and the
     * header is written only once.
     */
    private static synchronized void scrivi(Logger log, Path file, String righe) {
        try {
            Files.createDirectories(file.getParent());
            boolean nuovo = !Files.exists(file);
            Files.writeString(file, (nuovo ? INTESTAZIONE_CSV : "") + righe,
                StandardCharsets.UTF_8,
                StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        } catch (IOException e) {
            if (!avvisatoCsv) {
                avvisatoCsv = true;
                log.warning(Lang.di("tempi.csv non scritto: ", "tempi.csv not written: ") + e);
            }
        }
    }

    // Il resoconto: una riga generale sui tick e una per voce, per totale decrescente.
    String riassunto() {
        return String.format(Lang.locale(),
            Lang.di("Tick con misure: %d, media %.2f ms, peggiore %.1f ms, sopra 1/5/20 ms: %d/%d/%d",
                "Measured ticks: %d, average %.2f ms, worst %.1f ms, over 1/5/20 ms: %d/%d/%d"),
            tickContati,
            tickContati == 0 ? 0.0 : (somma / 1e6) / tickContati,
            tickPeggiore / 1e6, sopra1, sopra5, sopra20);
    }

    List<String> resoconto() {
        List<String> righe = new ArrayList<>();
        righe.add(riassunto());
        List<Map.Entry<String, Voce>> per = new ArrayList<>(voci.entrySet());
        per.sort((a, b) -> Long.compare(b.getValue().totale, a.getValue().totale));
        for (var e : per) {
            Voce v = e.getValue();
            righe.add(String.format(Lang.locale(),
                Lang.di("%s: %d volte, media %.3f ms, peggiore %.1f ms, totale %.0f ms",
                    "%s: %d times, average %.3f ms, worst %.1f ms, total %.0f ms"),
                e.getKey(), v.chiamate, (v.totale / 1e6) / Math.max(1, v.chiamate),
                v.peggiore / 1e6, v.totale / 1e6));
        }
        return righe;
    }

    void azzera() {
        // The current tick and depth are left untouched, so a measure that is still open closes
        // normally.
        voci.clear();
        tickContati = 0L;
        somma = 0L;
        tickPeggiore = 0L;
        sopra1 = 0L;
        sopra5 = 0L;
        sopra20 = 0L;
        periodoTickContati = 0L;
        periodoSomma = 0L;
        periodoTickPeggiore = 0L;
        periodoSopra1 = 0L;
        periodoSopra5 = 0L;
        periodoSopra20 = 0L;
        sommaTick = 0L;
    }

    // Nanosecondi in millisecondi, con tre decimali.
    private static String ms(long nanos) {
        // Locale.ROOT keeps a dot as the decimal separator whatever the server locale.
        return String.format(Locale.ROOT, "%.3f", nanos / 1e6);
    }
}
