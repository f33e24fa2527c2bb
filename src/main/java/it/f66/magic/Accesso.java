package it.f66.magic;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;
import java.util.UUID;
import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.bukkit.NamespacedKey;
import org.bukkit.OfflinePlayer;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockState;
import org.bukkit.block.TileState;
import org.bukkit.entity.AbstractHorse;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.Plugin;

/**
 * L'accesso: chiedo a "Dio" se il blocco è protetto da lui, e a WorldGuard, e sintetizzo l'esito.
 */
final class Accesso {

    /** Verdetto su un blocco o un'entità, dal più permissivo al più severo. */
    enum Verdetto { TUA, APRIBILE, CHIUSA, SPECIALE }

    /**
     * Esito di una valutazione. {@code cartelloKey} è il blocco del cartello indicato dalla chiave di Dio,
     * o {@code null}.
     */
    record Esito(Verdetto verdetto, String motivo, Block cartelloKey) {}

    /** Marcatore dei forzieri della prova d'assedio, da non toccare. */
    static final NamespacedKey CASSA_ASSEDIO = NamespacedKey.fromString("assedio:cassa-morte");

    private final Magic plugin;
    private Plugin dio;
    private Method dioMagic;
    private boolean dioVecchio;
    private long erroreDio;
    private final boolean wg;

    Accesso(Magic plugin) {
        this.plugin = plugin;
        aggancia(Bukkit.getPluginManager().getPlugin("Dio"));
        Plugin worldGuard = Bukkit.getPluginManager().getPlugin("WorldGuard");
        wg = worldGuard != null && worldGuard.isEnabled();
    }

    /**
     * Aggancia (o sgancia, con {@code null}) Dio. Risolvo {@code magic} e, se manca, segno
     * {@link #dioVecchio()}.
     */
    void aggancia(Plugin dio) {
        // Clearing all three fields first means a failed or disabled hook leaves nothing stale
        // behind, and dioMagic is set only while dio is.
        this.dio = null;
        dioMagic = null;
        dioVecchio = false;
        if (dio == null || !dio.isEnabled()) return;
        try {
            // Only a public magic(UUID, Block) is accepted. A Dio without it counts as too old,
            // not as absent.
            dioMagic = dio.getClass().getMethod("magic", UUID.class, Block.class);
            this.dio = dio;
        } catch (NoSuchMethodException vecchio) {
            dioVecchio = true;
        }
    }

    boolean dioVecchio() {
        return dioVecchio;
    }

    /** Riga di stato sugli agganci (Dio, WorldGuard). */
    String descrivi() {
        // Dio is reported as hooked, too old or absent, in that order of precedence.
        return Lang.t(null, "log.access",
                "dio", Lang.t(null, dio != null ? "log.dio-yes" : (dioVecchio ? "log.dio-too-old" : "log.dio-no")),
                "wg", Lang.t(null, wg ? "log.yes" : "log.no"));
    }

    /** Apre e chiude un passo di più valutazioni su WorldGuard; no-op se WorldGuard manca. */
    void inizioPasso(OfflinePlayer player) {
        if (wg) Wg.inizio(player);
    }

    void finePasso() {
        if (wg) Wg.fine();
    }

    /** Il forziere della prova d'assedio, riconosciuto dal suo marcatore. */
    static boolean diAssedio(BlockState state) {
        // Only tile states carry a data container, so a plain block is never a siege chest.
        return state instanceof TileState tile
                && tile.getPersistentDataContainer().has(CASSA_ASSEDIO, PersistentDataType.STRING);
    }

    /** Il verdetto più severo tra i blocchi; a pari verdetto vince quello con un cartello. */
    Esito blocchi(OfflinePlayer player, boolean sneaking, List<Block> blocks) {
        // This stays null until the first block. An empty list yields TUA with no sign.
        Esito peggiore = null;
        for (Block block : blocks) {
            Esito esito = blocco(player, sneaking, block);
            if (peggiore == null) { peggiore = esito; continue; }
            int gravita = esito.verdetto().ordinal();
            // This relies on the declaration order of Verdetto, where a later constant is
            // stricter, so reordering the enum changes which block wins. On a tie, an outcome with
            // a sign replaces one without, never the reverse, so the first sign found is kept.
            if (gravita > peggiore.verdetto().ordinal()
                    || (gravita == peggiore.verdetto().ordinal()
                        && peggiore.cartelloKey() == null && esito.cartelloKey() != null)) {
                peggiore = esito;
            }
        }
        return peggiore == null ? new Esito(Verdetto.TUA, "", null) : peggiore;
    }

    /**
     * Verdetto su un'entità: un cavallo è tuo solo se ne sei il padrone; ogni altra entità si valuta come
     * il blocco su cui sta.
     */
    Esito entita(OfflinePlayer player, Entity entity) {
        if (entity instanceof AbstractHorse cavallo) {
            // A horse with no owner has a null owner UUID, so equals is false and the horse is
            // closed to everyone.
            return player.getUniqueId().equals(cavallo.getOwnerUniqueId())
                    ? new Esito(Verdetto.TUA, "", null)
                    : new Esito(Verdetto.CHIUSA, Lang.t(player.getPlayer(), "reason.animal"), null);
        }
        return blocco(player, false, entity.getLocation().getBlock());
    }

