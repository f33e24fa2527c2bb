package it.f66.magic;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.function.Supplier;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.TextDecoration;

import org.bukkit.Bukkit;
import org.bukkit.Chunk;
import org.bukkit.GameMode;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.OfflinePlayer;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.Tag;
import org.bukkit.World;
import org.bukkit.block.Barrel;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.BlockState;
import org.bukkit.block.Chest;
import org.bukkit.block.Container;
import org.bukkit.block.DoubleChest;
import org.bukkit.block.Sign;
import org.bukkit.block.data.BlockData;
import org.bukkit.block.data.Directional;
import org.bukkit.block.data.Rotatable;
import org.bukkit.block.sign.Side;
import org.bukkit.block.sign.SignSide;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.loot.Lootable;
import org.bukkit.persistence.PersistentDataType;

/**
 * Storage: da dove lo lanci, scansiona e riordina tutte le casse nel raggio.
 * Si divide in due parti: scansione (non tocca niente, legge tutto e prepara il piano)
 * e applicazione (scrive, solo se non è cambiato nulla).
 */
final class Magazzino implements Listener {

    /** Le sei direzioni in cui può stare un cartello attaccato a un blocco. */
    private static final BlockFace[] SEI = {BlockFace.UP, BlockFace.DOWN,
            BlockFace.NORTH, BlockFace.SOUTH, BlockFace.EAST, BlockFace.WEST};

    final NamespacedKey etichetta;

    /** Tempi del lavoro spezzato, passati alla Coda. */
    private static final long TETTO_NANOS = 3_000_000L;
    /**
     * 3 ms and 1 ms.
     */
    private static final long FRESCO_NANOS = 1_000_000L;

    private final Magic plugin;
    private final Coda coda;

    /**
     * Piano in attesa di conferma e la "firma" della situazione: se tra prima e dopo qualcosa cambia,
     * non si scrive niente.
     */
    private record Attesa(Block guardata, int raggio, String firma, long scade) {}

    private final Map<UUID, Attesa> inAttesa = new HashMap<>();

    /** Una cassa (singola o doppia) con quello che se ne sa e quello che ci si vuole mettere. */
    static final class Cassa {
        final List<Block> blocchi;
        final Block primo;
        Inventory inv;
        ItemStack[] foto;
        boolean struttura;
        boolean assedio;
        boolean grande;
        List<String> erroriCartelli = List.of();
        Accesso.Esito esito;
        double distanza;
        Block cartelloMagic;
        String etichetta;
        Block cartelloKey;
        boolean estraneo;
        Block posto;
        BlockFace faccia;
        boolean inPiedi;
        List<Regole.Parte> parti = List.of();
        ItemStack[] nuovo;
        List<Component> righe = List.of();
        Component rigaKey;
        String etichettaNuova = "";
        String descrizione = "";

        Cassa(List<Block> blocchi, Inventory inv) {
            this.blocchi = blocchi;
            this.primo = blocchi.get(0);
            this.inv = inv;
        }

        /** Vuota nel piano nuovo (o senza piano). */
        boolean vuota() {
            // A chest with no plan counts as empty, so it never gets a sign.
            if (nuovo == null) return true;
            for (ItemStack it : nuovo) {
                if (!Ordine.vuota(it)) return false;
            }
            return true;
        }
    }

    record Resoconto(boolean fatto, String errore, int casse, int oggetti, int attaccati, int aggiornati,
            List<String[]> perCassa) {}

    Magazzino(Magic plugin) {
        this.plugin = plugin;
        this.etichetta = new NamespacedKey(plugin, "etichetta");
        this.coda = new Coda(plugin.getLogger(), System::nanoTime, Bukkit::getCurrentTick,
                TETTO_NANOS, FRESCO_NANOS);
        // Un solo giro per tick; nessun giro su tick vuoti.
        Bukkit.getScheduler().runTaskTimer(plugin, () -> {
            // Ticks with nothing queued are skipped entirely and are not timed.
            if (coda.inAttesa() == 0) return;
            long t0 = plugin.tempi.inizio();
            try {
                coda.giro();
            } finally {
                plugin.tempi.fine("coda:magazzino", t0);
            }
        }, 1L, 1L);
    }

    /** Coordinate secche per i messaggi. */
    static String coord(Block b) {
        return b.getX() + " " + b.getY() + " " + b.getZ();
    }

    /** Coordinate del blocco in un solo numero: x e z 26 bit, y 12, senza collisioni. */
    private static long chiave(Block b) {
        // Packs x into bits 38 to 63, z into bits 12 to 37 and y into bits 0 to 11, 26 + 26 + 12 =
        // 64. Masking keeps negative coordinates in two's complement, so (-1, 64, 2) gives x =
        // 0x3FFFFFF in the top bits, z = 2 << 12 = 8192 and y = 64. Keys stay distinct only while
        // x and z lie within ±2^25 and y spans at most 4096 values.
        return ((b.getX() & 0x3FFFFFFL) << 38)
                | ((b.getZ() & 0x3FFFFFFL) << 12)
                | (b.getY() & 0xFFFL);
    }

    /** Casse e barili sì, il resto no. */
    static boolean magazzinabile(BlockState stato) {
        return stato instanceof Chest || stato instanceof Barrel;
    }

    // ====================================================================
    //  Entrate: il comando, la conferma, l'annullo.
    // ====================================================================

    /** Il comando: guardi una cassa e parte lo storage. */
    void comando(Player p, String argomento) {
        // Any earlier job of this player is stopped before a new one starts.
        coda.ferma(p.getUniqueId());
        if (plugin.accesso.dioVecchio()) {
            plugin.errore(p, "storage.dio-old");
            return;
        }
        // A negative result means the argument was not an acceptable radius.
        int raggio = Regole.raggio(argomento, plugin.raggioDiSerie, plugin.raggioMassimo);
        if (raggio < 0) {
            plugin.errore(p, "storage.bad-radius", "max", plugin.raggioMassimo,
                    "default", plugin.raggioDiSerie);
            return;
        }

        Block b = p.getTargetBlockExact(5);
        if (b == null || !magazzinabile(b.getState(false))) {
            plugin.errore(p, "storage.look");
            return;
        }
        coda.avvia(p.getUniqueId(), new Lavoro(p, b, raggio, null));
    }

    private void mostraPiano(Player p, Scansione s) {
        if (s.errori.isEmpty()) {
            // Only an error-free plan can be confirmed. A plan with errors also drops any earlier
            // pending plan.
            inAttesa.put(p.getUniqueId(), new Attesa(s.guardata, s.raggio, s.firma,
                    System.currentTimeMillis() + plugin.secondiConferma * 1000L));
        } else {
            inAttesa.remove(p.getUniqueId());
        }
        p.openBook(Libri.piano(p, s, plugin.secondiConferma));
    }

    /** Il piano tutto in un colpo, senza pause. */
    private void pianoSubito(Player p, Block guardata, int raggio) {
        boolean creativa = p.getGameMode() == GameMode.CREATIVE;
        Scansione s = scansiona(p, plugin.admin(p), creativa, guardata, raggio,
                p.getInventory().getContents(), p);
        mostraPiano(p, s);
    }

    /** Conferma il piano in attesa, se non è scaduto. */
    void conferma(Player p) {
        coda.svuota(p.getUniqueId());
        Attesa a = inAttesa.remove(p.getUniqueId());
        // The entry is removed even when expired, so a second confirmation fails too.
        if (a == null || System.currentTimeMillis() > a.scade()) {
            plugin.errore(p, "storage.nothing-to-confirm", "seconds", plugin.secondiConferma);
            return;
        }
        coda.avvia(p.getUniqueId(), new Lavoro(p, a.guardata(), a.raggio(), a));
    }

