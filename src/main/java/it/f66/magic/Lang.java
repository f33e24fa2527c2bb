package it.f66.magic;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

import org.bukkit.command.CommandSender;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.Plugin;

/**
 * I testi del plugin, fuori dal codice: l'inglese del jar è la base, la
 * lingua attiva viene unita sopra (dal jar e da lang/<lingua>.yml nella
 * cartella del plugin): un file parziale traduce solo ciò che contiene.
 */
final class Lang {

    /** La lingua di base: ciò che manca nelle altre cala qui. */
    static final String BASE = "en";

    private static final LegacyComponentSerializer AMP =
            LegacyComponentSerializer.builder().character('&').hexColors().build();

    private static volatile String lingua = BASE;
    private static volatile Map<String, Object> testi; // piano già unito

    private Lang() {}

    static String lingua() { return lingua; }

    /** Imposta la lingua attiva; se cambia, i testi si rileggono. */
    static void imposta(String nomeLingua) {
        String nuova = nomeLingua == null || nomeLingua.isBlank() ? BASE
                : nomeLingua.trim().toLowerCase(Locale.ROOT);
        String vecchia = lingua;
        // The language is set before testi is cleared, so a lazy rebuild in mappa reads this
        // language from the jar.
        lingua = nuova; // prima, così dal jar prende proprio quella lingua
        if (!nuova.equals(vecchia)) testi = null; // lingua cambiata: rileggi
    }

    static void carica(Plugin plugin, String nomeLingua) {
        imposta(nomeLingua);
        Logger log = plugin.getLogger();
        Map<String, Object> mappa = new HashMap<>();
        try {
            unisci(mappa, dalJar(BASE));
            // The base language goes in first, then the active language from the jar on top. The
            // user file is merged last and wins.
            if (!BASE.equals(lingua)) unisci(mappa, dalJar(lingua));
            // Ogni lang/<codice>.yml del jar si riallinea nei file del plugin;
            // un errore su una lingua non ferma le altre
            for (String codice : Config.LINGUE) {
                try {
                    aggiornaFile(plugin.getDataFolder(), codice, dalJarTesto(codice), log);
                } catch (Throwable ex) {
                    log.log(Level.WARNING, di("lang/" + codice + ".yml non aggiornato",
                            "lang/" + codice + ".yml not updated"), ex);
                }
            }
            // Lingua senza un suo file né testi nel jar: si avvisa, i testi restano inglesi
            if (!Config.LINGUE.contains(lingua) && dalJarTesto(lingua) == null
                    && !new File(plugin.getDataFolder(), "lang/" + lingua + ".yml").isFile())
                log.warning(di("lingua '" + lingua + "' sconosciuta: manca lang/" + lingua
                                + ".yml, uso l'inglese",
                        "unknown language '" + lingua + "': lang/" + lingua + ".yml is missing, using English"));
            File file = new File(plugin.getDataFolder(), "lang/" + lingua + ".yml");
            if (file.isFile()) unisci(mappa, leggi(Files.readString(file.toPath(), StandardCharsets.UTF_8)));
        } catch (Throwable e) {
            log.log(Level.WARNING, di("lang/" + lingua + ".yml non letto, uso i testi del jar",
                    "lang/" + lingua + ".yml could not be read, using the built-in texts"), e);
        }
        // The map is published only once fully built, so readers of the volatile field see either
        // the old map or the complete new one.
        testi = mappa;
    }

    /** Il testo della chiave (liste unite con a capo), segnaposto sostituiti. */
    static String t(CommandSender a, String chiave, Object... segnaposto) {
        Object v = mappa().get(chiave);
        String s = v instanceof List<?> lista
                ? String.join("\n", lista.stream().map(String::valueOf).toList())
                : v == null ? chiave : String.valueOf(v);
        return sostituisci(s, segnaposto);
    }

    /** Il testo già tradotto in Component, colori &codici. */
    static Component c(CommandSender a, String chiave, Object... segnaposto) {
        return AMP.deserialize(t(a, chiave, segnaposto));
    }

    /** Una chiave lista di righe singole, una alla volta. */
    static List<String> righe(CommandSender a, String chiave, Object... segnaposto) {
        Object v = mappa().get(chiave);
        List<String> out = new ArrayList<>();
        if (v instanceof List<?> lista)
            for (Object r : lista) out.add(sostituisci(String.valueOf(r), segnaposto));
        else
            out.add(sostituisci(v == null ? chiave : String.valueOf(v), segnaposto));
        return out;
    }

    /** Colori &codici (anche esa) di stringhe composte in Java. */
    static Component colori(String s) { return AMP.deserialize(s); }

    /** Locale della lingua attiva: numeri e date formattati alla maniera italiana. */
    static Locale locale() { return "it".equals(lingua) ? Locale.ITALY : Locale.ROOT; }

    /** Stringhe composte in Java: italiano se la lingua è italiana, sennò inglese. */
    static String di(String italiano, String inglese) {
        return "it".equals(lingua) ? italiano : inglese;
    }

    // %chiave% sostituito dal valore, i segnaposto vanno a coppie
    private static String sostituisci(String s, Object... sp) {
        // Placeholders come in name/value pairs, and a trailing unpaired name is ignored. For
        // example, ("n", 3) turns "%n% left" into "3 left".
        for (int i = 0; i + 1 < sp.length; i += 2) s = s.replace("%" + sp[i] + "%", String.valueOf(sp[i + 1]));
        return s;
    }

