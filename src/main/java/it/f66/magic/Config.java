package it.f66.magic;

import java.util.List;

import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.YamlConfiguration;

/** Le regole comuni per i testi YAML del plugin: config.yml e i file lingua. */
final class Config {

    /** Le lingue di cui il jar ha lang/&lt;codice&gt;.yml. */
    static final List<String> LINGUE = List.of("en", "it");

    private Config() {}

    /** Legge un testo YAML; un testo non valido lancia l'eccezione. */
    static YamlConfiguration leggi(String testo) throws InvalidConfigurationException {
        YamlConfiguration yaml = new YamlConfiguration();
        yaml.loadFromString(testo);
        return yaml;
    }

    /** Il testo con gli a capo del modello: CRLF se il modello li usa, altrimenti LF. */
    static String fineRiga(String testo, String modello) {
        String lf = testo.replace("\r\n", "\n");
        return modello.contains("\r\n") ? lf.replace("\n", "\r\n") : lf;
    }
}