    /** La conferma tutta in un colpo: si rifà la scansione e si scrive solo se la firma è la stessa. */
    private void confermaSubito(Player p, Attesa a) {
        boolean creativa = p.getGameMode() == GameMode.CREATIVE;
        Scansione s = scansiona(p, plugin.admin(p), creativa, a.guardata(), a.raggio(),
                p.getInventory().getContents(), p);
        if (!s.errori.isEmpty()) {
            p.openBook(Libri.piano(p, s, plugin.secondiConferma));
            return;
        }
        if (!s.firma.equals(a.firma())) {
            plugin.errore(p, "storage.changed");
            return;
        }
        esegui(p, s, creativa);
    }

    private void esegui(Player p, Scansione s, boolean creativa) {
        // applica takes used signs out of this array. The inventory is set only after a successful
        // write, so a failed write leaves it untouched.
        ItemStack[] inv = p.getInventory().getContents();
        Resoconto r = applica(s, inv, creativa, p);
        if (!r.fatto()) {
            plugin.errore(p, r.errore());
            return;
        }
        p.getInventory().setContents(inv);
        p.openBook(Libri.resoconto(p, r));
    }

    /** Finisce in un colpo tutti i lavori in coda. */
    void finisciTutto() {
        coda.svuotaTutti();
    }

    /** /mg cancel: ferma il lavoro in corso, il piano in attesa, o entrambi. */
    void annulla(Player p) {
        boolean eraInCoda = coda.ferma(p.getUniqueId());
        boolean eraInAttesa = inAttesa.remove(p.getUniqueId()) != null;
        if (eraInAttesa || eraInCoda) {
            plugin.msg(p, "storage.cancelled");
        } else {
            plugin.msg(p, "storage.nothing-to-cancel");
        }
    }

    /** Chi esce perde il piano in attesa e il lavoro in corso. */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onEsci(PlayerQuitEvent e) {
        inAttesa.remove(e.getPlayer().getUniqueId());
        coda.ferma(e.getPlayer().getUniqueId());
    }

    /**
     * Lo storage di un giocatore spezzato in passi, uno per giro della Coda: raccolta, esame delle
     * casse, piano; con la conferma, verifica, scrittura e cartelli.
     */
    private final class Lavoro implements Coda.Lavoro {
        private final Player p;
        /** Il piano confermato; null quando si deve solo mostrare il piano. */
        private final Attesa attesa;
        private final Scansione s;

        private final Ordine ordine = plugin.ordine;

        private static final int RACCOLTA = 0, CASSE = 1, PIANO = 2, LIBRO = 3,
                VERIFICA = 4, SCRITTURA = 5, CARTELLI = 6, RESOCONTO = 7;
        private int fase = RACCOLTA;
        private Conclusione conclusione;
        private int indice;

        Lavoro(Player p, Block guardata, int raggio, Attesa attesa) {
            this.p = p;
            this.attesa = attesa;
            this.s = new Scansione(p, plugin.admin(p), p.getGameMode() == GameMode.CREATIVE,
                    guardata, raggio, p);
        }

        @Override
        public boolean prossimoPesante() {
            // The book, the writing and the report are heavy steps, as is the rules step of the
            // plan.
            return fase == LIBRO || fase == SCRITTURA || fase == RESOCONTO
                    || fase == PIANO && conclusione != null && conclusione.prossimoPesante();
        }

        @Override
        public boolean haScritto() {
            // True once the chests have been written.
            return fase > SCRITTURA;
        }

        @Override
        public void apri() {
            plugin.accesso.inizioPasso(p);
        }

        @Override
        public void chiudi() {
            plugin.accesso.finePasso();
        }

        @Override
        public boolean passo() {
            // A player who went offline ends the job with nothing more done.
            if (!p.isOnline()) return true;
            // Son cambiate le categorie a metà lavoro: fino alla scrittura si rifà tutto subito.
            if (plugin.ordine != ordine && fase <= SCRITTURA) return subito();
            switch (fase) {
                case RACCOLTA -> {
                    raccogli(s);
                    fase = s.finita ? PIANO : CASSE;
                }
                case CASSE -> {
                    // Returns false only when a chunk was unloaded. The one-go rescan then skips
                    // unloaded chunks instead of reading them.
                    if (!esamina(s, s.tutte.get(s.prossima), true)) return subito();
                    if (++s.prossima >= s.tutte.size()) fase = PIANO;
                }
                case PIANO -> {
                    if (conclusione == null) {
                        conclusione = new Conclusione(s, () -> p.getInventory().getContents());
                    }
                    if (!conclusione.passo()) return false;
                    // Goes on to write only when this is a confirmation and the plan rebuilt now
                    // is error-free with the same signature as the one shown. Otherwise the book
                    // phase reports why.
                    fase = attesa != null && s.errori.isEmpty() && s.firma.equals(attesa.firma())
                            ? VERIFICA : LIBRO;
                    indice = 0;
                }
                case LIBRO -> {
                    if (attesa == null) {
                        mostraPiano(p, s);
                        return true;
                    }
                    // Rechecks every chest with owner and signs, so the reported difference
                    // reflects the current world. Otherwise everything is redone in one go.
                    if (!intatta(s, p, false, true)) return subito();
                    if (!s.errori.isEmpty()) {
                        p.openBook(Libri.piano(p, s, plugin.secondiConferma));
                    } else {
                        plugin.errore(p, "storage.changed");
                    }
                    return true;
                }
                case VERIFICA -> {
                    // One chest per step, fully rechecked. The first change found sends the player
                    // through the one-go confirmation, which rescans and compares signatures
                    // again.
                    if (indice < s.casse.size() && ancoraUguale(s, s.casse.get(indice), true) == null) {
                        confermaSubito(p, attesa);
                        return true;
                    }
                    if (++indice >= s.casse.size()) fase = SCRITTURA;
                }
                case SCRITTURA -> {
                    // The last full check right before writing. It also refreshes each chest's
                    // inventory and requires that the player still holds enough signs.
                    if (!intatta(s, p, true, false)) {
                        confermaSubito(p, attesa);
                        return true;
                    }
                    if (!scriviCasse(s)) {
                        plugin.errore(p, "storage.failed");
                        return true;
                    }
                    fatto = new Fatto(s);
                    indice = 0;
                    fase = s.casse.isEmpty() ? RESOCONTO : CARTELLI;
                }
                case CARTELLI -> {
                    Cassa cs = s.casse.get(indice);
                    // The player's inventory is read only when a sign may be placed. Only the slot
                    // a sign was taken from is written back, so nothing else in the inventory is
                    // overwritten.
                    ItemStack[] inv = cs.posto != null && !cs.vuota()
                            ? p.getInventory().getContents() : new ItemStack[0];
                    int tolto = cartelliDi(cs, inv, s, p, fatto, true);
                    if (tolto >= 0) p.getInventory().setItem(tolto, inv[tolto]);
                    if (++indice >= s.casse.size()) fase = RESOCONTO;
                }
                default -> {
                    p.playSound(p.getLocation(), Sound.BLOCK_ENCHANTMENT_TABLE_USE, 1.0f, 1.2f);
                    p.openBook(Libri.resoconto(p, fatto.resoconto(s)));
                    return true;
                }
            }
            return false;
        }

