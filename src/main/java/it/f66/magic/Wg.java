package it.f66.magic;

import com.sk89q.worldedit.bukkit.BukkitAdapter;
import com.sk89q.worldguard.LocalPlayer;
import com.sk89q.worldguard.WorldGuard;
import com.sk89q.worldguard.bukkit.WorldGuardPlugin;
import com.sk89q.worldguard.protection.ApplicableRegionSet;
import com.sk89q.worldguard.protection.FailedLoadRegionSet;
import com.sk89q.worldguard.protection.PermissiveRegionSet;
import com.sk89q.worldguard.protection.flags.Flags;
import com.sk89q.worldguard.protection.flags.StateFlag;
import com.sk89q.worldguard.protection.regions.ProtectedRegion;
import com.sk89q.worldguard.protection.regions.RegionQuery;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;

/**
 * Di servizio: WorldGuard. {@link #zona(OfflinePlayer, Location)} dice che
 * rapporto ha un giocatore con le regioni di un luogo,
 * {@link #costruisce(OfflinePlayer, Location)} se vi puo' costruire. Tra
 * {@link #inizio(OfflinePlayer)} e {@link #fine()} la {@link RegionQuery} e il
 * {@link LocalPlayer} del giocatore indicato vengono riusati.
 */
final class Wg {

    /** Quante chiamate a {@link #inizio(OfflinePlayer)} sono ancora aperte. */
    private static int aperte;
    /** Query condivisa finche' il passo e' aperto. */
    private static RegionQuery queryPasso;
    /** Il giocatore del passo aperto. */
    private static OfflinePlayer chiPasso;
    /** Il {@link LocalPlayer} di {@link #chiPasso}, creato al primo uso. */
    private static LocalPlayer lpPasso;


    /** Rapporto del giocatore con le regioni di un luogo. */
    enum Zona { LIBERA, CAPO, MEMBRO, ESTRANEO }

    private Wg() {
    }

    /** Apre un passo: le chiamate fino a {@link #fine()} condividono la query. */
    static void inizio(OfflinePlayer chiPasso) {
        // Only the outermost call sets up the shared query and player; nested calls just count, so
        // the player passed to an inner call is ignored.
        if (aperte++ > 0) {
            return;
        }
        queryPasso = WorldGuard.getInstance().getPlatform()
                .getRegionContainer().createQuery();
        Wg.chiPasso = chiPasso;
        // The wrapper is built lazily on first use for this player.
        lpPasso = null;
    }

    /** Chiude un passo; all'ultimo libera la query condivisa. */
    static void fine() {
        // A call to fine() without a matching inizio() does nothing, so the counter never drops
        // below zero; only the last close clears the shared state.
        if (aperte == 0 || --aperte > 0) {
            return;
        }
        queryPasso = null;
        chiPasso = null;
        lpPasso = null;
    }

    /** La query del passo aperto, altrimenti una nuova. */
    private static RegionQuery query() {
        return queryPasso != null ? queryPasso
                : WorldGuard.getInstance().getPlatform().getRegionContainer()
                        .createQuery();
    }

    /** Il {@link LocalPlayer} del giocatore, riusato se e' quello del passo aperto. */
    private static LocalPlayer giocatore(OfflinePlayer chi) {
        // The comparison is by reference: another object for the same player gets a fresh wrapper,
        // as does every call outside an open passo.
        if (queryPasso == null || chi != chiPasso) {
            return avvolgi(chi);
        }
        if (lpPasso == null) {
            lpPasso = avvolgi(chi);
        }
        return lpPasso;
    }

    private static LocalPlayer avvolgi(OfflinePlayer chi) {
        WorldGuardPlugin inst = WorldGuardPlugin.inst();
        return chi instanceof Player p
                ? inst.wrapPlayer(p) : inst.wrapOfflinePlayer(chi);
    }

    /** Il rapporto del giocatore con le regioni nel luogo dato. */
    static Zona zona(OfflinePlayer chi, Location dove) {
        LocalPlayer lp = giocatore(chi);
        RegionQuery q = query();
        var loc = BukkitAdapter.adapt(dove);
        ApplicableRegionSet r = q.getApplicableRegions(loc);
        if (r instanceof FailedLoadRegionSet) {
            return Zona.ESTRANEO; // impossibile stabilire il proprietario
        }
        if (r instanceof PermissiveRegionSet) {
            return Zona.LIBERA; // nessuna protezione
        }
        // serve l'accesso agli scrigni
        if (!q.testBuild(loc, lp, Flags.CHEST_ACCESS)) {
            return Zona.ESTRANEO;
        }
        // This is reached only after the chest-access test, so a place with no regions where that
        // test fails is still ESTRANEO.
        if (r.size() == 0) {
            return Zona.LIBERA; // nessuna regione
        }
        return capo(r, lp);
    }

    private static Zona capo(ApplicableRegionSet dentro, LocalPlayer lp) {
        // Le regioni genitrici di altre regioni presenti non contano.
        Set<ProtectedRegion> padri = new HashSet<>();
        // Every ancestor along each parent chain is collected, even if it is not in the set
        // itself.
        for (ProtectedRegion r : dentro) {
            ProtectedRegion p = r.getParent();
            while (p != null) {
                padri.add(p);
                p = p.getParent();
            }
        }
        int top = Integer.MIN_VALUE;
        // Priorita' massima tra le regioni che contano.
        for (ProtectedRegion r : dentro) {
            if (conta(r, padri)) {
                top = Math.max(top, r.getPriority());
            }
        }
        // If every region is a parent or passthrough, the place counts as free.
        if (top == Integer.MIN_VALUE) {
            return Zona.LIBERA;
        }
        // Capo solo se proprietario di tutte le regioni con priorita' massima.
        for (ProtectedRegion r : dentro) {
            // Example: A (priority 10, owned), B (priority 10, not owned) gives MEMBRO; A (10,
            // owned), C (5, not owned) gives CAPO.
            if (conta(r, padri)
                    && r.getPriority() == top
                    && !r.isOwner(lp)) {
                return Zona.MEMBRO;
            }
        }
        return Zona.CAPO;
    }

    /** Una regione conta se non e' genitrice di un'altra e non ha PASSTHROUGH su ALLOW. */
    private static boolean conta(ProtectedRegion r, Set<ProtectedRegion> padri) {
        // An unset PASSTHROUGH is not ALLOW, so that region counts; DENY counts too.
        return !padri.contains(r)
                && r.getFlag(Flags.PASSTHROUGH)
                        != StateFlag.State.ALLOW;
    }

    /** Se il giocatore puo' costruire nel luogo dato. */
    static boolean costruisce(OfflinePlayer chi, Location dove) {
        var lp = giocatore(chi);
        RegionQuery q = query();
        var loc = BukkitAdapter.adapt(dove);
        var r = q.getApplicableRegions(loc);
        if (r instanceof PermissiveRegionSet) {
            return true; // nessuna protezione
        }
        if (r instanceof FailedLoadRegionSet) {
            return false; // meglio dire di no
        }
        return q.testBuild(loc, lp);
    }
}
