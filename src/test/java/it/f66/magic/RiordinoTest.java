/*
 * Tests for the container-sorting feature, run on a Banco server started in a temporary folder,
 * with players who open, close and type commands. They cover sorting on close, the cases where
 * closing leaves contents alone, the one-time welcome book, the refusals and results of /riordina
 * force, and /riordina inventory. Most checks follow one pattern: disordina scatters a known mix,
 * a close or command triggers the work, then ordinato checks the sorted layout or intatto checks
 * that nothing moved. Every test builds its own world, and spegni shuts it down afterwards.
 */
package it.f66.magic;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sk89q.worldguard.bukkit.WorldGuardPlugin;
import dio.Dio;
import finto.Banco;
import finto.Giocatore;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.UUID;
import org.bukkit.GameMode;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** I riordini di Riordino e di /riordina: alla chiusura, il benvenuto, force e inventory. */
class RiordinoTest {

    /**
     * JUnit makes a fresh temporary folder for each test; the server keeps its files there, and
     * nonRiordinaQuando writes Magic/config.yml into it before loading.
     */
    @TempDir
    Path cartella;
    /**
     * Stays null until a test starts a server, so spegni checks for null and a test that fails
     * before starting does not also fail in teardown.
     */
    private Banco b;

    @AfterEach
    void spegni() {
        if (b != null) b.spegni();
    }

    /**
     * Starts and then loads; nonRiordinaQuando does the two steps separately so it can write a
     * config and enable WorldGuard in between.
     */
    private void avvia() {
        b = Banco.avvia(cartella);
        b.carica();
    }

    private static ItemStack pila(Material m, int n) {
        return new ItemStack(m, n);
    }

    /** Svuota dalla casella da e mette pietra in due pile e un tronco, sparsi fino in fondo. */
    private static void disordina(Inventory inv, int da, ItemStack intruso) {
        // Clearing from da to the end leaves only the slots before da as they were, such as the
        // donkey's saddle at 0. For a 27-slot chest with da 0: stone 20 at slot 1, oak log 3 at
        // 25, stone 10 at 26.
        for (int i = da; i < inv.getSize(); i++) inv.setItem(i, null);
        inv.setItem(da + 1, pila(Material.STONE, 20));
        inv.setItem(inv.getSize() - 2, pila(Material.OAK_LOG, 3));
        inv.setItem(inv.getSize() - 1, pila(Material.STONE, 10));
        // The intruder goes to da+4, for example the assedio button or 65 stone, which is over the
        // 64 stack limit; the tests expect it to block sorting.
        if (intruso != null) inv.setItem(da + 4, intruso);
    }

    /** Riordinato: il legno in testa, la pietra compattata a capo della riga dopo. */
    private static void ordinato(Inventory inv, int da, int larghezza) {
        // The logs are expected first at da and the two stone stacks merged into 30 at the start
        // of the next row: slot 9 for a chest, 7 for the donkey (da 2, width 5), 5 for the llama
        // (da 2, width 3).
        assertEquals(pila(Material.OAK_LOG, 3), inv.getItem(da), "legno in testa");
        assertEquals(pila(Material.STONE, 30), inv.getItem(da + larghezza), "pietra unita, a capo");
        // Exactly two stacks from da onwards shows that the 20 and 10 stone really merged and
        // nothing was left behind.
        assertEquals(2, Arrays.stream(inv.getContents()).skip(da).filter(Objects::nonNull).count());
    }

    private static void intatto(Inventory inv) {
        // Checks slot 1 and the last slot, where disordina puts stone when da is 0, so it only
        // fits checks made with da 0.
        assertEquals(pila(Material.STONE, 20), inv.getItem(1));
        assertEquals(pila(Material.STONE, 10), inv.getItem(inv.getSize() - 1));
    }