        /** Rifà tutto in un colpo solo: il piano, o la conferma. */
        private boolean subito() {
            // Redoes the plan or confirmation in one go.
            if (attesa == null) pianoSubito(p, s.guardata, s.raggio);
            else confermaSubito(p, attesa);
            return true;
        }

        /** Il conto di quanto fatto, tra la scrittura e il resoconto. */
        private Fatto fatto;
    }

    /**
     * Rilegge tutte le casse: devono essere ancora come sono state viste.
     *
     * @param aggiorna controlla anche i cartelli in inventario e aggiorna gli inventari delle casse.
     * @param prudente ricontrolla anche permessi e cartelli di ogni cassa.
     */
    private boolean intatta(Scansione s, Player p, boolean aggiorna, boolean prudente) {
        // Creative mode decides whether signs are consumed, so switching mode invalidates the
        // plan.
        if ((p.getGameMode() == GameMode.CREATIVE) != s.creativa) return false;

        plugin.accesso.inizioPasso(s.chi);
        try {
            List<Inventory> nuovi = new ArrayList<>();
            for (Cassa c : s.casse) {
                Inventory ora = ancoraUguale(s, c, prudente);
                if (ora == null) return false;
                nuovi.add(ora);
            }
            if (!aggiorna) return true;
            if (!s.creativa && cartelli(p.getInventory().getContents()) < s.cartelliNuovi) return false;
            // Inventories are replaced only after every chest passed, so a failure leaves all
            // chests as they were.
            for (int k = 0; k < nuovi.size(); k++) s.casse.get(k).inv = nuovi.get(k);
            return true;
        } finally {
            plugin.accesso.finePasso();
        }
    }

    /**
     * La cassa c'è ancora e ha ancora quello che è stata vista avere (prudente: anche di chi è e
     * i suoi cartelli)?
     *
     * @return l'inventario attuale, o null se qualcosa è cambiato.
     */
    private Inventory ancoraUguale(Scansione s, Cassa c, boolean prudente) {
        // Chunk checks come before getState so a check never loads a chunk.
        for (Block b : c.blocchi)
            if (!b.getWorld().isChunkLoaded(b.getX() >> 4, b.getZ() >> 4)) return null;
        BlockState stato = c.primo.getState(false);
        if (!magazzinabile(stato)) return null;
        Cassa oggi = cassa(stato);
        // The same blocks must form the chest, so a single chest that became double, or the
        // reverse, counts as changed.
        if (oggi == null || !oggi.blocchi.equals(c.blocchi)) return null;
        if (!Ordine.uguali(oggi.inv.getContents(), c.foto)) return null;
        // Una cassa con una tabella di loot ancora da estrarre si lascia stare.
        for (Block b : c.blocchi)
            if (b.getState(false) instanceof Lootable l && l.hasLootTable()) return null;

        // Also fails when the spot chosen for a new sign is no longer air.
        if (!prudente) return c.posto == null || c.posto.getType().isAir() ? oggi.inv : null;

        oggi.esito = plugin.accesso.blocchi(s.chi, s.privilegi, c.blocchi);
        if (oggi.esito.verdetto() != Accesso.Verdetto.TUA) return null;
        // The key sign must be the same block as before, not just present.
        if (!Objects.equals(oggi.esito.cartelloKey(), c.esito.cartelloKey())) return null;
        List<String> errori = cartelliAttaccati(oggi, s.io);
        if (!Objects.equals(oggi.cartelloKey, c.cartelloKey)
                || !Objects.equals(oggi.cartelloMagic, c.cartelloMagic)
                || !Objects.equals(oggi.etichetta, c.etichetta)
                || oggi.estraneo != c.estraneo
                || !errori.equals(c.erroriCartelli)) return null;
        return c.posto == null || c.posto.getType().isAir() ? oggi.inv : null;
    }

    // ====================================================================
    //  La scansione: un giro di chunk, poi si ordina.
    // ====================================================================

    static final class Scansione {
        /** Il blocco guardato, centro della scansione. */
        final Block guardata;
        final OfflinePlayer chi;
        /** Permessi da admin. */
        final boolean privilegi;
        final boolean creativa;
        final int raggio;
        /** Il giocatore verso cui girare i cartelli in piedi. */
        final Player verso;
        /** Il giocatore online, per la lingua dei messaggi; null se non è online. */
        final Player io;

        final List<String> errori = new ArrayList<>();
        final List<Cassa> casse = new ArrayList<>();
        /** Saltate apposta, per il libro: dove e perché. */
        final List<String> escluse = new ArrayList<>();
        int doppie;
        /** Cartelli da piazzare e cartelli in inventario. */
        int cartelliNuovi, cartelliDisponibili;
        /** Casse con un cartello chiave da aggiornare. */
        int keyDaAggiornare;
        Regole.Piano piano;
        /** Impronta della situazione: se cambia tra piano e conferma, non si scrive. */
        String firma = "";

        /** Tutte le casse trovate nel raggio. */
        final List<Cassa> tutte = new ArrayList<>();
        /** La cassa guardata: il piano parte da questa. */
        Cassa ancora;
        /** I passi del lavoro spezzato: da dove prosegue, e se ha già finito. */
        int prossima;
        boolean finita;

        Scansione(OfflinePlayer chi, boolean privilegi, boolean creativa,
                Block guardata, int raggio, Player verso) {
            this.guardata = guardata;
            this.raggio = raggio;
            this.creativa = creativa;
            this.chi = chi;
            this.privilegi = privilegi;
            this.verso = verso;
            this.io = chi.getPlayer();
        }
    }

    /** La scansione tutta in un colpo, senza pause. */
    Scansione scansiona(OfflinePlayer chi, boolean privilegi, boolean creativa, Block guardata, int raggio,
            ItemStack[] inv, Player verso) {
        Scansione s = new Scansione(chi, privilegi, creativa, guardata, raggio, verso);
        plugin.accesso.inizioPasso(chi);
        try {
            raccogli(s);
            if (!s.finita) {
                while (s.prossima < s.tutte.size()) {
                    esamina(s, s.tutte.get(s.prossima), false);
                    s.prossima++;
                }
            }
            concludi(s, inv);
        } finally {
            plugin.accesso.finePasso();
        }
        return s;
    }

    /** Raccoglie le casse nel raggio, solo nei chunk già caricati. */
    private void raccogli(Scansione s) {
        Block guardata = s.guardata;
        int raggio = s.raggio;
        World w = guardata.getWorld();
        int gx = guardata.getX(), gy = guardata.getY(), gz = guardata.getZ();

        // Ogni cassa doppia si registra su entrambi i suoi blocchi.
        Map<Long, Cassa> perBlocco = new HashMap<>();
        // Shifting right by 4 floors even negative coordinates. With gx = -3 and raggio = 10,
        // chunks -1 to 0 are visited.
        for (int cx = (gx - raggio) >> 4; cx <= (gx + raggio) >> 4; cx++) {
            for (int cz = (gz - raggio) >> 4; cz <= (gz + raggio) >> 4; cz++) {
                if (!w.isChunkLoaded(cx, cz)) continue;
                Chunk chunk = w.getChunkAt(cx, cz);
                // The filter is a cube, not a sphere: each axis may differ by at most raggio.
                for (BlockState stato : chunk.getTileEntities(b ->
                        Math.abs(b.getX() - gx) <= raggio
                        && Math.abs(b.getY() - gy) <= raggio
                        && Math.abs(b.getZ() - gz) <= raggio, false)) {
                    if (!magazzinabile(stato)) continue;
                    // The second half of a double chest was already registered with the first, so
                    // it is skipped.
                    if (perBlocco.containsKey(chiave(stato.getBlock()))) continue;
                    Cassa cassa = cassa(stato);
                    if (cassa == null) continue; // doppia cassa a metà
                    for (Block b : cassa.blocchi) perBlocco.put(chiave(b), cassa);
                    s.tutte.add(cassa);
                }
            }
        }

        // The looked-at block must be one of the collected chests. Otherwise the scan ends with a
        // single error and no plan.
        s.ancora = perBlocco.get(chiave(guardata));
        if (s.ancora == null) {
            s.errori.add(Lang.t(s.io, "scan.not-container"));
            s.finita = true;
        }
    }

