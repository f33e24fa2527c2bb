package it.f66.magic;

import static org.junit.jupiter.api.Assertions.*;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;

import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.java.JavaPlugin;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.sk89q.worldguard.bukkit.WorldGuardPlugin;

import dio.Dio;
import finto.Banco;
import finto.Giocatore;

/** I lavori del plug-in intero: avvio, libro d'aiuto, interruttore, lingue, reload, cronometro. */
class MagicTest {

    @TempDir
    Path dir;

    private Banco b;

    @AfterEach
    void spegni() {
        if (b != null) b.spegni();
        Lang.imposta(Lang.BASE); // the texts are static: other tests expect English
    }

    /** Un Dio che risponde piano: il lavoro dello storage resta in coda oltre il primo giro. */
    static class DioLento extends Dio {
        @Override
        public String magic(UUID player, Block block) {
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            return super.magic(player, block);
        }
    }

    /** Avvio: file, riassunto e agganci nel log, /mg e la chiusura; arresto: il piano in coda finisce. */
    @Test
    void avvioEArresto() throws IOException {
        b = Banco.avvia(dir);
        b.abilita(new DioLento(), "Dio");
        b.abilita(new WorldGuardPlugin(), "WorldGuard");
        JavaPlugin magic = b.carica();
        assertEquals(testoJar("config.yml"), leggi("config.yml"));
        assertEquals(testoJar("lang/en.yml"), leggi("lang/en.yml"));
        assertEquals(testoJar("lang/it.yml"), leggi("lang/it.yml"));
        List<String> log = b.registro("Magic");
        assertTrue(log.contains("[Magic] INFO: Dio: hooked, WorldGuard: yes"), log.toString());
        assertTrue(log.stream().anyMatch(r -> r.matches(
                "\\[Magic] INFO: \\d+ items in 25 groups: Wood \\d+, Stone .*")));

        Giocatore ann = b.entra("Ann");
        Block c = cassaConPietra();
        ann.comando("/mg");
        assertEquals(1, ann.libri().size());
        ann.apri(c);
        ann.chiudi();
        assertEquals(Material.STONE, b.contenuto(c)[0].getType());

        // Il piano in coda riceve il suo libro alla disattivazione.
        ann.svuotaPosta();
        ann.guarda(c).dai(new ItemStack(Material.OAK_SIGN));
        ann.comando("/riordina storage");
        assertTrue(ann.libri().isEmpty());
        b.disabilita(magic);
        assertEquals(1, ann.libri().size());
        assertTrue(ann.libri().get(0).get(0).startsWith("Storage plan"), ann.libri().toString());

        // Riavvio con una voce sbagliata nel config.yml dell'utente: avviso, file non sovrascritto.
        scrivi("config.yml", leggi("config.yml").replace("- STONE\n", "- STONE\n        - \"@PIETRONA\"\n"));
        b.carica();
        assertTrue(b.registro("Magic").contains("[Magic] WARNING: Group Stone: unknown entry @PIETRONA"));
        assertTrue(leggi("config.yml").contains("@PIETRONA"));
    }

    /** /riordina da solo: il libro con lo stato del giocatore e raggio, massimo e secondi di config.yml. */
    @Test
    void libroDAiutoConIlConfig() throws IOException {
        b = Banco.avvia(dir);
        scrivi("config.yml", testoJar("config.yml").replace("storage-radius: 6", "storage-radius: 4")
                .replace("storage-max-radius: 15", "storage-max-radius: 9")
                .replace("confirm-seconds: 30", "confirm-seconds: 45"));
        b.carica();
        Giocatore ann = b.entra("Ann");
        ann.comando("/riordina off");
        ann.comando("/riordina");
        String libro = String.join("\n", ann.libri().get(0));
        assertTrue(libro.contains("Auto-sort is off."), libro);
        assertTrue(libro.contains("within 4 blocks (up to 9)"), libro);
        assertTrue(libro.contains("confirm within 45 s."), libro);
    }

    /** off: la chiusura non riordina, anche dopo un riavvio; on: riordina di nuovo. */
    @Test
    void interruttoreTenutoDopoIlRiavvio() {
        b = Banco.avvia(dir);
        JavaPlugin magic = b.carica();
        Giocatore ann = b.entra("Ann");
        Block c = cassaConPietra();
        ann.comando("/riordina off");
        assertEquals(List.of("Auto-sort is off."), ann.messaggi());
        ann.apri(c);
        ann.chiudi();
        assertEquals(Material.STONE, b.contenuto(c)[5].getType());

        b.disabilita(magic);
        b.carica();
        ann.apri(c);
        ann.chiudi();
        assertEquals(Material.STONE, b.contenuto(c)[5].getType());
        ann.comando("/riordina on");
        ann.apri(c);
        ann.chiudi();
        assertEquals(Material.STONE, b.contenuto(c)[0].getType());
    }