    /**
     * Lazy fallback used when carica has not run, or after imposta changed the language. It reads
     * only the jar texts and never the user file.
     */
    private static Map<String, Object> mappa() {
        Map<String, Object> m = testi;
        if (m != null) return m;
        Map<String, Object> nuova = new HashMap<>();
        try {
            unisci(nuova, dalJar(BASE));
            // If parsing fails partway, the keys already merged are kept. Keys that are still
            // missing show their raw name.
            if (!BASE.equals(lingua)) unisci(nuova, dalJar(lingua));
        } catch (InvalidConfigurationException e) {
            // testi del jar non validi: mancano chiavi, si mostrano quelle grezze
        }
        testi = nuova;
        return nuova;
    }

    /** Le foglie della sezione, appiattite con punto in mezzo. */
    private static void unisci(Map<String, Object> m, YamlConfiguration da) {
        if (da == null) return;
        for (String k : da.getKeys(true))
            if (!da.isConfigurationSection(k)) m.put(k, da.get(k));
    }

    /**
     * Riallinea un file lingua della cartella del plugin al testo del jar,
     * tenendo le chiavi che l'utente ha cambiato rispetto al jar precedente.
     * Se il file non esiste lo crea. Restituisce se il file è stato scritto.
     */
    static boolean aggiornaFile(File cartella, String codice, String testoJar, Logger log)
            throws IOException, InvalidConfigurationException {
        if (testoJar == null) return false;
        File dir = new File(cartella, "lang");
        File file = new File(dir, codice + ".yml");
        File snapJar = new File(dir, "." + codice + ".jar.yml"); // specchio del jar precedente
        dir.mkdirs();
        // On first run the jar text is written both as the user file and as the snapshot, so later
        // runs have a baseline for spotting user edits.
        if (!file.isFile()) { // prima volta: si deposita il testo del jar
            Files.writeString(file.toPath(), testoJar, StandardCharsets.UTF_8);
            Files.writeString(snapJar.toPath(), testoJar, StandardCharsets.UTF_8);
            return true;
        }
        String testoFile = Files.readString(file.toPath(), StandardCharsets.UTF_8);
        YamlConfiguration jarNuovo = leggi(testoJar);
        YamlConfiguration utente = leggi(testoFile);
        YamlConfiguration jarVecchio = snapJar.isFile()
                ? leggi(Files.readString(snapJar.toPath(), StandardCharsets.UTF_8)) : null;

        // base = il nuovo jar integrale, con sopra solo le chiavi toccate
        YamlConfiguration merge = leggi(testoJar);
        for (String k : utente.getKeys(true)) { // solo le foglie
            if (utente.isConfigurationSection(k)) continue;
            Object valU = utente.get(k);
            // A key counts as changed when the user value differs from the previous jar snapshot.
            // Without a snapshot it is compared with the new jar, so older edits that happen to
            // match the new text cannot be told apart.
            boolean modificata = !Objects.equals(valU, (jarVecchio != null ? jarVecchio : jarNuovo).get(k));
            // Keys absent from the new jar are kept as the user wrote them, so removed or custom
            // keys survive.
            if (!jarNuovo.contains(k) || modificata) merge.set(k, valU); // modificata o assente dal jar nuovo
        }

        // Only the flattened leaf values are compared, so differences in comments or formatting
        // alone never cause a write.
        boolean cambiato = !valori(merge).equals(valori(utente)); // file pulito → niente da scrivere
        if (cambiato) {
            String nuovo = Config.fineRiga(merge.saveToString(), testoFile);
            // si scrive un file temporaneo e lo si sposta al posto del vecchio
            Path vecchio = file.toPath(), tmp = vecchio.resolveSibling(codice + ".yml.nuovo");
            Files.writeString(tmp, nuovo, StandardCharsets.UTF_8);
            Files.move(tmp, vecchio, StandardCopyOption.REPLACE_EXISTING);
            log.info(di("lang/" + codice + ".yml aggiornato con i testi nuovi del jar (i tuoi restano)",
                    "lang/" + codice + ".yml updated with the new built-in texts (yours are kept)"));
        }
        // lo snapshot si tiene sempre allineato al jar attuale
        if (!snapJar.isFile() || !Files.readString(snapJar.toPath(), StandardCharsets.UTF_8).equals(testoJar))
            Files.writeString(snapJar.toPath(), testoJar, StandardCharsets.UTF_8);
        return cambiato;
    }

    private static Map<String, Object> valori(YamlConfiguration a) {
        Map<String, Object> m = new HashMap<>();
        unisci(m, a);
        return m;
    }

    static String dalJarTesto(String codice) {
        try (InputStream in = Lang.class.getClassLoader()
                .getResourceAsStream("lang/" + codice + ".yml")) {
            // Returns null both when the resource is missing and when reading it fails. Callers
            // treat both cases as having no jar text.
            return in == null ? null : new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            return null;
        }
    }

    private static YamlConfiguration dalJar(String codice) throws InvalidConfigurationException {
        String t = dalJarTesto(codice);
        return t == null ? null : leggi(t);
    }

    /** Legge un testo YAML con le regole di Config. */
    private static YamlConfiguration leggi(String testo) throws InvalidConfigurationException {
        return Config.leggi(testo);
    }

}
