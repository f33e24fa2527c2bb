package it.f66.magic;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.logging.Logger;

import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Il riallineamento dei file lingua della cartella del plugin a un jar più nuovo. */
class LangTest {

    @TempDir
    Path dir;

    private final Logger log = Logger.getAnonymousLogger();

    {
        log.setUseParentHandlers(false);
    }

    private static final String JAR1 = "a: uno\nb: due\n";
    private static final String JAR2 = "a: UNO\nb: DUE\nc: tre\n";

    /** Le modifiche dell'utente restano, le chiavi nuove arrivano, gli a capo CRLF restano. */
    @Test
    void tieneLeModificheDellUtente() throws Exception {
        File cartella = dir.toFile();
        assertTrue(Lang.aggiornaFile(cartella, "it", JAR1, log));
        assertEquals(JAR1, testo("it"));
        Files.writeString(file("it"), "a: mio\r\nb: due\r\nz: suo\r\n", StandardCharsets.UTF_8);

        assertTrue(Lang.aggiornaFile(cartella, "it", JAR2, log));
        YamlConfiguration y = Config.leggi(testo("it"));
        assertEquals("mio", y.getString("a"));
        assertEquals("DUE", y.getString("b"));
        assertEquals("tre", y.getString("c"));
        assertEquals("suo", y.getString("z"));
        assertFalse(testo("it").replace("\r\n", "").contains("\n"), testo("it"));
        // Già allineato: niente da scrivere.
        assertFalse(Lang.aggiornaFile(cartella, "it", JAR2, log));
    }

    /** Un file mai toccato dall'utente segue il jar nuovo, con gli a capo LF. */
    @Test
    void fileIntattoSegueIlJar() throws Exception {
        File cartella = dir.toFile();
        Lang.aggiornaFile(cartella, "en", JAR1, log);
        assertTrue(Lang.aggiornaFile(cartella, "en", JAR2, log));
        YamlConfiguration y = Config.leggi(testo("en"));
        assertEquals("UNO", y.getString("a"));
        assertEquals("DUE", y.getString("b"));
        assertEquals("tre", y.getString("c"));
        assertFalse(testo("en").contains("\r"));
    }

    /** Un file dell'utente rotto non si riscrive: l'errore sale, il testo resta. */
    @Test
    void fileRottoNonSiTocca() throws Exception {
        Lang.aggiornaFile(dir.toFile(), "it", JAR1, log);
        Files.writeString(file("it"), "a: [rotto", StandardCharsets.UTF_8);
        assertThrows(InvalidConfigurationException.class, () -> Lang.aggiornaFile(dir.toFile(), "it", JAR2, log));
        assertEquals("a: [rotto", testo("it"));
    }

    private Path file(String codice) {
        return dir.resolve("lang").resolve(codice + ".yml");
    }

    private String testo(String codice) throws Exception {
        return Files.readString(file(codice), StandardCharsets.UTF_8);
    }
}
