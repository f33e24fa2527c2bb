package it.f66.magic;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.assertNull;

import finto.Banco;
import finto.Scatola;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import net.kyori.adventure.text.Component;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Le regole di Ordine: compattare, contare e rifiutare i riordini che non tornano. */
class OrdineTest {

    @TempDir
    Path cartella;
    private Banco b;
    private Ordine ordine;

    @BeforeEach
    void prepara() throws Exception {
        // Bukkit's item factory and tags come from a running stand-in, no plug-in needed
        b = Banco.avvia(cartella);
        String testo = new String(getClass().getClassLoader().getResourceAsStream("config.yml").readAllBytes(),
            StandardCharsets.UTF_8);
        ordine = new Ordine(new Categorie(Config.leggi(testo)));
    }

    @AfterEach
    void spegni() {
        b.spegni();
    }

    private static ItemStack pila(Material m, int n) {
        return new ItemStack(m, n);
    }

    private static ItemStack conNome(ItemStack s, String nome) {
        ItemMeta m = s.getItemMeta();
        m.displayName(Component.text(nome));
        s.setItemMeta(m);
        return s;
    }

    /** Le pile simili si uniscono fino al massimo di ciascun oggetto e dell'inventario, in ordine di chiave. */
    @Test
    void compattaFinoAlMassimo() {
        ItemStack cinquanta = pila(Material.STONE, 50);
        List<ItemStack> fuori = ordine.compatta(List.of(cinquanta, pila(Material.ENDER_PEARL, 10),
            pila(Material.OAK_LOG, 3), pila(Material.STONE, 30), conNome(pila(Material.STONE, 5), "Scorta"),
            pila(Material.ENDER_PEARL, 10)), 64);
        assertEquals(List.of(pila(Material.OAK_LOG, 3), pila(Material.STONE, 64), pila(Material.STONE, 16),
            conNome(pila(Material.STONE, 5), "Scorta"), pila(Material.ENDER_PEARL, 16),
            pila(Material.ENDER_PEARL, 4)), fuori);
        assertEquals(50, cinquanta.getAmount(), "the caller's stack is not changed");

        // an inventory that holds 10 per stack gets no stack above 10
        Scatola piccola = new Scatola(27, null) {
            @Override public int getMaxStackSize() { return 10; }
        };
        piccola.setItem(0, pila(Material.STONE, 6));
        piccola.setItem(5, pila(Material.STONE, 6));
        assertTrue(ordine.riordina(piccola, 0, 26, 9));
        assertEquals(pila(Material.STONE, 10), piccola.getItem(0));
        assertEquals(pila(Material.STONE, 2), piccola.getItem(1));
    }

    /** Il conto unisce anche le pile simili non vicine; il nome distingue. */
    @Test
    void contoUnisceISimili() {
        assertEquals(Map.of(pila(Material.STONE, 1), 74, pila(Material.OAK_LOG, 1), 3,
                conNome(pila(Material.STONE, 1), "Scorta"), 5),
            Ordine.conto(List.of(pila(Material.STONE, 64), pila(Material.OAK_LOG, 3), pila(Material.STONE, 10),
                conNome(pila(Material.STONE, 5), "Scorta"))));
    }

    /** riordina non tocca niente con un bottone d'assedio, una pila troppo grande o un conto che non torna. */
    @Test
    void riordinaRifiutaENonTocca() {
        ItemStack bottone = pila(Material.PAPER, 1);
        ItemMeta m = bottone.getItemMeta();
        m.getPersistentDataContainer().set(NamespacedKey.fromString("assedio:prendi-tutto"), PersistentDataType.BYTE, (byte) 1);
        bottone.setItemMeta(m);
        // 20 pearls pass the inventory's 64 but not the pearl's own 16
        for (ItemStack intruso : List.of(bottone, pila(Material.ENDER_PEARL, 20))) {
            Scatola inv = new Scatola(27, null);
            inv.setItem(3, pila(Material.STONE, 10));
            inv.setItem(20, intruso);
            inv.setItem(26, pila(Material.STONE, 10));
            ItemStack[] prima = inv.getContents();
            assertFalse(ordine.riordina(inv, 0, 26, 9), intruso.toString());
            assertArrayEquals(prima, inv.getContents());
        }

        // stacks that compatta merges while conto keeps them apart: the count differs, nothing moves
        Scatola inv = new Scatola(27, null);
        inv.setItem(3, conNome(new Simile(Material.STONE, 5), "Scorta"));
        inv.setItem(10, pila(Material.DIRT, 5));
        inv.setItem(20, new Simile(Material.STONE, 5));
        ItemStack[] prima = inv.getContents();
        assertFalse(ordine.riordina(inv, 0, 26, 9));
        assertArrayEquals(prima, inv.getContents());
        // more stacks than cells give no layout
        assertNull(ordine.disponi(Collections.nCopies(28, pila(Material.STONE, 1)), 27, 9));
    }

    /** Una pila simile a ogni altra dello stesso materiale, anche con un altro nome. */
    private static final class Simile extends ItemStack {
        Simile(Material m, int n) {
            super(m, n);
        }

        @Override
        public boolean isSimilar(ItemStack s) {
            return s != null && s.getType() == getType();
        }

        @Override
        public Simile clone() {
            Simile s = new Simile(getType(), getAmount());
            s.setItemMeta(getItemMeta());
            return s;
        }
    }
}