    /**
     * Esamina una cassa: loot, oggetti da assedio o troppo grandi, permessi; se è tua ne
     * fotografa il contenuto e i cartelli.
     *
     * @param controlla controlla prima che i chunk siano ancora caricati.
     * @return false solo se un chunk non è più caricato.
     */
    private boolean esamina(Scansione s, Cassa c, boolean controlla) {
        if (controlla) {
            for (Block b : c.blocchi)
                if (!b.getWorld().isChunkLoaded(b.getX() >> 4, b.getZ() >> 4)) return false;
        }

        for (Block b : c.blocchi)
            if (b.getState(false) instanceof Lootable l && l.hasLootTable()) c.struttura = true;

        ItemStack[] roba = c.inv.getContents();
        for (ItemStack r : roba) {
            if (Ordine.bottoneAssedio(r)) c.assedio = true;
            if (Ordine.troppoGrande(r, c.inv)) c.grande = true;
        }

        c.esito = plugin.accesso.blocchi(s.chi, s.privilegi, c.blocchi);

        // Only chests that are yours and free of siege items, loot and oversized items get a
        // snapshot and a sign check. All other chests keep a null snapshot and are excluded in
        // scelta.
        if (c.esito.verdetto() != Accesso.Verdetto.TUA || c.assedio || c.struttura || c.grande)
            return true;
        // Cloned, so later changes to the live stacks do not alter the snapshot used for
        // comparison and rollback.
        c.foto = copia(roba);
        c.erroriCartelli = cartelliAttaccati(c, s.io);
        return true;
    }

    /** Conclude il piano tutto in un colpo. */
    private void concludi(Scansione s, ItemStack[] inv) {
        Conclusione conclusione = new Conclusione(s, () -> inv);
        // Steps until the plan is complete.
        while (!conclusione.passo()) {
        }
    }

    /**
     * Quello che si decide tra l'ultima cassa letta e la prima scritta:
     * cosa finisce dove, quali cartelli, quali riquadri.
     * Gira a passi tanto quanto la scansione.
     */
    private final class Conclusione {
        private static final int SCELTA = 0, COMPATTA = 1, CHIAVI = 2, REGOLE = 3,
                CASSE = 4, POSTI = 5, FINE = 6, FATTA = 7;
        /** Oggetti per passo nel compattatore. */
        private static final int PER_PASSO = 64;

        private final Scansione s;
        private final Supplier<ItemStack[]> inventario;
        private int fase;
        private int indice;
        private List<ItemStack> roba;
        private Ordine.Compattatore compattatore;
        private Map<String, ArrayDeque<ItemStack>> code;
        private Map<String, Integer> quante;
        /** Parti già numerate, per "parte n di m". */
        private final Map<String, Integer> gia = new HashMap<>();
        /** Posti già presi da cartelli nuovi. */
        private final Set<Long> presi = new HashSet<>();

        Conclusione(Scansione s, Supplier<ItemStack[]> inventario) {
            this.s = s;
            this.inventario = inventario;
            // A scan that ended early has no plan to build.
            if (s.finita) fase = FATTA;
        }

        /** Il passo delle regole è quello pesante. */
        boolean prossimoPesante() {
            return fase == REGOLE;
        }

        /** @return true quando il piano è bello che pronto. */
        boolean passo() {
            switch (fase) {
                case SCELTA -> scelta();
                case COMPATTA -> {
                    for (int n = 0; n < PER_PASSO && indice < roba.size(); n++)
                        compattatore.aggiungi(roba.get(indice++));
                    if (indice >= roba.size()) fase = CHIAVI;
                }
                case CHIAVI -> { if (compattatore.chiavi(PER_PASSO)) fase = REGOLE; }
                case REGOLE -> regole();
                case CASSE -> {
                    cassa(indice);
                    if (++indice >= s.casse.size()) {
                        indice = 0;
                        fase = POSTI;
                    }
                }
                case POSTI -> {
                    posto(s.casse.get(indice));
                    if (++indice >= s.casse.size()) fase = FINE;
                }
                case FINE -> {
                    fine();
                    fase = FATTA;
                }
                default -> {
                }
            }
            return fase == FATTA;
        }

        private void scelta() {
            Player io = s.io;
            Cassa la = s.ancora;

            List<Cassa> riordinabili = new ArrayList<>();
            for (Cassa c : s.tutte) {
                Accesso.Verdetto esito = c.esito.verdetto();
                String dove = coord(c.primo);

                // Intoccabili: casse speciali o con oggetti da assedio.
                if (esito == Accesso.Verdetto.SPECIALE || c.assedio) {
                    String motivo = c.assedio ? Lang.t(io, "reason.assedio-item") : c.esito.motivo();
                    s.escluse.add(Lang.t(io, "scan.at", "where", dove, "reason", motivo));
                    if (c == la) s.errori.add(Lang.t(io, "scan.look-untouchable", "reason", motivo));
                    continue;
                }
                // Casse di struttura, con loot ancora da estrarre.
                if (c.struttura) {
                    s.escluse.add(Lang.t(io, "scan.excluded-structure", "where", dove));
                    if (c == la) s.errori.add(Lang.t(io, "scan.look-structure"));
                    continue;
                }
                // An oversized chest that is also closed is reported as closed, not as oversized.
                if (c.grande && esito != Accesso.Verdetto.CHIUSA) {
                    s.escluse.add(Lang.t(io, "scan.excluded-big", "where", dove));
                    if (c == la) s.errori.add(Lang.t(io, "scan.look-big"));
                    continue;
                }
                if (esito == Accesso.Verdetto.CHIUSA) {
                    s.escluse.add(Lang.t(io, "scan.excluded-closed", "where", dove, "reason", c.esito.motivo()));
                    if (c == la) s.errori.add(Lang.t(io, "scan.look-not-yours", "reason", c.esito.motivo()));
                    continue;
                }

                if (esito == Accesso.Verdetto.APRIBILE) {
                    // Apribile ma non tua: non si esclude in silenzio, è un errore.
                    s.errori.add(c == la ? Lang.t(io, "scan.look-not-yours", "reason", c.esito.motivo())
                            : Lang.t(io, "scan.others", "where", dove, "reason", c.esito.motivo()));
                    continue;
                }

                riordinabili.add(c);
            }

            // Squared distance from the centre of the looked-at chest. The order is the same as
            // true distance without a square root. For example, a double chest on x = 10 and 11
            // has its centre at x = 10.5.
            double[] origine = centro(la);
            for (Cassa c : riordinabili) {
                double[] pos = centro(c);
                c.distanza = (pos[0] - origine[0]) * (pos[0] - origine[0])
                        + (pos[1] - origine[1]) * (pos[1] - origine[1])
                        + (pos[2] - origine[2]) * (pos[2] - origine[2]);
            }
            // Prima quella guardata, poi per distanza, poi dall'alto in basso, poi x e z.
            riordinabili.sort(Comparator
                    .comparing((Cassa c) -> c != la)
                    .thenComparingDouble(c -> c.distanza)
                    .thenComparing(c -> -c.primo.getY())
                    .thenComparingInt(c -> c.primo.getX())
                    .thenComparingInt(c -> c.primo.getZ()));
            s.casse.addAll(riordinabili);

            for (Cassa c : s.casse) {
                if (c.blocchi.size() > 1) s.doppie++;
                s.errori.addAll(c.erroriCartelli);
            }

            // With no usable chest, the plan ends here and firma is never computed.
            if (s.casse.isEmpty()) { fase = FATTA; return; } // nessuna cassa: niente da fare

            roba = new ArrayList<>();
            for (Cassa c : s.casse) for (ItemStack it : c.foto) if (!Ordine.vuota(it)) roba.add(it);
            // Merged stacks must fit every chest they may be written to.
            compattatore = plugin.ordine.new Compattatore(
                    s.casse.stream().mapToInt(c -> c.inv.getMaxStackSize()).min().getAsInt());
            indice = 0;
            fase = COMPATTA;
        }