    /** language: it dà messaggi e nomi di categoria italiani; i file lingua del jar finiscono nella cartella. */
    @Test
    void linguaItaliana() throws IOException {
        b = Banco.avvia(dir);
        scrivi("config.yml", testoJar("config.yml").replace("language: en", "language: it"));
        b.carica();
        assertEquals(testoJar("lang/it.yml"), leggi("lang/it.yml"));
        assertEquals(testoJar("lang/en.yml"), leggi("lang/en.yml"));
        assertTrue(b.registro("Magic").stream().anyMatch(r -> r.matches(
                "\\[Magic] INFO: \\d+ oggetti in 25 gruppi: Legno \\d+, Pietra .*")));
        Giocatore ann = b.entra("Ann");
        ann.comando("/riordina off");
        assertEquals(List.of("Riordino automatico spento."), ann.messaggi());
    }

    /** reload: rifiutato a chi non è admin; rilegge lingua e categorie, anche per il piano in coda. */
    @Test
    void ricaricaConLavoroInCorso() throws IOException {
        b = Banco.avvia(dir);
        b.abilita(new DioLento(), "Dio");
        b.carica();
        Giocatore ann = b.entra("Ann");
        ann.comando("/riordina reload");
        assertEquals(List.of("You do not have permission to do that."), ann.messaggi());

        ann.guarda(cassaConPietra()).dai(new ItemStack(Material.OAK_SIGN));
        ann.comando("/riordina storage");
        assertTrue(ann.libri().isEmpty());
        scrivi("config.yml", leggi("config.yml").replace("language: en", "language: it")
                .replace("name: Pietra", "name: Sassi"));
        b.console().comando("/riordina reload");
        assertEquals(List.of("Configurazione, lingua e categorie ricaricate."), b.console().messaggi());
        b.tick(200);
        String piano = String.join("\n", ann.libri().get(0));
        assertTrue(piano.contains("Sassi"), piano);
    }

    /** Cronometro acceso: righe in tempi.csv a ogni periodo, /riordina tempi e tempi reset. */
    @Test
    void cronometroECsv() throws IOException {
        b = Banco.avvia(dir);
        scrivi("config.yml", testoJar("config.yml").replace("stopwatch: false", "stopwatch: true")
                .replace("stopwatch-threshold-ms: 20", "stopwatch-threshold-ms: 5")
                .replace("stopwatch-csv-seconds: 0", "stopwatch-csv-seconds: 1"));
        b.carica();
        Giocatore ann = b.entra("Ann").op(true);
        ann.apri(cassaConPietra());
        ann.chiudi();
        b.tick(25);
        String csv = leggi("tempi.csv");
        assertTrue(csv.startsWith(Tempi.INTESTAZIONE_CSV), csv);
        assertTrue(csv.contains(";ev:Riordino.onChiudi;1;"), csv);
        assertTrue(csv.contains(";_tick;"), csv);

        ann.svuotaPosta();
        ann.comando("/riordina tempi");
        assertTrue(ann.messaggi().get(0).startsWith("Measured ticks: "), ann.messaggi().toString());
        assertTrue(ann.messaggi().stream().anyMatch(r -> r.startsWith("ev:Riordino.onChiudi: 1 times")));
        ann.svuotaPosta();
        ann.comando("/riordina tempi reset");
        ann.comando("/riordina tempi");
        assertEquals("Stopwatch cleared.", ann.messaggi().get(0));
        assertEquals(2, ann.messaggi().size(), ann.messaggi().toString());
    }

    /** config.yml rotto: all'avvio errore nel log e plug-in spento; al reload rifiutato, resta il vecchio. */
    @Test
    void configRotto() throws IOException {
        b = Banco.avvia(dir);
        scrivi("config.yml", "language: [it");
        JavaPlugin magic = b.carica();
        assertFalse(magic.isEnabled());
        // The language of this line is the one left by the previous start.
        assertTrue(b.registro("Magic").stream().anyMatch(r -> r.startsWith("[Magic] SEVERE: config.yml ")));

        scrivi("config.yml", testoJar("config.yml"));
        b.carica();
        scrivi("config.yml", "language: [it");
        b.console().comando("/riordina reload");
        assertTrue(b.console().messaggi().get(0).startsWith("Reload failed: "));
        Giocatore ann = b.entra("Ann");
        ann.comando("/riordina off");
        assertEquals(List.of("Auto-sort is off."), ann.messaggi());
    }

    private Block cassaConPietra() {
        Block c = b.piazza(Material.CHEST, 0, 64, 0, BlockFace.NORTH);
        b.metti(c, 5, new ItemStack(Material.STONE, 10));
        return c;
    }

    private String leggi(String nome) throws IOException {
        return Files.readString(dir.resolve("Magic").resolve(nome), StandardCharsets.UTF_8);
    }

    private void scrivi(String nome, String testo) throws IOException {
        Path p = dir.resolve("Magic").resolve(nome);
        Files.createDirectories(p.getParent());
        Files.writeString(p, testo, StandardCharsets.UTF_8);
    }

    private static String testoJar(String nome) throws IOException {
        try (InputStream in = MagicTest.class.getClassLoader().getResourceAsStream(nome)) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