    /** Apre e chiude il contenitore disordinato, che deve restare com'era. */
    private static void resta(Giocatore g, Inventory inv, ItemStack intruso) {
        disordina(inv, 0, intruso);
        g.apri(inv);
        g.chiudi();
        intatto(inv);
    }

    private static void chiudeERiordina(Giocatore g, Inventory inv, int da, int larghezza) {
        disordina(inv, da, null);
        g.apri(inv);
        g.chiudi();
        ordinato(inv, da, larghezza);
    }

    /** Il bottone "prendi tutto" degli assedi. */
    private static ItemStack assedio() {
        ItemStack s = pila(Material.PAPER, 1);
        ItemMeta m = s.getItemMeta();
        // The item is marked with the byte 1 under the key assedio:prendi-tutto; the tests expect
        // a container holding it to stay unsorted, whether it is closed or forced.
        m.getPersistentDataContainer().set(NamespacedKey.fromString("assedio:prendi-tutto"), PersistentDataType.BYTE, (byte) 1);
        s.setItemMeta(m);
        return s;
    }

    private static String ultimo(Giocatore g) {
        List<String> m = g.messaggi();
        // Returns an empty string when there are no messages, so the contains checks fail with a
        // readable message instead of throwing.
        return m.isEmpty() ? "" : m.get(m.size() - 1);
    }

    /** Job 4: chiudere la propria cassa la compatta e la raggruppa, ogni gruppo a capo. */
    @Test
    void riordinaAllaChiusura() {
        avvia();
        Giocatore ann = b.entra("Ann");
        Block c = b.piazza(Material.CHEST, 0, 64, 0);
        chiudeERiordina(ann, b.inventario(c), 0, 9);
    }

    /** Job 4: ogni altro contenitore riconosciuto, con le caselle e la larghezza giuste. */
    @Test
    void riordinaOgniContenitore() {
        avvia();
        Giocatore ann = b.entra("Ann");
        UUID mio = ann.getUniqueId();
        b.piazza(Material.CHEST, 0, 64, 0, BlockFace.NORTH);
        Inventory doppia = b.inventario(b.piazza(Material.CHEST, 1, 64, 0, BlockFace.NORTH));
        // Two chests facing north side by side join into one 54-slot inventory; checking the size
        // confirms the join before the sort is tested.
        assertEquals(54, doppia.getSize());
        chiudeERiordina(ann, doppia, 0, 9);
        chiudeERiordina(ann, b.inventario(b.piazza(Material.BARREL, 3, 64, 0)), 0, 9);
        chiudeERiordina(ann, b.inventario(b.piazza(Material.SHULKER_BOX, 5, 64, 0)), 0, 9);
        chiudeERiordina(ann, ann.getEnderChest(), 0, 9);
        chiudeERiordina(ann, b.carrello(0, 64, 5).getInventory(), 0, 9);
        chiudeERiordina(ann, b.barca(2, 64, 5).getInventory(), 0, 9);
        // donkey: only the last 15 slots, 5 wide; the saddle slot stays
        Inventory asino = b.asino(4, 64, 5, mio).getInventory();
        asino.setItem(0, pila(Material.SADDLE, 1));
        // For the donkey, sorting starts at slot 2 in rows of 5 over 15 slots; the saddle put in
        // slot 0 beforehand must still be there afterwards.
        chiudeERiordina(ann, asino, 2, 5);
        assertEquals(pila(Material.SADDLE, 1), asino.getItem(0));
        // llama of strength 3: 9 slots, 3 wide
        chiudeERiordina(ann, b.lama(6, 64, 5, 3, mio).getInventory(), 2, 3);
    }

