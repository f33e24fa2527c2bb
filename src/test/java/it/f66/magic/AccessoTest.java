package it.f66.magic;

import static org.junit.jupiter.api.Assertions.*;

import com.sk89q.worldguard.bukkit.WorldGuardPlugin;
import com.sk89q.worldguard.protection.flags.Flags;
import com.sk89q.worldguard.protection.flags.StateFlag;
import com.sk89q.worldguard.protection.regions.ProtectedRegion;
import dio.Dio;
import dio.DioVecchio;
import finto.Banco;
import finto.Giocatore;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.TileState;
import org.bukkit.inventory.ItemStack;
import org.bukkit.persistence.PersistentDataType;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Job 11: le regole d'accesso (Dio, WorldGuard, assedio, cavalli, admin accucciato). */
class AccessoTest {

    @TempDir Path cartella;
    Banco b;
    Giocatore ann, bob;
    Dio dio = new Dio();
    WorldGuardPlugin wg;
    Accesso acc;

    @AfterEach
    void spegni() {
        b.spegni();
    }

    /** Il banco con Magic; WorldGuard (se chiesto) prima di Magic, Dio dopo, come da PluginEnableEvent. */
    private void avvia(boolean conWg) {
        b = Banco.avvia(cartella);
        if (conWg) wg = b.abilita(new WorldGuardPlugin(), "WorldGuard");
        acc = ((Magic) b.carica()).accesso;
        b.abilita(dio, "Dio");
        ann = b.entra("Ann");
        bob = b.entra("Bob");
    }

    private Block cassa(int x) {
        return b.piazza(Material.CHEST, x, 64, 0, BlockFace.NORTH);
    }

    private Accesso.Esito esito(Giocatore chi, boolean accucciato, Block... blocchi) {
        return acc.blocchi(chi, accucciato, List.of(blocchi));
    }

    private void zona(String nome, int x, UUID capo, UUID... membri) {
        dio.zona(nome, "world", x, 0, -5, x, 100, 5, capo, membri);
    }

    private ProtectedRegion regione(String id, int x, int priorita, UUID padrone) {
        ProtectedRegion r = wg.regione("world", id, x, 0, -5, x, 100, 5);
        r.setPriority(priorita);
        if (padrone != null) r.getOwners().addPlayer(padrone);
        return r;
    }

    /** Segna il forziere come cassa della prova d'assedio. */
    private static void assedio(Block c) {
        ((TileState) c.getState(false)).getPersistentDataContainer()
                .set(Accesso.CASSA_ASSEDIO, PersistentDataType.STRING, "x");
    }

    /** /riordina force nella zona di Dio di un altro: Dio acceso dopo Magic viene agganciato. */
    @Test
    void forzaNellaZonaAltrui() {
        avvia(false);
        Block c = cassa(0);
        b.metti(c, 5, new ItemStack(Material.STONE, 10));
        zona("Fortezza", 0, bob.getUniqueId());
        ann.guarda(c).comando("/riordina force");
        assertEquals(List.of("Not yours to sort: in the zone Fortezza."), ann.messaggi());
        assertEquals(Material.STONE, b.contenuto(c)[5].getType());
        // op senza accucciarsi: rifiutato; op accucciato: passa la zona
        ann.op(true).comando("/riordina force");
        assertEquals(ann.messaggi().get(0), ann.messaggi().get(1));
        ann.accucciato(true).comando("/riordina force");
        assertEquals("Sorted.", ann.messaggi().get(2));
        assertEquals(Material.STONE, b.contenuto(c)[0].getType());
    }

    /** Un Dio senza magic è troppo vecchio: niente storage, niente riordino alla chiusura. */
    @Test
    void dioVecchioRifiuta() {
        b = Banco.avvia(cartella);
        b.carica();
        b.abilita(new DioVecchio(), "Dio");
        ann = b.entra("Ann");
        Block c = cassa(0);
        b.metti(c, 5, new ItemStack(Material.STONE, 10));
        ann.guarda(c).comando("/riordina storage");
        b.tick(50);
        assertEquals(List.of("Storage is off: the Dio plug-in is too old."), ann.messaggi());
        ann.apri(c);
        ann.chiudi();
        assertEquals(Material.STONE, b.contenuto(c)[5].getType());
    }