        private void regole() {
            List<ItemStack> ordinate = compattatore.ordinate();

            // Le parti a tre livelli di dettaglio, dal più fine al più grosso.
            List<List<Regole.Parte>> perLivello = new ArrayList<>();
            // Index 0 is level 3, index 1 is level 2 and index 2 is level 1. ripiego is
            // level 2.
            for (int k = 3; k >= 1; k--) perLivello.add(compatti(ordinate, k));
            List<Regole.Parte> ripiego = perLivello.get(1);

            int[] caselle = new int[s.casse.size()];
            String[] etich = new String[s.casse.size()];
            for (int i = 0; i < caselle.length; i++) {
                caselle[i] = s.casse.get(i).inv.getSize();
                etich[i] = s.casse.get(i).etichetta == null || s.casse.get(i).etichetta.isEmpty()
                        ? null : s.casse.get(i).etichetta;
            }
            s.piano = Regole.pianifica(caselle, etich, perLivello, ripiego);
            indice = 0;
            // With no plan, every chest keeps an empty parti and a null nuovo. Each counts as
            // empty, so posto adds no signs and fine still runs.
            if (s.piano == null) {
                s.errori.add(Lang.t(s.io, "scan.no-room"));
                fase = POSTI;
                return;
            }

            // Ogni oggetto va nella coda della parte del piano che lo contiene.
            Set<String> validi = new HashSet<>();
            for (List<Regole.Parte> p : s.piano.perCassa()) for (Regole.Parte x : p) validi.add(x.id());
            code = new HashMap<>();
            // Memoised by group identity, so each group's id is trimmed once.
            Map<Categorie.Gruppo, String> memo = new IdentityHashMap<>();
            for (ItemStack it : ordinate) {
                String id = memo.computeIfAbsent(plugin.ordine.gruppo(it), g -> {
                    String a = g.id();
                    while (!validi.contains(a) && a.contains("/")) a = a.substring(0, a.lastIndexOf('/'));
                    return a;
                });
                code.computeIfAbsent(id, k -> new ArrayDeque<>()).add(it);
            }

            // Quante casse per ogni parte.
            quante = new HashMap<>();
            for (List<Regole.Parte> p : s.piano.perCassa())
                for (Regole.Parte x : p) quante.merge(x.id(), 1, Integer::sum);

            fase = CASSE;
        }

        private void cassa(int k) {
            Cassa c = s.casse.get(k);
            c.parti = s.piano.perCassa().get(k);
            List<ItemStack> tue = new ArrayList<>();
            for (Regole.Parte p : c.parti) {
                ArrayDeque<ItemStack> q = code.get(p.id());
                // Takes, in plan order, at most p.caselle() items from the queue of each part
                // assigned to this chest.
                for (int j = 0; j < p.caselle() && q != null && !q.isEmpty(); j++) tue.add(q.poll());
            }
            c.nuovo = plugin.ordine.disponi(tue, c.inv.getSize(), 9);
            // If the items do not fit in rows of 9, an error is recorded and the chest gets an
            // all-empty plan of its own size.
            if (c.nuovo == null) {
                s.errori.add(Lang.t(s.io, "scan.chest-no-room", "where", coord(c.primo)));
                c.nuovo = new ItemStack[c.inv.getSize()];
            }
            testi(c, tue, quante, gia);
        }

        private void posto(Cassa c) {
            // Chests left empty, or already carrying a key, Magic or foreign sign, get no new
            // sign.
            if (c.vuota() || c.cartelloKey != null || c.cartelloMagic != null || c.estraneo) return;
            String d = Magazzino.this.posto(c, s.chi, s.privilegi, s.verso, presi, s.io);
            if (d != null) s.errori.add(Lang.t(s.io, "scan.at", "where", coord(c.primo), "reason", d));
            else s.cartelliNuovi++;
        }

        private void fine() {
            for (Cassa c : s.casse) if (c.cartelloKey != null) s.keyDaAggiornare++;
            s.cartelliDisponibili = cartelli(inventario.get());
            // Mancano cartelli: l'errore va in cima.
            if (!s.creativa && s.cartelliDisponibili < s.cartelliNuovi)
                s.errori.add(0, Lang.t(s.io,
                        s.cartelliNuovi - s.cartelliDisponibili > 1 ? "scan.signs-n-n"
                                : s.cartelliNuovi > 1 ? "scan.signs-1-n" : "scan.signs-1-1",
                        "missing", s.cartelliNuovi - s.cartelliDisponibili,
                        "needed", s.cartelliNuovi, "have", s.cartelliDisponibili));

            s.firma = firma(s, s.tutte);
        }
    }

    /** La cassa di uno stato: doppia se lo è, null se è una doppia a metà. */
    private static Cassa cassa(BlockState stato) {
        Inventory inv = ((Container) stato).getInventory();
        // A double chest whose two halves are both loaded counts as one chest of two blocks. A
        // double chest missing a half returns null and is skipped.
        if (inv.getHolder(false) instanceof DoubleChest dc
                && dc.getLeftSide(false) instanceof Chest l
                && dc.getRightSide(false) instanceof Chest r) {
            return new Cassa(List.of(l.getBlock(), r.getBlock()), inv);
        }
        if (inv.getHolder(false) instanceof DoubleChest) {
            return null;
        }
        return new Cassa(List.of(stato.getBlock()), inv);
    }

    /** Il centro della cassa: la media dei suoi blocchi. */
    private static double[] centro(Cassa c) {
        double x = 0, y = 0, z = 0;
        for (Block b : c.blocchi) { x += b.getX(); y += b.getY(); z += b.getZ(); }
        int n = c.blocchi.size();
        return new double[]{x / n, y / n, z / n};
    }

