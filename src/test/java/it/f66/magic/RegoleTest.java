package it.f66.magic;

import static org.junit.jupiter.api.Assertions.*;

import it.f66.magic.Regole.Parte;
import it.f66.magic.Regole.Piano;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import org.junit.jupiter.api.Test;

/** La logica pura di Regole: piano delle casse, disposizione, varianti, raggio, prezzo, cartelli. */
class RegoleTest {

    private static List<Parte> parti(Object... idECaselle) {
        List<Parte> out = new java.util.ArrayList<>();
        for (int i = 0; i < idECaselle.length; i += 2) out.add(new Parte((String) idECaselle[i], (int) idECaselle[i + 1]));
        return out;
    }

    /** Il primo livello che entra, affinato coi figli; i padri delle casse; il ripiego condiviso. */
    @Test
    void pianifica() {
        int[] tre = {27, 27, 27};
        String[] senza = new String[3];
        // livello 3 e 2 non entrano (una parte per cassa); l'1 sì e "a" scende ai suoi figli
        List<List<Parte>> livelli = List.of(parti("a/x/1", 5, "a/y/1", 5, "b/x/1", 5, "b/y/1", 5),
                parti("a/x", 5, "a/y", 5, "b/x", 5, "b/y", 5), parti("a", 10, "b", 10));
        assertEquals(new Piano(1, List.of(parti("a/x", 5), parti("a/y", 5), parti("b", 10))),
                Regole.pianifica(tre, senza, livelli, List.of()));
        // la cassa il cui cartello dice "b" va a b (un solo livello: il primo, cioè il 3)
        assertEquals(new Piano(3, List.of(parti("b", 10), parti("a", 10))),
                Regole.pianifica(new int[] {27, 27}, new String[] {"b", null}, List.of(parti("a", 10, "b", 10)), List.of()));
        // tre parti su due casse: condivise, e la terza salta alla cassa dopo invece di spezzarsi
        List<Parte> tutte = parti("a", 10, "b", 10, "c", 10);
        assertEquals(new Piano(0, List.of(parti("a", 10, "b", 10), parti("c", 10))),
                Regole.pianifica(new int[] {27, 27}, new String[2], List.of(tutte), tutte));
        // nemmeno condivise
        assertNull(Regole.pianifica(new int[] {27}, new String[1], List.of(parti("a", 20, "b", 10)), parti("a", 20, "b", 10)));
    }

    /** Ogni gruppo su una riga nuova; se le righe non bastano, gruppi più grossi; poi l'ordine di partenza. */
    @Test
    void disponi() {
        int[][] rampe = {{1, 1, 1}, {1, 1, 1}, {1, 1, 1}, {1, 1, 1}, {1, 1, 2}, {1, 1, 2}, {2, 1, 1}, {2, 1, 1}, {2, 1, 1}};
        assertArrayEquals(new int[] {0, 1, 2, 3, 9, 10, 18, 19, 20}, Regole.disponi(rampe, 9, 27));
        assertArrayEquals(new int[] {0, 1, 2, 3, 4, 5, 9, 10, 11}, Regole.disponi(rampe, 9, 18));
        assertArrayEquals(new int[] {0, 1, 2, 3, 4, 5, 6, 7, 8}, Regole.disponi(rampe, 9, 9));
    }

    /** Grado di attrezzi e armature, colori, famiglie di legno (la base più lunga), rame ossidato e cerato. */
    @Test
    void baseEVariante() {
        Set<String> legni = new TreeSet<>(List.of("DARK", "DARK_OAK", "OAK"));
        assertArrayEquals(new String[] {"SWORD", "t3"}, Regole.baseEVariante("NETHERITE_SWORD", legni));
        assertArrayEquals(new String[] {"SWORD", "t9"}, Regole.baseEVariante("WOODEN_SWORD", legni));
        assertArrayEquals(new String[] {"SWORD", "t6"}, Regole.baseEVariante("COPPER_SWORD", legni));
        assertArrayEquals(new String[] {"HELMET", "t4"}, Regole.baseEVariante("IRON_HELMET", legni));
        assertArrayEquals(new String[] {"WOOL", "c12"}, Regole.baseEVariante("LIGHT_BLUE_WOOL", legni));
        assertArrayEquals(new String[] {"WOOL", "c01"}, Regole.baseEVariante("WHITE_WOOL", legni));
        assertArrayEquals(new String[] {"DOOR", "DARK_OAK"}, Regole.baseEVariante("DARK_OAK_DOOR", legni));
        assertArrayEquals(new String[] {"DOOR", "DARK_OAK"},
                Regole.baseEVariante("DARK_OAK_DOOR", new java.util.LinkedHashSet<>(List.of("DARK_OAK", "DARK"))));
        assertArrayEquals(new String[] {"CUT_COPPER", "o2w"}, Regole.baseEVariante("WAXED_WEATHERED_CUT_COPPER", legni));
        assertArrayEquals(new String[] {"COPPER_BLOCK", "o0"}, Regole.baseEVariante("COPPER_BLOCK", legni));
        assertArrayEquals(new String[] {"STONE", ""}, Regole.baseEVariante("STONE", legni));
    }

    /** Il raggio del comando: assente il default, altrimenti 1..massimo o -1. */
    @Test
    void raggio() {
        assertEquals(6, Regole.raggio(null, 6, 15));
        assertEquals(15, Regole.raggio(" 15 ", 6, 15));
        assertEquals(-1, Regole.raggio("16", 6, 15));
        assertEquals(-1, Regole.raggio("0", 6, 15));
        assertEquals(-1, Regole.raggio("tre", 6, 15));
    }

    /** Il meno prezioso: prezzo minimo, a pari prezzo il non speciale, poi il rango più basso; i negativi no. */
    @Test
    void menoPrezioso() {
        assertEquals(3, Regole.menoPrezioso(new int[] {-1, 1, 2, 1, 1}, new boolean[] {false, true, false, false, true},
                new int[] {0, 1, 0, 5, 0}));
        assertEquals(1, Regole.menoPrezioso(new int[] {2, 2}, new boolean[2], new int[] {5, 3}));
        assertEquals(-1, Regole.menoPrezioso(new int[] {-1}, new boolean[1], new int[1]));
    }

    /** Larghezza dei cartelli: il grassetto aggiunge un pixel a lettera; il taglio a 90 pixel. */
    @Test
    void larghezzaETaglia() {
        assertEquals(6, Regole.larghezza("Il", false));
        assertEquals(8, Regole.larghezza("Il", true));
        String a = "a".repeat(20);
        assertEquals("a".repeat(15), Regole.taglia(a, false));
        assertEquals("a".repeat(12), Regole.taglia(a, true));
        assertEquals("corto", Regole.taglia("corto", true));
    }
}
