/*
 * Drives the storage command of the Magic plug-in on a test server: a player looks at a chest,
 * runs /riordina storage to get a plan book, then /riordina confirm or /riordina cancel. Each test
 * calls avvia, which starts a fresh server in its own subfolder and fills the shared fields b,
 * magic and ann, so every helper needs avvia first. comando runs a command and returns the newest
 * book, while messaggio returns the newest chat line, which is where refusals that produce no book
 * appear. cassa, quanti and cartelli build chests and count items or signs before and after a run.
 */
package it.f66.magic;

import static org.junit.jupiter.api.Assertions.*;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;

import dio.Dio;
import finto.Banco;
import finto.Giocatore;
import net.kyori.adventure.text.Component;
import org.bukkit.GameMode;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.Sign;
import org.bukkit.block.sign.Side;
import org.bukkit.inventory.ItemStack;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.java.JavaPlugin;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Lo storage: piano, conferma, annullo, e i loro rifiuti. */
class MagazzinoTest {

    @TempDir
    Path dir;
    Banco b;
    JavaPlugin magic;
    Giocatore ann;

    /**
     * Shuts down only the server held in b; a test that starts a second server must shut the first
     * one itself.
     */
    @AfterEach
    void spegni() {
        if (b != null) b.spegni();
    }