    /** I cartelli attaccati alla cassa: chiave, Magic o estranei. Ritorna gli errori per gli estranei. */
    private List<String> cartelliAttaccati(Cassa c, Player chi) {
        List<String> errori = new ArrayList<>();
        for (Block b : c.blocchi) {
            for (BlockFace d : SEI) {
                Block u = b.getRelative(d);
                if (!Tag.ALL_SIGNS.isTagged(u.getType())) continue;
                if (!sostegni(u).contains(b)) continue; // vicino, ma non attaccato a questa cassa
                if (u.equals(c.esito.cartelloKey())) c.cartelloKey = u;
                else if (u.getState(false) instanceof Sign s
                        && s.getPersistentDataContainer().has(etichetta, PersistentDataType.STRING)) {
                    c.cartelloMagic = u;
                    c.etichetta = s.getPersistentDataContainer()
                            .get(etichetta, PersistentDataType.STRING);
                } else {
                    c.estraneo = true;
                    errori.add(Lang.t(chi, "scan.foreign-sign",
                            "where", coord(c.primo), "sign", coord(u)));
                }
            }
        }
        return errori;
    }

    /** I blocchi a cui si regge un cartello. */
    static List<Block> sostegni(Block b) {
        Material m = b.getType();
        BlockData data = b.getBlockData();
        // A wall sign faces away from its wall, so its support is behind it.
        if (Tag.WALL_SIGNS.isTagged(m) && data instanceof Directional dir) {
            return List.of(b.getRelative(dir.getFacing().getOppositeFace()));
        }
        if (Tag.STANDING_SIGNS.isTagged(m)) return List.of(b.getRelative(BlockFace.DOWN));
        if (Tag.CEILING_HANGING_SIGNS.isTagged(m)) return List.of(b.getRelative(BlockFace.UP));
        if (Tag.WALL_HANGING_SIGNS.isTagged(m) && data instanceof Directional dir) {
            // Il cartello appeso a muro si regge ai due lati.
            BlockFace verso = orario(dir.getFacing());
            return List.of(b.getRelative(verso), b.getRelative(verso.getOppositeFace()));
        }
        return List.of();
    }

    /** La faccia girata di un quarto in senso orario. */
    private static BlockFace orario(BlockFace d) {
        return switch (d) {
            case NORTH -> BlockFace.EAST;
            case EAST -> BlockFace.SOUTH;
            case SOUTH -> BlockFace.WEST;
            // WEST, and any other face, maps to NORTH.
            default -> BlockFace.NORTH;
        };
    }

    /** Conta gli oggetti per categoria a un dato livello, in ordine di apparizione. */
    private List<Regole.Parte> compatti(List<ItemStack> ordinate, int livello) {
        LinkedHashMap<String, Integer> conti = new LinkedHashMap<>();
        for (ItemStack it : ordinate)
            conti.merge(Categorie.id(plugin.ordine.gruppo(it), livello), 1, Integer::sum);
        List<Regole.Parte> parti = new ArrayList<>();
        conti.forEach((id, n) -> parti.add(new Regole.Parte(id, n)));
        return parti;
    }

    /** Prepara le righe del cartello, la riga del cartello chiave e la descrizione per il libro. */
    private void testi(Cassa c, List<ItemStack> roba, Map<String, Integer> quante,
                       Map<String, Integer> gia) {
        if (roba.isEmpty()) {
            c.righe = List.of(Lang.c(null, "sign.free"));
            c.rigaKey = Lang.c(null, "sign.key-free");
            c.etichettaNuova = "";
            c.descrizione = "";
            return;
        }
        Regole.Parte quella = c.parti.get(0);
        c.etichettaNuova = quella.id();

        // Con una sola parte si scende finché resta una sola sottocategoria.
        String famiglia = null;
        LinkedHashMap<String, Integer> dentro = new LinkedHashMap<>();
        // With a single part, the count goes one level deeper at each pass while exactly one
        // subcategory remains. If more than one appears, the sign shows that level as a family
        // with its children.
        if (c.parti.size() == 1) {
            String attuale = quella.id();
            for (;;) {
                dentro.clear();
                int sotto = Regole.profondita(attuale) + 1;
                for (ItemStack it : roba)
                    dentro.merge(Categorie.id(plugin.ordine.gruppo(it), sotto), it.getAmount(), Integer::sum);
                if (dentro.size() != 1) {
                    if (dentro.size() > 1) famiglia = attuale;
                    break;
                }
                String unica = dentro.keySet().iterator().next();
                // The subcategory equals the current id, so there is no deeper level.
                if (unica.equals(attuale)) break; // più in giù non si scende
                attuale = unica;
            }
        } else {
            for (ItemStack it : roba) {
                String id = plugin.ordine.gruppo(it).id();
                for (Regole.Parte p : c.parti)
                    if (id.equals(p.id()) || Regole.dentro(id, p.id())) {
                        dentro.merge(p.id(), it.getAmount(), Integer::sum);
                        break;
                    }
            }
        }

        List<String> elenco = new ArrayList<>(dentro.keySet());
        List<Component> righe = new ArrayList<>();
        if (famiglia != null) {
            righe.add(nome(famiglia, true));
            aggiungiNomi(righe, elenco, 3);
        } else if (elenco.size() == 1 && quante.getOrDefault(quella.id(), 1) > 1) {
            righe.add(nome(elenco.get(0), true));
            int par = gia.merge(quella.id(), 1, Integer::sum);
            righe.add(Lang.c(null, "sign.part", "n", par, "of", quante.get(quella.id())));
        } else {
            aggiungiNomi(righe, elenco, 4);
            // The first name is redone in bold, if it fits.
            righe.set(0, nome(elenco.get(0), true));
        }
        c.righe = righe;

        // La riga del cartello chiave: quanti nomi ci stanno, più il conto dei restanti se ci sta.
        List<String> nomi = new ArrayList<>();
        for (String id : elenco) nomi.add(testo(id));
        // At least one name is always written, even when none fits on the sign line.
        int massimo = Math.max(1, Regole.quantiNomi(nomi, Regole.RIGA_CARTELLO));
        StringBuilder codice = new StringBuilder();
        for (int i = 0; i < massimo && i < elenco.size(); i++) {
            if (i > 0) codice.append("&8, ");
            codice.append(colore(elenco.get(i))).append(Regole.taglia(nomi.get(i), false));
        }
        // For example, with 5 names and 2 fitting, " +3" is added, but only if the names plus it
        // still fit on the sign line.
        String coda = " +" + (elenco.size() - massimo);
        if (massimo < elenco.size()
                && Regole.larghezza(String.join(", ", nomi.subList(0, massimo)) + coda, false) <= Regole.RIGA_CARTELLO) {
            codice.append("&8").append(coda);
        }
        c.rigaKey = Libri.t(codice.toString());

        // La descrizione per il libro: ogni categoria con la sua quantità.
        StringBuilder com = new StringBuilder();
        for (String id : elenco) {
            if (com.length() > 0) com.append("&8, ");
            com.append(Libri.inChiaro(colore(id))).append(testo(id))
                    .append(" &8(").append(dentro.get(id)).append(")");
        }
        c.descrizione = com.toString();
    }

    /** Aggiunge nomi fino a {@code posti} righe; l'ultima, se ne restano altri, dice quanti. */
    private void aggiungiNomi(List<Component> righe, List<String> id, int posti) {
        int rimasti = posti;
        for (int i = 0; i < id.size() && rimasti > 0; i++, rimasti--) {
            // The last free line, with more names still to come, shows how many remain. For
            // example, 6 ids in 3 lines give two names and "more 4".
            if (rimasti == 1 && i < id.size() - 1) {
                righe.add(Lang.c(null, "sign.more", "n", id.size() - i));
                return;
            }
            righe.add(nome(id.get(i), false));
        }
    }

