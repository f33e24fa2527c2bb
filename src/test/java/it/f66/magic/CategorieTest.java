package it.f66.magic;

import static org.junit.jupiter.api.Assertions.*;

import finto.Banco;
import java.nio.file.Path;
import org.bukkit.Material;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Le categorie: quale voce prende un materiale, il gruppo "vari", i nomi nella lingua. */
class CategorieTest {

    @TempDir Path cartella;

    @AfterEach
    void ripristina() {
        Lang.imposta("en");
        Banco b = Banco.corrente();
        if (b != null) b.spegni();
    }

    /** Le categorie da un config.yml scritto qui (un server avviato serve per i tag). */
    private Categorie categorie(String yaml) throws Exception {
        Banco.avvia(cartella);
        return new Categorie(Config.leggi(yaml));
    }

    private static String gruppo(Categorie c, Material m) {
        return c.di(m).gruppo().id();
    }

    /** Nome esatto > tag > jolly più lungo > @EDIBLE, a prescindere dall'ordine; a pari forza la voce letta prima. */
    @Test
    void prioritaDelleVoci() throws Exception {
        Categorie c = categorie("""
                m:
                  groups:
                    tutto: {items: ["@EDIBLE", BIRCH_PLANKS]}
                    jolly: {items: ["*_LOG", "COOKED_*", "*_WOOL"]}
                    tag: {items: ["#logs"]}
                    lungo: {items: ["COOKED_CH*", "*_WOOL"]}
                    esatto: {items: [BIRCH_PLANKS, oak_log, COOKED_BEEF]}
                """);
        assertEquals("m/esatto", gruppo(c, Material.OAK_LOG));
        assertEquals(1, c.di(Material.OAK_LOG).voce());
        assertEquals("m/esatto", gruppo(c, Material.COOKED_BEEF));
        assertEquals("m/tag", gruppo(c, Material.BIRCH_LOG));
        assertEquals("m/lungo", gruppo(c, Material.COOKED_CHICKEN));
        assertEquals("m/jolly", gruppo(c, Material.COOKED_MUTTON));
        assertEquals("m/jolly", gruppo(c, Material.WHITE_WOOL));
        assertEquals("m/tutto", gruppo(c, Material.APPLE));
        assertEquals("m/tutto", gruppo(c, Material.BIRCH_PLANKS));
        assertEquals("vari", gruppo(c, Material.STONE));
    }

    /** Senza un gruppo "vari" se ne aggiunge uno, in fondo, con i materiali senza posto elencati nel riassunto. */
    @Test
    void variPerISenzaPosto() throws Exception {
        Categorie c = categorie("m: {groups: {pietra: {items: [COBBLESTONE]}}}");
        assertEquals("vari", gruppo(c, Material.STONE));
        assertEquals("vari", c.foglie().get(c.foglie().size() - 1).id());
        assertTrue(c.riassunto().contains("In Misc for want of a place ("), c.riassunto());
        assertTrue(c.riassunto().contains(" STONE,"), c.riassunto());
        assertFalse(c.riassunto().contains(", COBBLESTONE,"), c.riassunto());
        // con un suo gruppo "vari", i senza posto vanno lì
        c = new Categorie(Config.leggi("m: {groups: {vari: {items: []}, pietra: {items: [COBBLESTONE]}}}"));
        assertEquals("m/vari", gruppo(c, Material.STONE));
    }

    /** Un nome lasciato com'è (l'italiano di serie) segue la lingua; uno cambiato dall'utente resta. */
    @Test
    void nomiDallaLingua() throws Exception {
        Lang.imposta("it");
        assertEquals("Legno", Categorie.nome("costruzione/legno", "Legno"));
        assertEquals("Legname", Categorie.nome("costruzione/legno", "Legname"));
        Lang.imposta("en");
        assertEquals("Wood", Categorie.nome("costruzione/legno", "Legno"));
        assertEquals("Legname", Categorie.nome("costruzione/legno", "Legname"));
        assertEquals("Wood", Categorie.nome("costruzione/legno", null));
        assertEquals("cose", Categorie.nome("mie/cose", null));
        assertEquals("Misc", categorie("m: {groups: {a: {items: [STONE]}}}").nodo("vari").nome());
    }
}
