package it.f66.magic;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.Predicate;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Tag;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.YamlConfiguration;

final class Categorie {
    /**
     * Una voce della lista oggetti di un gruppo, già analizzata al caricamento.
     *
     * @param testo la voce in maiuscolo, così come scritta
     * @param gruppo indice del gruppo in {@link #foglie}
     * @param posto la posizione della riga nella lista del gruppo
     * @param forza la priorità della voce, da {@link Regole#forza}
     * @param tag i materiali del tag se la voce è un {@code #tag}, altrimenti {@code null}
     * @param tipo il tipo della voce, da {@link Regole#tipoVoce}
     * @param prima asterisco iniziale
     * @param dopo asterisco finale
     * @param fisso la voce senza asterischi
     * @param ordine l'ordine di lettura tra tutte le voci, lo spareggio finale
     */
    record Voce(String testo, int gruppo, int posto, int forza, Set<Material> tag,
                int tipo, boolean prima, boolean dopo, String fisso, int ordine) {
        static Voce di(String testo, int gruppo, int posto, Set<Material> tag, int ordine) {
            // "dopo" requires more than one character, so a lone "*" counts only as a leading
            // wildcard. Its fisso is then empty and it matches every key. For example, "*_LOG"
            // gives prima with fisso "_LOG", and "STONE*" gives dopo with fisso "STONE".
            boolean prima = testo.startsWith("*"), dopo = testo.endsWith("*") && testo.length() > 1;
            String fisso = testo.substring(prima ? 1 : 0, testo.length() - (dopo ? 1 : 0));
            return new Voce(testo, gruppo, posto, Regole.forza(testo), tag, Regole.tipoVoce(testo),
                    prima, dopo, fisso, ordine);
        }

        /** La chiave corrisponde alla voce? Gli asterischi valgono come jolly all'inizio o alla fine. */
        boolean corrisponde(String chiave) {
            if (prima && dopo) return chiave.contains(fisso);
            if (prima) return chiave.endsWith(fisso);
            if (dopo) return chiave.startsWith(fisso);
            return chiave.equals(fisso);
        }
    }

    /**
     * Un gruppo in foglia: {@link #id()} è il percorso "macro/gruppo" o "macro/gruppo/sottogruppo".
     */
    record Gruppo(int macro, int gruppo, int sotto, String id, String nome, String colore, int valore, List<String> livelli) {
        Gruppo(int macro, int gruppo, int sotto, String id, String nome, String colore, int valore) {
            this(macro, gruppo, sotto, id, nome, colore, valore, Regole.livelli(id));
        }
    }

    /** Dove sta un materiale: il suo gruppo e la posizione della voce che lo ha preso. */
    record Classe(Gruppo gruppo, int voce) {}

    /** Un nodo dell'albero delle categorie: id, nome, colore. */
    record Nodo(String id, String nome, String colore) {}

    private final List<Gruppo> foglie = new ArrayList<>();
    private final Map<String, Nodo> nodi = new HashMap<>();
    private final Map<Material, Classe> classi = new EnumMap<>(Material.class);

    /** Le famiglie di legno, dai nomi delle assi ("OAK" da OAK_PLANKS, …). */
    private final Set<String> legni = new TreeSet<>();
    private final List<String> senzaPosto = new ArrayList<>();
    private final List<String> avvisi = new ArrayList<>();
    private Gruppo vari;