    /** Il nome leggibile di una categoria. */
    private String testo(String id) {
        Categorie.Nodo nodo = plugin.categorie.nodo(id);
        return nodo == null ? id : nodo.nome();
    }

    /** Il colore di una categoria. */
    private String colore(String id) {
        Categorie.Nodo nodo = plugin.categorie.nodo(id);
        return nodo == null ? "&0" : nodo.colore();
    }

    /** Una riga colorata; in grassetto se richiesto e se ci sta. */
    private Component nome(String id, boolean grassetto) {
        String parole = testo(id);
        boolean grande = grassetto && Regole.larghezza(parole, true) <= Regole.RIGA_CARTELLO;
        Component riga = Libri.t(colore(id) + Regole.taglia(parole, grande));
        return grande ? riga.decorate(TextDecoration.BOLD) : riga;
    }

    /**
     * Cerca un posto d'aria davanti alla cassa per un cartello nuovo.
     *
     * @return null se trovato, altrimenti il motivo.
     */
    private String posto(Cassa c, OfflinePlayer chi, boolean privilegi, Player verso, Set<Long> presi, Player io) {
        List<Block> blocchi = new ArrayList<>(c.blocchi);
        // The left half of a double chest sorts last, so the other half's front is tried first.
        blocchi.sort(Comparator.comparingInt(b -> b.getBlockData() instanceof org.bukkit.block.data.type.Chest dati
                && dati.getType() == org.bukkit.block.data.type.Chest.Type.LEFT ? 1 : 0));
        String motivo = Lang.t(io, "scan.no-air");
        for (Block b : blocchi) {
            if (b.getBlockData() instanceof Directional dir) {
                BlockFace faccia = dir.getFacing();
                // Returns at once, since a barrel facing down has no front spot for a sign.
                if (faccia == BlockFace.DOWN) {
                    return Lang.t(io, "scan.barrel-down");
                }
                Block davanti = b.getRelative(faccia);
                // presi stops two new signs from being planned on the same block.
                if (davanti.getType().isAir() && !presi.contains(chiave(davanti))) {
                    // An air spot the player cannot build on is skipped, and the reason becomes
                    // no-build.
                    if (!plugin.accesso.costruibile(chi, privilegi, davanti)) {
                        motivo = Lang.t(io, "scan.no-build");
                        continue;
                    }
                    c.posto = davanti;
                    // Only a barrel facing up gets a standing sign, turned toward the player.
                    // Otherwise the wall sign faces away from the chest front.
                    c.inPiedi = faccia == BlockFace.UP;
                    // Records the spot as taken.
                    c.faccia = c.inPiedi ? versoChiGuarda(b, verso) : faccia;
                    presi.add(chiave(davanti));
                    return null;
                }
            }
        }
        return motivo;
    }

    /** La faccia orizzontale rivolta verso il giocatore. */
    private static BlockFace versoChiGuarda(Block b, Player p) {
        if (p == null) {
            return BlockFace.SOUTH;
        }
        double dx = p.getLocation().getX() - (b.getX() + 0.5);
        double dz = p.getLocation().getZ() - (b.getZ() + 0.5);
        // The larger horizontal offset from the block centre wins. A tie picks north or south.
        if (Math.abs(dx) > Math.abs(dz)) {
            return dx > 0.0 ? BlockFace.EAST : BlockFace.WEST;
        }
        return dz > 0.0 ? BlockFace.SOUTH : BlockFace.NORTH;
    }

    /** Cartelli nell'inventario principale (le prime 36 caselle). */
    static int cartelli(ItemStack[] inv) {
        int n = 0;
        // Only the 36 main slots are counted. Sign items are matched by the standing-sign tag.
        for (int i = 0; i < 36 && i < inv.length; i++) {
            ItemStack it = inv[i];
            if (!Ordine.vuota(it) && Tag.STANDING_SIGNS.isTagged(it.getType())) {
                n += it.getAmount();
            }
        }
        return n;
    }

    /**
     * The signature covers every chest found with its size and verdict, the plan of each chosen
     * chest, its Magic sign, label, key sign, chosen sign spot with that block's type, and all
     * errors. If any of these differs between plan and confirmation, nothing is written. A chest
     * never examined shows "?".
     */
    private String firma(Scansione s, List<Cassa> tutte) {
        StringBuilder sb = new StringBuilder();
        // The looked-at block and radius are part of the signature.
        sb.append(coord(s.guardata)).append('|').append(s.raggio);
        for (Cassa c : tutte) {
            sb.append('|').append(coord(c.primo)).append(':').append(c.blocchi.size()).append(':')
                    .append(c.esito == null ? "?" : c.esito.verdetto());
        }
        for (Cassa c : s.casse) {
            sb.append('|').append(coord(c.primo)).append('=');
            for (Regole.Parte p : c.parti) {
                sb.append(p.id()).append(',');
            }
            sb.append(':').append(c.cartelloMagic == null ? "-" : coord(c.cartelloMagic)).append(':')
                    .append(c.etichetta).append(':')
                    .append(c.cartelloKey == null ? "-" : coord(c.cartelloKey)).append(':')
                    .append(c.posto == null ? "-" : coord(c.posto) + c.posto.getType());
        }
        sb.append('|').append(String.join(";", s.errori));
        return sb.toString();
    }

    /** Scrive casse e cartelli tutto in un colpo; i cartelli usati si tolgono da {@code inv}. */
    Resoconto applica(Scansione s, ItemStack[] inv, boolean creativa, Player p) {
        if (!scriviCasse(s)) {
            return new Resoconto(false, "storage.failed", 0, 0, 0, 0, List.of());
        }
        Fatto fatto = new Fatto(s);
        for (Cassa c : s.casse) {
            cartelliDi(c, inv, s, p, fatto, false);
        }
        if (p != null) {
            p.playSound(p.getLocation(), Sound.BLOCK_ENCHANTMENT_TABLE_USE, 1.0f, 1.2f);
        }
        return fatto.resoconto(s);
    }

    /** Il conto di quanto fatto, per il resoconto. */
    private static final class Fatto {
        final int oggetti;
        int attaccati;
        int aggiornati;
        final List<String[]> perCassa = new ArrayList<>();

        Fatto(Scansione s) {
            int n = 0;
            for (Cassa c : s.casse) {
                // Counts items, not stacks, across all planned chests, including unchanged ones.
                for (ItemStack it : c.foto) {
                    n += Ordine.vuota(it) ? 0 : it.getAmount();
                }
            }
            oggetti = n;
        }

        Resoconto resoconto(Scansione s) {
            return new Resoconto(true, null, s.casse.size(), oggetti, attaccati, aggiornati, perCassa);
        }
    }

    /** Scrive le casse cambiate; se il conto degli oggetti non torna, rimette tutto com'era. */
    private boolean scriviCasse(Scansione s) {
        List<Cassa> cambiate = new ArrayList<>();
        List<ItemStack> prima = new ArrayList<>();
        for (Cassa c : s.casse) {
            // Only chests whose plan differs from the snapshot are written and checked, and within
            // them only the slots that differ.
            if (Ordine.uguali(c.foto, c.nuovo)) continue;
            cambiate.add(c);
            prima.addAll(Arrays.asList(c.foto));
        }
        try {
            for (Cassa c : cambiate) {
                for (int i = 0; i < c.nuovo.length; i++) {
                    if (!Ordine.uguali(c.foto[i], c.nuovo[i])) {
                        c.inv.setItem(i, c.nuovo[i]);
                    }
                }
            }
            List<ItemStack> dopo = new ArrayList<>();
            for (Cassa c : cambiate) {
                dopo.addAll(Arrays.asList(c.inv.getContents()));
            }
            // Compares the totals of everything in the changed chests before and after writing.
            // Any mismatch, or any RuntimeException thrown while writing, restores every changed
            // chest from its snapshot, so a partial write never stays.
            if (!Ordine.conto(prima).equals(Ordine.conto(dopo))) {
                throw new IllegalStateException(Lang.t(null, "log.count-mismatch"));
            }
            return true;
        } catch (RuntimeException e) {
            for (Cassa c : cambiate) {
                c.inv.setContents(c.foto);
            }
            plugin.getLogger().warning(Lang.t(null, "log.storage-undone", "where", coord(s.guardata),
                    "error", e.getMessage()));
            return false;
        }
    }