    /** Job 4: i casi in cui la chiusura non riordina. */
    @Test
    void nonRiordinaQuando() throws Exception {
        // Starts without loading, so the config edit and WorldGuard are in place before carica
        // reads them.
        b = Banco.avvia(cartella);
        Path conf = Files.createDirectories(cartella.resolve("Magic")).resolve("config.yml");
        String testo = new String(getClass().getClassLoader().getResourceAsStream("config.yml").readAllBytes(),
            StandardCharsets.UTF_8);
        // Puts the world mini on the exclusion list; this relies on the bundled config.yml
        // containing the exact text "excluded-worlds: []".
        Files.writeString(conf, testo.replace("excluded-worlds: []", "excluded-worlds: [mini]"));
        WorldGuardPlugin wg = b.abilita(new WorldGuardPlugin(), "WorldGuard");
        b.carica();
        Dio dio = b.abilita(new Dio(), "Dio");
        Giocatore ann = b.entra("Ann");
        Giocatore bob = b.entra("Bob");
        UUID suo = bob.getUniqueId();
        Inventory inv = b.inventario(b.piazza(Material.CHEST, 0, 64, 0));

        // With sorting turned off, and then in spectator mode, Ann's close must leave the chest as
        // it was.
        ann.comando("/riordina off");
        resta(ann, inv, null);
        ann.comando("/riordina on");
        ann.modalita(GameMode.SPECTATOR);
        resta(ann, inv, null);
        ann.modalita(GameMode.SURVIVAL);
        // closed because the chunk unloads
        disordina(inv, 0, null);
        ann.apri(inv);
        // Unloading the chunk while Ann has the chest open closes it for her, and the contents
        // must stay unsorted.
        b.scarica(0, 0);
        intatto(inv);
        b.ricarica(0, 0);
        // Bob still looks in; his own close then sorts it
        bob.apri(inv);
        // While Bob still has the chest open, Ann's close does not sort; Bob's own close
        // afterwards does.
        resta(ann, inv, null);
        bob.chiudi();
        ordinato(inv, 0, 9);
        // excluded world
        Block mini = b.mondo("mini").getBlockAt(0, 64, 0);
        mini.setType(Material.CHEST);
        ann.sposta(b.mondo("mini"), 0.5, 64, 0.5);
        resta(ann, b.inventario(mini), null);
        ann.sposta(b.mondo(), 0.5, 64, 0.5);
        // not hers: Dio zone, WorldGuard region, Bob's donkey
        dio.zona("z", "world", 10, 60, 0, 12, 70, 0, suo);
        resta(ann, b.inventario(b.piazza(Material.CHEST, 10, 64, 0)), null);
        // A WorldGuard region over x 20 to 22 with Bob as owner, which covers the chest at x 20.
        wg.regione("world", "r", 20, 60, 0, 22, 70, 0).getOwners().addPlayer(suo);
        resta(ann, b.inventario(b.piazza(Material.CHEST, 20, 64, 0)), null);
        resta(ann, b.asino(30, 64, 0, suo).getInventory(), null);
        // untouchable contents
        resta(ann, inv, assedio());
        resta(ann, inv, pila(Material.STONE, 65));
    }