    /** Server nuovo nella sottocartella, con config.yml del jar cambiata a coppie (da, a). */
    private void avvia(String cartella, String... cambi) throws IOException {
        // Each start gets its own subfolder, so one server's files cannot affect the next start in
        // the same test.
        Path radice = dir.resolve(cartella);
        // With no pairs nothing is written, and the server starts with whatever config the plug-in
        // sets up itself.
        if (cambi.length > 0) {
            String config;
            try (InputStream in = getClass().getClassLoader().getResourceAsStream("config.yml")) {
                config = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
            // Pairs are read as (da, a), and String.replace changes every literal match. An odd
            // count throws on cambi[i + 1], and text that is not found leaves the config unchanged
            // without error. For example, "storage-radius: 6" to "storage-radius: 4" changes the
            // default radius.
            for (int i = 0; i < cambi.length; i += 2) config = config.replace(cambi[i], cambi[i + 1]);
            // The file must exist before carica, so the plug-in reads the changed values when it
            // loads.
            Files.createDirectories(radice.resolve("Magic"));
            Files.writeString(radice.resolve("Magic/config.yml"), config);
        }
        b = Banco.avvia(radice);
        magic = b.carica();
        ann = b.entra("Ann");
    }

    /** Una cassa verso nord a (x, 64, z) con n oggetti nella prima casella. */
    private Block cassa(int x, int z, Material m, int n) {
        // The chest faces north, so its front spot is at z - 1; that is where the tests look for a
        // placed sign.
        Block c = b.piazza(Material.CHEST, x, 64, z, BlockFace.NORTH);
        b.metti(c, 0, new ItemStack(m, n));
        return c;
    }

    /** Guarda il blocco, lancia il comando, lascia correre i tick; ritorna l'ultimo libro. */
    private String comando(Block guardato, String riga) {
        ann.guarda(guardato);
        ann.comando(riga);
        // A scan can span several ticks; 200 ticks let it finish before the newest book is read.
        b.tick(200);
        return libro();
    }

    private String libro() {
        List<List<String>> libri = ann.libri();
        // Joins the pages of the newest book with line breaks; if no new book arrives, an older
        // one is returned.
        return libri.isEmpty() ? "" : String.join("\n", libri.get(libri.size() - 1));
    }

    private String messaggio() {
        List<String> m = ann.messaggi();
        return m.isEmpty() ? "" : m.get(m.size() - 1);
    }

    private int cartelli() {
        int n = 0;
        // Sums oak signs over every slot and skips empty (null) slots, so stacks split across
        // slots count together.
        for (ItemStack it : ann.getInventory().getContents()) {
            if (it != null && it.getType() == Material.OAK_SIGN) n += it.getAmount();
        }
        return n;
    }

    private int quanti(Block c, Material m) {
        int n = 0;
        // Adds up every stack of m in the block, so the total stays the same however the sort
        // spreads it.
        for (ItemStack it : b.contenuto(c)) {
            if (it != null && it.getType() == m) n += it.getAmount();
        }
        return n;
    }

    /** Il libro del piano: casse (doppie contate), cartelli, chiavi, escluse; raggio di serie o dato. */
    @Test
    void pianoDelMagazzino() throws IOException {
        avvia("p");
        Dio dio = b.abilita(new Dio(), "Dio");
        Block a = cassa(0, 0, Material.STONE, 10);
        b.metti(a, 1, new ItemStack(Material.OAK_LOG, 5));
        // The two adjacent chests at x 3 and 4 form the double chest that the plan counts.
        b.piazza(Material.CHEST, 3, 64, 0, BlockFace.NORTH);
        b.piazza(Material.CHEST, 4, 64, 0, BlockFace.NORTH);
        Block k = cassa(0, 3, Material.BREAD, 5);
        Block targa = b.piazza(Material.OAK_WALL_SIGN, 0, 64, 4, BlockFace.SOUTH);
        // The wall sign next to chest k is registered for Ann, and the plan counts it under key
        // signs to update.
        dio.chiave(targa, "Ann", ann.getUniqueId(), List.of(), k);
        // This chest is marked with loot not yet generated; the plan lists it as a problem instead
        // of sorting it.
        b.tesoro(b.piazza(Material.CHEST, -3, 64, 0, BlockFace.NORTH), true);
        cassa(7, 0, Material.DIRT, 1); // outside the default radius 6
        ann.dai(new ItemStack(Material.OAK_SIGN, 4));

        String piano = comando(a, "/riordina storage");
        assertTrue(piano.contains("Radius 6 around 0 64 0"), piano);
        assertTrue(piano.contains("3 chests, 1 double"), piano);
        assertTrue(piano.contains("2 new signs (you have 4)"), piano);
        assertTrue(piano.contains("Key signs to update: 1"), piano);
        assertTrue(piano.contains("-3 64 0: loot not generated yet"), piano);
        assertFalse(piano.contains("7 64 0"), piano);
        // The plan writes nothing.
        assertEquals(10, quanti(a, Material.STONE));
        // The spot in front of a is still air, so the plan placed no sign.
        assertEquals(Material.AIR, b.blocco(0, 64, -1).getType());

        // Radius 8 reaches the chest at x 7, which raises the count from 3 chests to 4.
        assertTrue(comando(a, "/riordina storage 8").contains("4 chests, 1 double"));
    }

    /** Tutto quello che ferma il piano, nel libro o in un messaggio. */
    @Test
    void pianoRifiutato() throws IOException {
        // The default radius becomes 4 and the maximum 9, so "0", "10" and "x" all get the message
        // with range 1 to 9.
        avvia("r", "storage-radius: 6", "storage-radius: 4", "storage-max-radius: 15", "storage-max-radius: 9");
        Dio dio = b.abilita(new Dio(), "Dio");
        UUID bob = Giocatore.uuid("Bob");
        ann.dai(new ItemStack(Material.OAK_SIGN, 16));

        for (String raggio : new String[] {"0", "10", "x"}) {
            // The chests sit 100 blocks apart, and with radius 4 each plan sees only the chest it
            // starts from (plus its neighbour at x + 2).
            comando(cassa(-100, 0, Material.STONE, 1), "/riordina storage " + raggio);
            assertEquals("The radius is a number from 1 to 9 (default 4).", messaggio());
        }
        comando(b.piazza(Material.STONE, -200, 64, 0), "/riordina storage");
        assertEquals("Look at a chest or barrel of the storage room, within 5 blocks.", messaggio());

        Block c = cassa(0, 0, Material.STONE, 1);
        // Zone Z1 covers only the chest being looked at and is owned by Bob.
        dio.zona("Z1", "world", 0, 64, 0, 0, 64, 0, bob);
        assertTrue(comando(c, "/riordina storage").contains("The chest you look at is not yours: in the zone Z1."));

        c = cassa(100, 0, Material.STONE, 1);
        cassa(102, 0, Material.STONE, 1);
        // Z2 covers only the neighbour at x 102; being a member of the zone is still not enough.
        dio.zona("Z2", "world", 102, 64, 0, 102, 64, 0, bob, ann.getUniqueId());
        assertTrue(comando(c, "/riordina storage")
                .contains("102 64 0 is not yours: in the zone Z2, where you are a member."));

        c = cassa(200, 0, Material.STONE, 1);
        // A sign that is already next to the chest, at z + 1, stops the plan.
        b.piazza(Material.OAK_WALL_SIGN, 200, 64, 1, BlockFace.SOUTH);
        assertTrue(comando(c, "/riordina storage").contains("200 64 0: remove the sign at 200 64 1."));

        // A barrel facing down has no front face where a wall sign could go.
        Block barile = b.piazza(Material.BARREL, 300, 64, 0, BlockFace.DOWN);
        b.metti(barile, 0, new ItemStack(Material.STONE, 1));
        assertTrue(comando(barile, "/riordina storage")
                .contains("300 64 0: a barrel facing down has no room for a sign"));

        c = cassa(400, 0, Material.STONE, 1);
        // Stone on the front spot leaves no free place for the sign.
        b.piazza(Material.STONE, 400, 64, -1);
        assertTrue(comando(c, "/riordina storage").contains("400 64 0: no free spot for a sign in front"));

        c = cassa(500, 0, Material.STONE, 1);
        // The zone covers only the front spot, so the chest is Ann's but she cannot build the sign
        // there.
        dio.zona("Z3", "world", 500, 64, -1, 500, 64, -1, bob);
        assertTrue(comando(c, "/riordina storage").contains("500 64 0: you cannot build in front of it"));

        // Clearing slot 0 leaves Ann without signs, which the next plan reports as an error.
        ann.getInventory().setItem(0, null);
        assertTrue(comando(cassa(600, 0, Material.STONE, 1), "/riordina storage")
                .contains("You need a sign: take one with you."));
        // A plan with errors cannot be confirmed.
        ann.comando("/riordina confirm");
        assertTrue(messaggio().startsWith("No plan to confirm"));
    }

    /** La conferma scrive casse, cartelli nuovi, Magic e chiave, e apre il resoconto. */
    @Test
    void confermaDelMagazzino() throws IOException {
        avvia("c");
        Dio dio = b.abilita(new Dio(), "Dio");
        Block a = cassa(0, 0, Material.STONE, 10);
        b.metti(a, 1, new ItemStack(Material.OAK_LOG, 5));
        Block k = b.piazza(Material.CHEST, 0, 64, 3, BlockFace.NORTH);
        Block targa = b.piazza(Material.OAK_WALL_SIGN, 0, 64, 4, BlockFace.SOUTH);
        dio.chiave(targa, "Ann", ann.getUniqueId(), List.of(), k);
        ann.dai(new ItemStack(Material.OAK_SIGN, 4));

        // Confirm acts on the plan left pending by this earlier storage call.
        comando(a, "/riordina storage");
        String resoconto = comando(a, "/riordina confirm");
        assertTrue(resoconto.contains("Storage done"), resoconto);
        assertTrue(resoconto.contains("New signs: 1"), resoconto);
        assertTrue(resoconto.contains("Signs updated: 1"), resoconto);
        // One category per chest, nothing lost.
        assertEquals(10, quanti(a, Material.STONE) + quanti(k, Material.STONE));
        assertEquals(5, quanti(a, Material.OAK_LOG) + quanti(k, Material.OAK_LOG));
        // After sorting, chest a holds at most one of the two categories.
        assertTrue(quanti(a, Material.STONE) == 0 || quanti(a, Material.OAK_LOG) == 0);
        Block posto = b.blocco(0, 64, -1);
        assertEquals(Material.OAK_WALL_SIGN, posto.getType());
        Sign cartello = (Sign) posto.getState();
        // The new sign glows, is waxed, and carries a string under the plug-in's "etichetta" key.
        assertTrue(cartello.getSide(Side.FRONT).isGlowingText());
        assertTrue(cartello.isWaxed());
        assertNotNull(cartello.getPersistentDataContainer()
                .get(new NamespacedKey(magic, "etichetta"), PersistentDataType.STRING));
        // Four signs were given and one was placed, which leaves 3.
        assertEquals(3, cartelli());
        assertEquals(List.of("", "", ""), b.righe(targa).subList(0, 3));
        // The key sign keeps three blank lines, and its fourth line names the category that ended
        // up in k.
        assertEquals(quanti(k, Material.STONE) > 0 ? "Stone" : "Wood", b.righe(targa).get(3));

        // Second run, in creative, with a new chest: the stale Magic sign is rewritten, a sign is
        // placed on the new chest and none is taken from the inventory.
        List<String> righe = b.righe(posto);
        cartello.getSide(Side.FRONT).line(0, Component.text("vecchio"));
        // update(true, false) forces the change onto the block without applying physics.
        cartello.update(true, false);
        Block nuova = cassa(3, 0, Material.BREAD, 5);
        ann.modalita(GameMode.CREATIVE);
        comando(a, "/riordina storage");
        resoconto = comando(a, "/riordina confirm");
        assertTrue(resoconto.contains("New signs: 1"), resoconto);
        // Two signs are updated: the key sign and the Magic sign that was changed.
        assertTrue(resoconto.contains("Signs updated: 2"), resoconto);
        assertEquals(righe, b.righe(posto));
        assertEquals(Material.OAK_WALL_SIGN, b.blocco(3, 64, -1).getType());
        // In creative mode the new sign on the added chest takes nothing from the inventory, so
        // the count stays at 3.
        assertEquals(3, cartelli());
        assertEquals(5, quanti(a, Material.BREAD) + quanti(k, Material.BREAD) + quanti(nuova, Material.BREAD));
    }

    /** Niente in attesa, piano cambiato, cartelli spariti, piano scaduto. */
    @Test
    void confermaRifiutata() throws IOException, InterruptedException {
        avvia("r1");
        ann.comando("/riordina confirm");
        // The message quotes the configured lifetime, 30 seconds by default.
        assertEquals("No plan to confirm: plans last 30 seconds, run /riordina storage again.", messaggio());

        Block a = cassa(0, 0, Material.STONE, 10);
        ann.dai(new ItemStack(Material.OAK_SIGN, 2));
        comando(a, "/riordina storage");
        // Adding bread after the plan makes the chests differ from the scan, so confirm must
        // refuse.
        b.metti(a, 5, new ItemStack(Material.BREAD, 3));
        comando(a, "/riordina confirm");
        assertEquals("The chests changed since the plan: run /riordina storage again.", messaggio());
        assertEquals(Material.BREAD, b.contenuto(a)[5].getType());
        // The refused confirm placed no sign in front of the chest.
        assertEquals(Material.AIR, b.blocco(0, 64, -1).getType());

        comando(a, "/riordina storage");
        // Ann loses her signs between plan and confirm, and confirm checks again and refuses.
        ann.getInventory().setItem(0, null);
        assertTrue(comando(a, "/riordina confirm").contains("You need a sign"));
        assertEquals(Material.BREAD, b.contenuto(a)[5].getType());

        // avvia overwrites b, so the first server must be shut down here or it would stay running.
        b.spegni();
        avvia("r2", "confirm-seconds: 30", "confirm-seconds: 0");
        a = cassa(0, 0, Material.STONE, 10);
        b.metti(a, 5, new ItemStack(Material.BREAD, 3));
        ann.dai(new ItemStack(Material.OAK_SIGN, 2));
        comando(a, "/riordina storage");
        // With a lifetime of 0 seconds, waiting 5 ms makes the plan expire before confirm.
        Thread.sleep(5);
        comando(a, "/riordina confirm");
        assertEquals("No plan to confirm: plans last 0 seconds, run /riordina storage again.", messaggio());
        assertEquals(Material.BREAD, b.contenuto(a)[5].getType());
        // Both signs are still in the inventory, so the expired plan used none of them.
        assertEquals(2, cartelli());
    }

    /** L'annullo e l'uscita scartano il piano in attesa e la scansione in corso. */
    @Test
    void annullaLoStorage() throws IOException {
        avvia("a");
        ann.comando("/riordina cancel");
        assertEquals("Nothing to cancel.", messaggio());
        Block a = cassa(100, 0, Material.STONE, 5);
        ann.dai(new ItemStack(Material.OAK_SIGN, 4));
        comando(a, "/riordina storage");
        ann.comando("/riordina cancel");
        assertEquals("Storage cancelled.", messaggio());
        ann.comando("/riordina confirm");
        assertTrue(messaggio().startsWith("No plan to confirm"));
        comando(a, "/riordina storage");
        // Quitting drops the pending plan; svuotaPosta clears old lines so messaggio reads only
        // the reply to the new confirm.
        ann.esce();
        b.entra("Ann");
        ann.svuotaPosta();
        ann.comando("/riordina confirm");
        assertTrue(messaggio().startsWith("No plan to confirm"));

        // A room so big that its scan needs many ticks: no plan book may come after cancel or quit.
        Material[] roba = {Material.STONE, Material.WHEAT_SEEDS, Material.IRON_INGOT, Material.BREAD};
        // 31 by 9 by 7 positions give 1953 barrels, so the scan needs many ticks. (i + x + y) & 3
        // always gives an index from 0 to 3, even for negative x; for example x -15, y 60, i 0
        // gives 45 & 3 = 1, which is WHEAT_SEEDS.
        for (int x = -15; x <= 15; x++) {
            for (int y = 60; y <= 68; y++) {
                for (int z = -3; z <= 3; z++) {
                    Block barile = b.piazza(Material.BARREL, x, y, z, BlockFace.NORTH);
                    for (int i = 0; i < 4; i++) b.metti(barile, i, new ItemStack(roba[(i + x + y) & 3], 3));
                }
            }
        }
        int libri = ann.libri().size();
        ann.guarda(b.blocco(0, 64, 0));
        // No ticks run between the command and the check, so the scan cannot have finished yet.
        ann.comando("/riordina storage 15");
        assertEquals(libri, ann.libri().size(), "the scan should still be running");
        ann.comando("/riordina cancel");
        assertEquals("Storage cancelled.", messaggio());
        // After cancel, 200 ticks would be enough for the scan to finish, yet no plan book
        // arrives.
        b.tick(200);
        assertEquals(libri, ann.libri().size());

        ann.comando("/riordina storage 15");
        assertEquals(libri, ann.libri().size(), "the scan should still be running");
        // Quitting while the scan is running must discard it just as cancel does.
        ann.esce();
        b.entra("Ann");
        b.tick(200);
        assertEquals(libri, ann.libri().size());
    }
}
