package it.f66.magic;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.LongSupplier;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Lavori a fette: ogni giro ne esegue i passi entro un tetto di tempo, e quello che avanza riprende al
 * tick successivo.
 */
final class Coda {

    /** Un lavoro diviso in passi. */
    interface Lavoro {
        /** Il prossimo passo è pesante? Allora non parte se è già passato il fresco. */
        boolean prossimoPesante();

        /** Si prepara prima di una serie di passi. */
        default void apri() {}

        /** Fa un passo; {@code true} quando il lavoro è finito. */
        boolean passo();

        /** Chiude dopo una serie di passi. */
        default void chiudi() {}

        /** Il lavoro ha già scritto qualcosa? Allora non si può fermare a metà, va finito. */
        default boolean haScritto() { return true; }
    }

    private static final class Voce {
        final Lavoro lavoro;

        /** Il tick in cui ha corso l'ultima volta: non corre due volte nello stesso tick. */
        long tick;

        Voce(Lavoro lavoro, long tick) {
            this.lavoro = lavoro;
            this.tick = tick;
        }
    }

    private final Logger log;

    /** L'orologio con cui misuro il tempo speso. */
    private final LongSupplier orologio;

    /** Il tempo massimo per giro. */
    private final long tetto;

    /** Oltre questo tempo un passo pesante aspetta il giro successivo. */
    private final long fresco;

    private final LongSupplier tickAttuale;

    /** I lavori in attesa, nell'ordine in cui sono entrati. */
    private final Map<Object, Voce> lavori = new LinkedHashMap<>();

    Coda(Logger log, LongSupplier orologio, LongSupplier tickAttuale, long tetto, long fresco) {
        this.log = log;
        this.orologio = orologio;
        this.tickAttuale = tickAttuale;
        this.tetto = tetto;
        this.fresco = fresco;
    }

    /**
     * Avvia il lavoro per la chiave, finendo prima quello vecchio: il primo passo parte subito, e se il lavoro
     * finisce non entra mai in coda.
     */
    void avvia(Object chiave, Lavoro lavoro) {
        // Finishing the previous job first ensures that two jobs never share a key.
        svuota(chiave);
        // The current tick is recorded so that giro() does not run the job again in the same tick.
        long tick = tickAttuale.getAsLong();
        // primo is true, so at least one step always runs here.
        if (!esegui(lavoro, orologio.getAsLong(), true)) lavori.put(chiave, new Voce(lavoro, tick));
    }

    /** Toglie il lavoro dalla coda e lo porta a termine subito. */
    void svuota(Object chiave) {
        Voce voce = lavori.remove(chiave);
        if (voce == null) return;
        voce.lavoro.apri();
        try {
            // All remaining steps run now, with no time limit.
            while (!voce.lavoro.passo()) {}
        } finally {
            voce.lavoro.chiudi();
        }
    }

    /** Porta a termine tutti i lavori; un errore in uno non ferma gli altri. */
    void svuotaTutti() {
        // The keys are copied because svuota removes entries from the map.
        for (Object chiave : new ArrayList<>(lavori.keySet())) {
            try {
                svuota(chiave);
            } catch (RuntimeException errore) {
                log.log(Level.WARNING, Lang.di("magazzino: lavoro interrotto da un errore",
                        "storage: job stopped by an error"), errore);
            }
        }
    }

    /**
     * Ferma il lavoro: se ha già scritto lo porta a termine, altrimenti lo scarta.
     *
     * @return {@code true} se il lavoro è stato scartato
     */
    boolean ferma(Object chiave) {
        Voce voce = lavori.get(chiave);
        if (voce == null) return false;
        // A job that has already written is finished rather than left half done. Otherwise it is
        // discarded.
        if (voce.lavoro.haScritto()) {
            svuota(chiave);
            return false;
        }
        lavori.remove(chiave);
        return true;
    }

    /** Scarta il lavoro senza finirlo. */
    boolean annulla(Object chiave) {
        return lavori.remove(chiave) != null;
    }

    boolean attivo(Object chiave) {
        return lavori.containsKey(chiave);
    }

    int inAttesa() {
        return lavori.size();
    }

    /**
     * Un giro: fa correre i lavori in ordine finché c'è tempo. Il primo lavoro fa sempre almeno un passo.
     */
    void giro() {
        if (lavori.isEmpty()) return;
        long giro = tickAttuale.getAsLong();
        long partenza = orologio.getAsLong();
        boolean primo = true;
        // The keys are copied because the loop removes and re-adds entries.
        for (Object chiave : new ArrayList<>(lavori.keySet())) {
            Voce voce = lavori.get(chiave);
            // This skips jobs started or requeued in this tick, including those just moved to the
            // back.
            if (voce == null || voce.tick == giro) continue;
            // The first job runs regardless. Every later one needs budget left from the shared
            // start time.
            if (!primo && orologio.getAsLong() - partenza >= tetto) break;
            boolean finito;
            try {
                finito = esegui(voce.lavoro, partenza, primo);
            } catch (RuntimeException errore) {
                // Il lavoro guasto si scarta, gli altri continuano.
                log.log(Level.WARNING, Lang.di("magazzino: lavoro interrotto da un errore",
                        "storage: job stopped by an error"), errore);
                finito = true;
            }
            primo = false;
            // Removing before putting back moves the job to the end. A put on an existing key
            // would keep its place.
            lavori.remove(chiave);
            // Chi non ha finito torna in fondo alla coda.
            if (!finito) {
                voce.tick = giro;
                lavori.put(chiave, voce);
            }
        }
    }

    /**
     * Fa passi finché il lavoro finisce o il tempo da {@code partenza} supera il tetto (o il fresco, se il
     * prossimo passo è pesante). Con {@code primo} il primo passo parte comunque.
     *
     * @return {@code true} se il lavoro è finito
     */
    private boolean esegui(Lavoro lavoro, long partenza, boolean primo) {
        lavoro.apri();
        try {
            do {
                if (!primo) {
                    long trascorso = orologio.getAsLong() - partenza;
                    // && binds tighter than ||. For example, with tetto at 5 ms and fresco at 3
                    // ms, at 4 ms a heavy step waits but a light step still runs.
                    if (trascorso >= tetto || lavoro.prossimoPesante() && trascorso >= fresco) return false;
                }
                primo = false;
            } while (!lavoro.passo());
            return true;
        } finally {
            lavoro.chiudi();
        }
    }
}