    /** Job 5: il primo contenitore chiuso porta, un tick dopo, il libro in mano; una volta sola. */
    @Test
    void benvenutoUnaVolta() {
        avvia();
        Giocatore ann = b.entra("Ann");
        Block c = b.piazza(Material.CHEST, 0, 64, 0);
        ann.apri(c);
        ann.chiudi();
        // Right after the close, slot 0 is still empty; the book only arrives on the next tick.
        assertTrue(ann.getInventory().getItem(0) == null, "not before the next tick");
        b.tick(1);
        assertEquals(Material.WRITTEN_BOOK, ann.getInventory().getItem(ann.getInventory().getHeldItemSlot()).getType());
        assertTrue(ultimo(ann).contains("Read the book in your hand"), ultimo(ann));
        int messaggi = ann.messaggi().size();
        ann.apri(c);
        ann.chiudi();
        // A second close and two more ticks: still exactly one written book and no new message, so
        // the welcome happens only once.
        b.tick(2);
        assertEquals(1, Arrays.stream(ann.getInventory().getContents())
            .filter(s -> s != null && s.getType() == Material.WRITTEN_BOOK).count());
        assertEquals(messaggi, ann.messaggi().size());

        // full inventory: the cobblestone is the least precious and falls
        Giocatore bob = b.entra("Bob");
        // All 36 slots are filled with diamonds, and then slot 20 is replaced by 7 cobblestone.
        // Afterwards the book is in slot 0, the diamonds from slot 0 are in slot 20, and the
        // cobblestone lies on the ground, as the least precious stack.
        for (int i = 0; i < 36; i++) bob.getInventory().setItem(i, pila(Material.DIAMOND, 64));
        bob.getInventory().setItem(20, pila(Material.COBBLESTONE, 7));
        bob.apri(c);
        bob.chiudi();
        b.tick(1);
        assertEquals(Material.WRITTEN_BOOK, bob.getInventory().getItem(0).getType());
        assertEquals(pila(Material.DIAMOND, 64), bob.getInventory().getItem(20));
        assertEquals(List.of(pila(Material.COBBLESTONE, 7)),
            b.mondo().caduti().stream().map(i -> i.getItemStack()).toList());
        assertTrue(ultimo(bob).contains("7 Cobblestone fell at your feet"), ultimo(bob));
    }

    /** Job 6: /riordina force riordina la cassa guardata e l'Ender. */
    @Test
    void riordinaComandato() {
        avvia();
        Giocatore ann = b.entra("Ann");
        Block c = b.piazza(Material.CHEST, 0, 64, 0);
        disordina(b.inventario(c), 0, null);
        // guarda aims Ann at the block and then runs the command, so force acts on the container
        // she is looking at.
        ann.guarda(c).comando("/riordina force");
        ordinato(b.inventario(c), 0, 9);
        assertEquals("Sorted.", ultimo(ann));
        disordina(ann.getEnderChest(), 0, null);
        // Looking at any Ender chest block, here at x 2, sorts Ann's own Ender inventory.
        ann.guarda(b.piazza(Material.ENDER_CHEST, 2, 64, 0)).comando("/riordina force");
        ordinato(ann.getEnderChest(), 0, 9);
        assertEquals("Ender chest sorted.", ultimo(ann));
    }

    /** Job 6: i rifiuti di /riordina force, ognuno col suo motivo. */
    @Test
    void forzaRifiuta() {
        avvia();
        Dio dio = b.abilita(new Dio(), "Dio");
        Giocatore ann = b.entra("Ann");
        Giocatore bob = b.entra("Bob");
        assertEquals("Look at a chest, barrel or shulker box within 5 blocks, or at your Ender chest.",
            forza(ann, b.piazza(Material.STONE, 0, 63, 0)));
        Block tesoro = b.piazza(Material.CHEST, 2, 64, 0);
        // Marks the chest as still holding loot that has not been generated, which force must
        // refuse.
        b.tesoro(tesoro, true);
        assertEquals("This chest still has its loot to generate: open it first.", forza(ann, tesoro));
        Block chiusa = b.piazza(Material.CHEST, 4, 64, 0);
        // Dio puts a key for Bob at the block next to the chest and links it to the chest, so Ann
        // is refused with Bob's name.
        dio.chiave(b.blocco(4, 64, 1), "Bob", bob.getUniqueId(), List.of(), chiusa);
        assertEquals("Not yours to sort: under the key of Bob.", forza(ann, chiusa));
        Block speciale = b.piazza(Material.CHEST, 6, 64, 0);
        dio.speciale(speciale);
        assertEquals("This container is never sorted: protected by Dio.", forza(ann, speciale));
        Block guardata = b.piazza(Material.CHEST, 8, 64, 0);
        disordina(b.inventario(guardata), 0, null);
        bob.apri(guardata);
        // Bob has the chest open, so force refuses and the contents must stay as they were.
        assertEquals("Someone else is looking inside: try again later.", forza(ann, guardata));
        intatto(b.inventario(guardata));
        Block intoccabile = b.piazza(Material.CHEST, 10, 64, 0);
        disordina(b.inventario(intoccabile), 0, assedio());
        assertEquals("This container holds something that cannot be moved: left as it was.", forza(ann, intoccabile));
        intatto(b.inventario(intoccabile));
        disordina(ann.getEnderChest(), 0, pila(Material.STONE, 65));
        assertEquals("Your Ender chest holds something that cannot be moved: left as it was.",
            forza(ann, b.piazza(Material.ENDER_CHEST, 12, 64, 0)));
        intatto(ann.getEnderChest());
    }