    /** Ogni forma della risposta di Dio, e il forziere d'assedio prima di tutto. */
    @Test
    void risposteDiDio() {
        avvia(false);
        UUID a = ann.getUniqueId(), o = bob.getUniqueId();
        Block sp = cassa(0), tua = cassa(2), fid = cassa(4), alt = cassa(6), capo = cassa(8), memb = cassa(10),
                estr = cassa(12), libera = cassa(14), ass = cassa(16);
        dio.speciale(sp);
        Block cartello = b.blocco(2, 65, 0);
        dio.chiave(cartello, "Ann", a, List.of(), tua);
        dio.chiave(b.blocco(4, 65, 0), "Bob", o, List.of(a), fid);
        dio.chiave(b.blocco(6, 65, 0), "Bob", o, List.of(), alt);
        zona("Casa", 8, a);
        zona("Borgo", 10, o, a);
        zona("Rocca", 12, o);
        zona("Mia", 16, a);
        assedio(ass);

        assertEquals(new Accesso.Esito(Accesso.Verdetto.SPECIALE, "protected by Dio", null), esito(ann, false, sp));
        assertEquals(new Accesso.Esito(Accesso.Verdetto.TUA, "", cartello), esito(ann, false, tua));
        assertEquals(new Accesso.Esito(Accesso.Verdetto.APRIBILE, "under the key of Bob", null), esito(ann, false, fid));
        assertEquals(new Accesso.Esito(Accesso.Verdetto.CHIUSA, "under the key of Bob", null), esito(ann, false, alt));
        assertEquals(Accesso.Verdetto.TUA, esito(ann, false, capo).verdetto());
        assertEquals(new Accesso.Esito(Accesso.Verdetto.APRIBILE, "in the zone Borgo, where you are a member", null),
                esito(ann, false, memb));
        assertEquals(new Accesso.Esito(Accesso.Verdetto.CHIUSA, "in the zone Rocca", null), esito(ann, false, estr));
        assertEquals(Accesso.Verdetto.TUA, esito(ann, false, libera).verdetto());
        // il forziere d'assedio batte anche la zona di cui si è capo
        assertEquals(new Accesso.Esito(Accesso.Verdetto.SPECIALE, "a siege chest", null), esito(ann, false, ass));
    }

    /** L'admin accucciato passa chiavi, zone e WorldGuard, ma non lo speciale né l'assedio. */
    @Test
    void adminAccucciato() {
        avvia(true);
        Block alt = cassa(0), estr = cassa(2), wgNo = cassa(4), sp = cassa(6);
        Block cartello = b.blocco(0, 65, 0);
        dio.chiave(cartello, "Bob", bob.getUniqueId(), List.of(), alt);
        zona("Rocca", 2, bob.getUniqueId());
        regione("r", 4, 0, bob.getUniqueId());
        dio.speciale(sp);
        // il cartello della chiave resta indicato
        assertEquals(new Accesso.Esito(Accesso.Verdetto.TUA, "", cartello), esito(ann, true, alt));
        assertEquals(Accesso.Verdetto.TUA, esito(ann, true, estr).verdetto());
        assertEquals(Accesso.Verdetto.TUA, esito(ann, true, wgNo).verdetto());
        assertTrue(acc.costruibile(ann, true, wgNo));
        assertEquals(Accesso.Verdetto.SPECIALE, esito(ann, true, sp).verdetto());
        Block ass = cassa(8);
        assedio(ass);
        assertEquals(Accesso.Verdetto.SPECIALE, esito(ann, true, ass).verdetto());
    }

    /** Dio guasto: si nega (estraneo:?), un solo avviso nel log per più chiamate. */
    @Test
    void dioGuastoRifiuta() {
        avvia(false);
        Block c = cassa(0);
        dio.guasto(true);
        assertEquals(new Accesso.Esito(Accesso.Verdetto.CHIUSA, "in the zone ?", null), esito(ann, false, c));
        assertFalse(acc.costruibile(ann, false, c));
        assertEquals(1, b.registro("Magic").stream()
                .filter(r -> r.startsWith("[Magic] WARNING: Dio did not answer: java.lang.IllegalStateException: Dio guasto"))
                .count());
    }

    /** Costruire: con Dio solo da capo o senza risposta, e solo dove WorldGuard lascia costruire. */
    @Test
    void costruibile() {
        avvia(true);
        UUID a = ann.getUniqueId(), o = bob.getUniqueId();
        zona("Casa", 0, a);
        zona("Borgo", 1, o, a);
        zona("Rocca", 2, o);
        dio.chiave(b.blocco(3, 65, 0), "Ann", a, List.of(), b.blocco(3, 64, 0));
        assertTrue(acc.costruibile(ann, false, b.blocco(0, 64, 0)));
        assertFalse(acc.costruibile(ann, false, b.blocco(1, 64, 0)));
        assertFalse(acc.costruibile(ann, false, b.blocco(2, 64, 0)));
        assertFalse(acc.costruibile(ann, false, b.blocco(3, 64, 0)));
        assertTrue(acc.costruibile(ann, false, b.blocco(9, 64, 0)));
        // WorldGuard: Dio tace, ma la regione di Bob nega; da membro si costruisce
        ProtectedRegion r = regione("r", 9, 0, o);
        assertFalse(acc.costruibile(ann, false, b.blocco(9, 64, 0)));
        r.getMembers().addPlayer(a);
        assertTrue(acc.costruibile(ann, false, b.blocco(9, 64, 0)));
        // capo in Dio non basta contro WorldGuard
        regione("s", 0, 0, o);
        assertFalse(acc.costruibile(ann, false, b.blocco(0, 64, 0)));
    }