    /**
     * Reading order matters. macro, gruppo and sotto are positions among the readable sections,
     * and each entry's ordine is its position across the whole file.
     */
    Categorie(YamlConfiguration config) {
        List<Voce> voci = new ArrayList<>();
        int macroIdx = 0;
        for (String macroId : config.getKeys(false)) {
            ConfigurationSection sezMacro = config.getConfigurationSection(macroId);
            if (sezMacro == null) {
                continue;
            }
            nodo(macroId, sezMacro, "&f");
            // English keys win. A missing "groups" section means the macro has no groups.
            ConfigurationSection cat = sezMacro.getConfigurationSection(k(sezMacro, "groups", "gruppi"));
            int gruppoIdx = 0;
            for (String catId : cat == null ? Set.<String>of() : cat.getKeys(false)) {
                ConfigurationSection sezGruppo = cat.getConfigurationSection(catId);
                if (sezGruppo == null) {
                    continue;
                }
                String gruppoId = macroId + "/" + catId;
                Nodo gruppoNode = nodo(gruppoId, sezGruppo, sezMacro.getString(k(sezMacro, "color", "colore"), "&f"));
                ConfigurationSection sottogruppi = sezGruppo.getConfigurationSection(k(sezGruppo, "subgroups", "sottogruppi"));
                // The value is clamped to 1..10, with a default of 3. For example, 15 becomes 10
                // and 0 becomes 1. Subgroups inherit this clamped value as their default.
                int valore = Math.max(1, Math.min(10, sezGruppo.getInt(k(sezGruppo, "value", "valore"), 3)));
                if (sottogruppi == null) {
                    foglia(new Gruppo(macroIdx, gruppoIdx, 0, gruppoId, gruppoNode.nome(), gruppoNode.colore(), valore), sezGruppo, voci);
                } else {
                    // Subgroup indices start at 1 so they never collide with a group that has no
                    // subgroups.
                    int sottoIdx = 1; // 0 è del gruppo senza sottogruppi
                    for (String sottoId : sottogruppi.getKeys(false)) {
                        ConfigurationSection sezSotto = sottogruppi.getConfigurationSection(sottoId);
                        if (sezSotto == null) continue;
                        Nodo sottoNode = nodo(gruppoId + "/" + sottoId, sezSotto, gruppoNode.colore());
                        foglia(new Gruppo(macroIdx, gruppoIdx, sottoIdx++, sottoNode.id(), sottoNode.nome(), sottoNode.colore(),
                                Math.max(1, Math.min(10, sezSotto.getInt(k(sezSotto, "value", "valore"), valore)))), sezSotto, voci);
                    }
                }
                gruppoIdx++;
            }
            macroIdx++;
        }
        for (Gruppo g : foglie) {
            // If several leaves end in "/vari", the last one read wins.
            if (g.id().endsWith("/vari")) vari = g;
        }
        if (vari == null) { // nessun gruppo "vari" nel config: ne aggiungo uno
            String nome = nome("speciali/vari", null);
            // The added group takes the macro index just past every configured macro.
            vari = new Gruppo(macroIdx, 0, 0, "vari", nome, "&0", 3);
            foglie.add(vari);
            nodi.put("vari", new Nodo("vari", nome, "&0"));
        }
        Map<String, Voce> esatte = new HashMap<>();
        List<Voce> libere = new ArrayList<>();
        dividi(voci, esatte, libere);
        for (Material mat : Material.values()) {
            // LEGACY_ entries, air and non-items are left out of classi, and di() maps them to
            // vari.
            if (mat.name().startsWith("LEGACY_") || mat.isAir() || !mat.isItem()) continue;
            // "_PLANKS" has 7 characters, so OAK_PLANKS gives OAK.
            if (mat.name().endsWith("_PLANKS")) legni.add(mat.name().substring(0, mat.name().length() - 7));
            // Free entries that are not patterns match by tag membership when they are tags, and
            // otherwise only as the edible entry applied to an edible material.
            Voce voce = migliore(mat.name(), esatte, libere, candidato -> candidato.tipo() == Regole.TAG
                    ? candidato.tag().contains(mat)
                    : commestibile(candidato.testo()) && mat.isEdible());
            if (voce == null) senzaPosto.add(mat.name());
            // Unplaced materials go to vari at position 999.
            classi.put(mat, voce == null ? new Classe(vari, 999) : new Classe(foglie.get(voce.gruppo()), voce.posto()));
        }
    }

    private Nodo nodo(String id, ConfigurationSection sez, String coloreDefault) {
        Nodo node = new Nodo(id, nome(id, sez.getString(k(sez, "name", "nome"))), sez.getString(k(sez, "color", "colore"), coloreDefault));
        nodi.put(id, node);
        return node;
    }

    /** La chiave inglese della voce, o l'italiana se c'è solo quella. */
    private static String k(ConfigurationSection sez, String inglese, String italiana) {
        // When both keys are present, the English one is used.
        return sez.contains(inglese) || !sez.contains(italiana) ? inglese : italiana;
    }

    /** I nomi delle categorie del file di lingua italiano incluso nel jar. */
    private static Map<String, String> nomiDiSerie;

    private static synchronized Map<String, String> nomiDiSerie() {
        // The map loads once. An unreadable bundled file leaves an empty map cached, and it is not
        // read again.
        if (nomiDiSerie != null) return nomiDiSerie;
        Map<String, String> nomi = new HashMap<>();
        try {
            String sorgente = Lang.dalJarTesto("it");
            ConfigurationSection sez = sorgente == null ? null
                    : Config.leggi(sorgente).getConfigurationSection("categories");
            if (sez != null) for (String id : sez.getKeys(false)) nomi.put(id, sez.getString(id));
        } catch (InvalidConfigurationException ignored) {
            // file di serie illeggibile: resta la mappa vuota
        }
        nomiDiSerie = nomi;
        return nomi;
    }

    /**
     * Il nome dell'ID: quello di config.yml se diverso dal nome di serie, altrimenti la traduzione se esiste,
     * altrimenti quello di config.yml, e altrimenti l'ultimo tratto dell'ID.
     */
    static String nome(String id, String perConfig) {
        // A config name equal to the bundled Italian name counts as unchanged, so the translation
        // takes over. Lang.t returning the key itself means there is no translation.
        if (perConfig != null && !perConfig.equals(nomiDiSerie().get(id))) return perConfig;
        String chiave = "categories." + id;
        String tradotto = Lang.t(null, chiave);
        if (!tradotto.equals(chiave)) return tradotto;
        if (perConfig != null) return perConfig;
        // The last segment is used, so "speciali/vari" gives "vari".
        return id.substring(id.lastIndexOf('/') + 1);
    }