    /**
     * Runs force on the given block and returns the last message, which is the reply to check.
     */
    private static String forza(Giocatore g, Block guardato) {
        g.guarda(guardato).comando("/riordina force");
        return ultimo(g);
    }

    /** Job 7: armatura addosso, kit sulla hotbar, il resto compattato e raggruppato in griglia. */
    @Test
    void riordinaInventario() {
        avvia();
        Giocatore ann = b.entra("Ann");
        Inventory inv = ann.getInventory();
        ItemStack maledetta = pila(Material.DIAMOND_CHESTPLATE, 1);
        // Adds the curse of binding to the chestplate; the test expects it to be left off and not
        // put on.
        maledetta.addEnchantment(Enchantment.BINDING_CURSE, 1);
        inv.setItem(3, pila(Material.WOODEN_SWORD, 1));
        inv.setItem(7, pila(Material.TORCH, 1));
        inv.setItem(9, pila(Material.COBBLESTONE, 15));
        inv.setItem(11, pila(Material.IRON_HELMET, 1));
        inv.setItem(13, pila(Material.LEATHER_HELMET, 1));
        inv.setItem(15, maledetta);
        inv.setItem(17, pila(Material.DIAMOND_SWORD, 1));
        inv.setItem(19, pila(Material.IRON_PICKAXE, 1));
        inv.setItem(21, pila(Material.STONE_AXE, 1));
        inv.setItem(23, pila(Material.IRON_SHOVEL, 1));
        inv.setItem(25, pila(Material.CROSSBOW, 1));
        inv.setItem(27, pila(Material.WATER_BUCKET, 1));
        inv.setItem(29, pila(Material.COBBLESTONE, 15));
        ann.comando("/riordina inventory");

        // Slot 39 is the helmet slot and 38 the chestplate slot; the iron helmet is put on instead
        // of the leather one.
        assertEquals(pila(Material.IRON_HELMET, 1), inv.getItem(39));
        assertNull(inv.getItem(38), "the cursed chestplate is not put on");
        // The hotbar, slots 0 to 6, must hold sword, pickaxe, axe, shovel, crossbow, water bucket
        // and torch; the diamond sword takes the sword place, so the wooden one goes to the grid.
        Material[] barra = {Material.DIAMOND_SWORD, Material.IRON_PICKAXE, Material.STONE_AXE, Material.IRON_SHOVEL,
            Material.CROSSBOW, Material.WATER_BUCKET, Material.TORCH};
        for (int i = 0; i < barra.length; i++) assertEquals(barra[i], inv.getItem(i).getType(), "hotbar " + i);
        // The two 15-cobblestone stacks merge into 30 at slot 9. The spare sword starts the next
        // row at 18, and the leather helmet and the cursed chestplate share the row from 27.
        assertEquals(pila(Material.COBBLESTONE, 30), inv.getItem(9));
        assertEquals(pila(Material.WOODEN_SWORD, 1), inv.getItem(18));
        assertEquals(pila(Material.LEATHER_HELMET, 1), inv.getItem(27));
        assertEquals(maledetta, inv.getItem(28));
        assertEquals("Inventory sorted; you put on: Iron Helmet", ultimo(ann));
    }
}