    private Esito blocco(OfflinePlayer player, boolean sneaking, Block block) {
        // This is null while the player is offline, and it is passed to Lang.t as it is.
        Player live = player.getPlayer();
        // Il forziere d'assedio viene prima di Dio e di WorldGuard.
        if (diAssedio(block.getState(false))) {
            return new Esito(Verdetto.SPECIALE, Lang.t(live, "reason.assedio"), null);
        }
        String esito = dio(player.getUniqueId(), block);
        if ("speciale".equals(esito)) {
            return new Esito(Verdetto.SPECIALE, Lang.t(live, "reason.dio-special"), null);
        }
        // Risposta di Dio per le chiavi: "key-<tipo>:x,y,z:proprietario".
        String[] pezzi = esito != null && esito.startsWith("key-") ? esito.split(":", 3) : null;
        Block cartello = pezzi == null ? null : cartello(block.getWorld(), pezzi[1]);
        // Sneaking skips WorldGuard and the key and zone checks, but the sign is still passed
        // along.
        if (sneaking) return new Esito(Verdetto.TUA, "", cartello);
        // Se WorldGuard nega questa regione, vince su tutto il resto.
        Wg.Zona zonaWg = wg ? Wg.zona(player, block.getLocation()) : Wg.Zona.LIBERA;
        if (zonaWg == Wg.Zona.ESTRANEO) return new Esito(Verdetto.CHIUSA, Lang.t(live, "reason.wg"), null);
        if (pezzi != null) {
            // The owner becomes "?" when the reply has no third part.
            String proprietario = pezzi.length > 2 ? pezzi[2] : "?";
            return switch (pezzi[0]) {
                case "key-tua" -> new Esito(Verdetto.TUA, "", cartello);
                case "key-fidato" -> new Esito(Verdetto.APRIBILE,
                        Lang.t(live, "reason.key", "owner", proprietario), null);
                // Any key type other than key-tua and key-fidato is closed.
                default -> new Esito(Verdetto.CHIUSA, Lang.t(live, "reason.key", "owner", proprietario), null);
            };
        }
        // A reply without a key prefix reads "role:zone". For example, "membro:z1" gives APRIBILE
        // naming z1, and the failure reply "estraneo:?" falls to CHIUSA.
        if (esito != null) {
            String[] ruoloZona = esito.split(":", 2);
            String zona = ruoloZona.length > 1 ? ruoloZona[1] : "?";
            return switch (ruoloZona[0]) {
                case "capo" -> new Esito(Verdetto.TUA, "", null);
                case "membro" -> new Esito(Verdetto.APRIBILE,
                        Lang.t(live, "reason.zone-member", "zone", zona), null);
                default -> new Esito(Verdetto.CHIUSA, Lang.t(live, "reason.zone", "zone", zona), null);
            };
        }
        // WorldGuard membership matters only when Dio gave no reply at all.
        if (zonaWg == Wg.Zona.MEMBRO)
            return new Esito(Verdetto.APRIBILE, Lang.t(live, "reason.wg-member"), null);
        return new Esito(Verdetto.TUA, "", null);
    }

    /**
     * Costruisci/rompi su questo blocco? Con Dio solo dove sei capo, e solo se WorldGuard lo permette.
     */
    boolean costruibile(OfflinePlayer player, boolean sneaking, Block block) {
        if (sneaking) return true;
        String esito = dio(player.getUniqueId(), block);
        // A null reply means Dio has no say. A failed call returns "estraneo:?", which refuses
        // building. Without WorldGuard, only Dio decides.
        return (esito == null || esito.startsWith("capo:")) && (!wg || Wg.costruisce(player, block.getLocation()));
    }

    /** Blocco-cartello per le coordinate chiave ("x,y,z") dello stesso mondo, o null se non valide. */
    private static Block cartello(World world, String chiave) {
        // For example, "10,64,-3" gives the block at (10, 64, -3) in the world of the checked
        // block. Any other count of parts gives null.
        String[] xyz = chiave.split(",");
        if (xyz.length != 3) return null;
        try {
            return world.getBlockAt(Integer.parseInt(xyz[0]), Integer.parseInt(xyz[1]), Integer.parseInt(xyz[2]));
        } catch (NumberFormatException guastato) {
            return null;
        }
    }

    /**
     * Chiedo a Dio il verdetto sul blocco. Se {@code magic} fallisce nego ("estraneo") e lo segnalo in
     * console, al massimo una volta al minuto.
     */
    private String dio(UUID uuid, Block block) {
        // A reloaded Dio is a different enabled instance found by name, and it gets hooked again.
        // If none is found, the old reference is kept.
        if (dio != null && !dio.isEnabled()) {
            Plugin vivo = Bukkit.getPluginManager().getPlugin("Dio");
            if (vivo != null && vivo != dio && vivo.isEnabled()) aggancia(vivo);
        }
        if (dio == null) return null;
        try {
            return (String) dioMagic.invoke(dio, uuid, block);
        } catch (ReflectiveOperationException | RuntimeException errore) {
            long adesso = System.currentTimeMillis();
            // erroreDio starts at 0, so the first failure is always logged. The second test keeps
            // warnings from going silent if the clock moves backwards.
            if (adesso - erroreDio >= 60_000L || adesso < erroreDio) {
                erroreDio = adesso;
                // Svolgo l'InvocationTargetException per loggare la causa vera.
                Throwable causa = errore instanceof InvocationTargetException vero && vero.getCause() != null
                        ? vero.getCause() : errore;
                plugin.getLogger().log(Level.WARNING,
                        Lang.t(null, "log.dio-error", "error", causa), causa);
            }
            // A failed call denies access rather than allowing it.
            return "estraneo:?";
        }
    }
}