    /** Tra più blocchi vince il verdetto più severo; a pari verdetto quello col cartello della chiave. */
    @Test
    void peggioreTraIBlocchi() {
        avvia(false);
        UUID a = ann.getUniqueId();
        Block capo = cassa(0), tua = cassa(2), estr = cassa(4), sp = cassa(6);
        Block cartello = b.blocco(2, 65, 0);
        zona("Casa", 0, a);
        dio.chiave(cartello, "Ann", a, List.of(), tua);
        zona("Rocca", 4, bob.getUniqueId());
        dio.speciale(sp);
        assertEquals(cartello, esito(ann, false, capo, tua).cartelloKey());
        assertEquals(cartello, esito(ann, false, tua, capo).cartelloKey());
        assertEquals(Accesso.Verdetto.CHIUSA, esito(ann, false, tua, estr).verdetto());
        assertEquals(Accesso.Verdetto.CHIUSA, esito(ann, false, estr, capo).verdetto());
        assertEquals(Accesso.Verdetto.SPECIALE, esito(ann, false, estr, sp).verdetto());
        assertEquals(new Accesso.Esito(Accesso.Verdetto.TUA, "", null), esito(ann, false));
    }

    /** Regioni di WorldGuard: padroni della priorità più alta, membri, estranei, genitrici e passthrough. */
    @Test
    void zoneWorldGuard() {
        avvia(true);
        UUID a = ann.getUniqueId(), o = bob.getUniqueId();
        assertEquals(Accesso.Verdetto.TUA, esito(ann, false, cassa(0)).verdetto());
        // padrona della regione più alta, non di quella più bassa
        regione("alta", 2, 10, a);
        regione("bassa", 2, 0, o);
        assertEquals(Accesso.Verdetto.TUA, esito(ann, false, cassa(2)).verdetto());
        // padrona della più bassa, membro della più alta
        regione("bassa2", 4, 0, a);
        regione("alta2", 4, 10, o).getMembers().addPlayer(a);
        assertEquals(new Accesso.Esito(Accesso.Verdetto.APRIBILE, "in a WorldGuard region you are a member of", null),
                esito(ann, false, cassa(4)));
        // estranea: chiusa anche se Dio la fa capo
        regione("r", 6, 0, o);
        zona("Casa", 6, a);
        assertEquals(new Accesso.Esito(Accesso.Verdetto.CHIUSA, "WorldGuard does not allow it here", null),
                esito(ann, false, cassa(6)));
        // estranea ma con chest-access: apribile
        regione("aperta", 8, 0, o).setFlag(Flags.CHEST_ACCESS, StateFlag.State.ALLOW);
        assertEquals(Accesso.Verdetto.APRIBILE, esito(ann, false, cassa(8)).verdetto());
        // la genitrice (più alta, di Bob) non conta
        regione("figlia", 10, 0, a).setParent(regione("madre", 10, 10, o));
        assertEquals(Accesso.Verdetto.TUA, esito(ann, false, cassa(10)).verdetto());
        // la passthrough (più alta, di Bob) non conta
        regione("pass", 12, 10, o).setFlag(Flags.PASSTHROUGH, StateFlag.State.ALLOW);
        regione("mia", 12, 0, a);
        assertEquals(Accesso.Verdetto.TUA, esito(ann, false, cassa(12)).verdetto());
        // regioni non caricate: chiusa anche dove non c'è nessuna regione
        wg.guasto("world", true);
        assertEquals(Accesso.Verdetto.CHIUSA, esito(ann, false, cassa(0)).verdetto());
    }

    /** Un cavallo è tuo solo se ne sei il padrone; un'altra entità vale come il blocco su cui sta. */
    @Test
    void entitaCavallo() {
        avvia(false);
        var asino = b.asino(0.5, 64, 0.5, ann.getUniqueId());
        assertEquals(Accesso.Verdetto.TUA, acc.entita(ann, asino).verdetto());
        assertEquals(new Accesso.Esito(Accesso.Verdetto.CHIUSA, "it is not your animal", null), acc.entita(bob, asino));
        assertEquals(Accesso.Verdetto.CHIUSA, acc.entita(ann, b.asino(0.5, 64, 0.5, null)).verdetto());
        zona("Rocca", 0, bob.getUniqueId());
        assertEquals(Accesso.Verdetto.CHIUSA, acc.entita(ann, b.carrello(0.5, 64, 0.5)).verdetto());
    }
}