    /**
     * Aggiunge il gruppo a {@link #foglie} e le sue voci alla lista comune; segnala le voci non riconosciute.
     */
    private void foglia(Gruppo gruppo, ConfigurationSection sez, List<Voce> voci) {
        foglie.add(gruppo);
        // The index of the group just added, which is what Voce.gruppo refers to.
        int indice = foglie.size() - 1;
        List<String> righe = sez.getStringList(k(sez, "items", "oggetti"));
        for (int riga = 0; riga < righe.size(); riga++) {
            // Locale.ROOT keeps the upper-casing the same whatever the server locale.
            String voce = righe.get(riga).trim().toUpperCase(Locale.ROOT);
            if (voce.isEmpty()) continue;
            if (Regole.tipoVoce(voce) == Regole.SPECIALE && !commestibile(voce))
                avvisi.add(Lang.t(null, "log.unknown-entry",
                        "group", gruppo.nome(), "entry", righe.get(riga)));
            // voci.size() before the add gives the entry's global reading order across all groups.
            voci.add(Voce.di(voce, indice, riga,
                    voce.startsWith("#") ? tag(voce.substring(1).toLowerCase(Locale.ROOT)) : null, voci.size()));
        }
    }

    /**
     * I materiali di un tag ({@code minecraft:planks}, o solo {@code planks}), cercati sia nei blocchi sia
     * negli oggetti.
     */
    private static Set<Material> tag(String id) {
        Set<Material> materiali = EnumSet.noneOf(Material.class);
        // A name without a namespace gets "minecraft:". An invalid key gives an empty set, and a
        // tag found in either registry is merged in.
        NamespacedKey chiave = NamespacedKey.fromString(id.contains(":") ? id : "minecraft:" + id);
        if (chiave == null) return materiali;
        for (String quale : new String[]{"blocks", "items"}) {
            Tag<Material> tag = Bukkit.getTag(quale, chiave, Material.class);
            if (tag != null) materiali.addAll(tag.getValues());
        }
        return materiali;
    }

    /**
     * Smisto le voci in nomi esatti (in mappa, vince la prima) e voci da provare una per una.
     */
    static void dividi(List<Voce> voci, Map<String, Voce> esatte, List<Voce> libere) {
        for (Voce voce : voci) {
            // For a repeated exact name, only the first entry is kept. Later ones are dropped.
            if (voce.tipo() == Regole.NOME) esatte.putIfAbsent(voce.fisso(), voce);
            else libere.add(voce);
        }
    }

    /**
     * La voce migliore per il nome: parto dal nome esatto e la batte una voce libera con più forza, o a pari
     * forza letta prima.
     */
    static Voce migliore(String nome, Map<String, Voce> esatte, List<Voce> libere, Predicate<Voce> nicchia) {
        // The exact match is only the starting point. A free entry beats it with greater force, or
        // with equal force when it was read earlier.
        Voce migliore = esatte.get(nome);
        for (Voce candidato : libere) {
            // Pattern entries are tested against the name, and all other free entries are tested
            // through nicchia.
            if (candidato.tipo() == Regole.JOLLY ? !candidato.corrisponde(nome) : !nicchia.test(candidato)) continue;
            if (migliore == null || candidato.forza() > migliore.forza()
                    || (candidato.forza() == migliore.forza() && candidato.ordine() < migliore.ordine()))
                migliore = candidato;
        }
        return migliore;
    }

    /** La voce speciale per tutti gli oggetti commestibili. */
    static boolean commestibile(String voce) { return voce.equals("@EDIBLE") || voce.equals("@COMMESTIBILE"); }

    Classe di(Material material) {
        Classe classe = classi.get(material);
        return classe != null ? classe : new Classe(vari, 999);
    }

    List<Gruppo> foglie() {
        return foglie;
    }

    Nodo nodo(String id) {
        return nodi.get(id);
    }

    /** Il percorso del gruppo al livello dato. */
    static String id(Gruppo gruppo, int livello) {
        return Regole.livello(gruppo.livelli(), livello);
    }

    /** Le famiglie di legno. */
    Set<String> legni() {
        return legni;
    }

    String riassunto() {
        Map<Gruppo, Integer> pezzi = new HashMap<>();
        for (Classe classe : classi.values()) pezzi.merge(classe.gruppo(), 1, Integer::sum);
        StringBuilder foglie = new StringBuilder();
        for (Gruppo g : this.foglie) {
            foglie.append(' ').append(g.nome()).append(' ')
                    .append(pezzi.getOrDefault(g, 0)).append(',');
        }
        // This drops the trailing comma.
        if (foglie.length() > 0) foglie.setLength(foglie.length() - 1);
        StringBuilder out = new StringBuilder(Lang.t(null, "log.summary",
                "items", classi.size(), "groups", this.foglie.size(), "list", foglie));
        if (!senzaPosto.isEmpty()) {
            out.append(Lang.t(null, "log.summary-unlisted",
                    "misc", vari.nome(), "count", senzaPosto.size(),
                    "names", String.join(", ", senzaPosto.subList(0, Math.min(40, senzaPosto.size())))
                             + (senzaPosto.size() > 40 ? "..." : "")));
        }
        return out.toString();
    }

    /** Avvisi sulle voci non riconosciute del config. */
    List<String> avvisi() {
        return avvisi;
    }
}