    /**
     * Attacca o aggiorna i cartelli di una cassa.
     *
     * @param prudente ricontrolla il mondo prima di toccare i cartelli.
     * @return la casella di {@code inv} da cui si è tolto un cartello, o -1.
     */
    private int cartelliDi(Cassa c, ItemStack[] inv, Scansione s, Player p, Fatto fatto, boolean prudente) {
        boolean vuota = c.vuota();
        int tolto = -1;
        // With prudente, the chunks and the chest are checked again, and the spot must still be
        // air and buildable before a sign is placed.
        if (c.posto != null && !vuota
                && (!prudente || caricato(c.posto) && caricato(c.primo) && magazzinabile(c.primo.getState(false)))) {
            if (!prudente || c.posto.getType().isAir()
                    && plugin.accesso.costruibile(s.chi, s.privilegi, c.posto)) {
                int casella = cartello(inv);
                // Uses the first sign in the main inventory. In creative mode with none, an oak
                // sign is placed and nothing is consumed. In survival mode with none, no sign is
                // placed.
                Material tipo = casella >= 0 ? inv[casella].getType()
                        : s.creativa ? Material.OAK_SIGN : null;
                if (tipo != null && attacca(c, tipo)) {
                    if (casella >= 0 && !s.creativa) {
                        togliUno(inv, casella);
                        tolto = casella;
                    }
                    fatto.attaccati++;
                }
            }
        } else if (c.cartelloMagic != null && (!prudente || c.cartelloMagic.getState(false) instanceof Sign visto
                && Objects.equals(visto.getPersistentDataContainer().get(etichetta, PersistentDataType.STRING),
                c.etichetta))) {
            scrivi(c.cartelloMagic, c.righe, c.etichettaNuova);
            fatto.aggiornati++;
        }
        if (c.cartelloKey != null && c.cartelloKey.getState(false) instanceof Sign targa) {
            // The fourth line is rewritten only when it differs, but the key sign counts as
            // updated either way.
            if (!c.rigaKey.equals(targa.getSide(Side.FRONT).line(3))
                    && c.cartelloKey.getState() instanceof Sign nuova) {
                nuova.getSide(Side.FRONT).line(3, c.rigaKey);
                // Forced, without physics updates.
                nuova.update(true, false);
            }
            fatto.aggiornati++;
        }
        // One report row per chest. Double chests are labelled as such, and empty ones are
        // reported as free.
        fatto.perCassa.add(new String[]{c.blocchi.size() > 1
                ? Lang.t(p, "book.report-double", "where", coord(c.primo)) : coord(c.primo),
                vuota ? Lang.t(p, "book.report-free") : c.descrizione});
        if (p != null) {
            c.primo.getWorld().spawnParticle(Particle.HAPPY_VILLAGER,
                    c.primo.getLocation().add(0.5, 1.1, 0.5), 8, 0.3, 0.2, 0.3, 0.0);
        }
        return tolto;
    }

    private static ItemStack[] copia(ItemStack[] roba) {
        ItemStack[] copia = new ItemStack[roba.length];
        for (int i = 0; i < roba.length; i++) {
            copia[i] = roba[i] == null ? null : roba[i].clone();
        }
        return copia;
    }

    /** La prima casella dell'inventario principale con un cartello, o -1. */
    private static int cartello(ItemStack[] inv) {
        for (int i = 0; i < 36 && i < inv.length; i++) {
            ItemStack it = inv[i];
            if (!Ordine.vuota(it) && Tag.STANDING_SIGNS.isTagged(it.getType())) {
                return i;
            }
        }
        return -1;
    }

    private static boolean caricato(Block b) {
        return b.getWorld().isChunkLoaded(b.getX() >> 4, b.getZ() >> 4);
    }

    private static void togliUno(ItemStack[] inv, int i) {
        // Expects a non-null stack at i.
        ItemStack it = inv[i];
        if (it.getAmount() <= 1) {
            inv[i] = null;
        } else {
            // Changes the stack in place, and it empties the slot when only one sign was left.
            it.setAmount(it.getAmount() - 1);
        }
    }

    /** Piazza il cartello nel posto scelto, in piedi o a muro, e lo scrive. */
    private boolean attacca(Cassa c, Material tipo) {
        if (!c.posto.getType().isAir()) {
            return false;
        }
        BlockData data;
        if (c.inPiedi) {
            data = tipo.createBlockData();
            if (data instanceof Rotatable rot) {
                rot.setRotation(c.faccia);
            }
        } else {
            Material aMuro = Material.matchMaterial(tipo.name().replace("_SIGN", "_WALL_SIGN"));
            // Derives the wall variant by name, so OAK_SIGN becomes OAK_WALL_SIGN. Falls back to
            // the oak wall sign when no such block exists.
            data = (aMuro != null && aMuro.isBlock() ? aMuro : Material.OAK_WALL_SIGN).createBlockData();
            if (data instanceof Directional dir) {
                dir.setFacing(c.faccia);
            }
        }
        // Set without physics, so neighbouring blocks are not updated by the placement.
        c.posto.setBlockData(data, false);
        scrivi(c.posto, c.righe, c.etichettaNuova);
        return true;
    }

    /** Scrive il cartello (luminoso, cerato, con l'etichetta), se non è già scritto così. */
    private void scrivi(Block b, List<Component> righe, String etichettaNuova) {
        // Skips the write when glow, wax, label and all four lines already match, avoiding a
        // needless block update.
        if (b.getState(false) instanceof Sign visto && giaScritto(visto, righe, etichettaNuova)) {
            return;
        }
        if (b.getState() instanceof Sign cartello) {
            SignSide fronte = cartello.getSide(Side.FRONT);
            for (int i = 0; i < 4; i++) {
                // Lines beyond the given ones are cleared, so stale text does not survive.
                fronte.line(i, i < righe.size() ? righe.get(i) : Component.empty());
            }
            fronte.setGlowingText(true);
            cartello.setWaxed(true);
            cartello.getPersistentDataContainer().set(etichetta, PersistentDataType.STRING, etichettaNuova);
            cartello.update(true, false);
        }
    }

    private boolean giaScritto(Sign cartello, List<Component> righe, String etichettaNuova) {
        SignSide fronte = cartello.getSide(Side.FRONT);
        if (fronte.isGlowingText() && cartello.isWaxed()) {
            if (!etichettaNuova.equals(cartello.getPersistentDataContainer().get(etichetta, PersistentDataType.STRING))) {
                return false;
            }
            for (int i = 0; i < 4; i++) {
                if (!fronte.line(i).equals(i < righe.size() ? righe.get(i) : Component.empty())) {
                    return false;
                }
            }
            return true;
        }
        return false;
    }
}
