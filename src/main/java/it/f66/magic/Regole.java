package it.f66.magic;

import java.util.Locale;

/**
 * Logica pura, senza dipendenze dal server.
 */
final class Regole {

    private Regole() { }

    // ── Larghezza del testo dei cartelli ────────────────────────────────────

    /** Larghezza massima in pixel di una riga di cartello. */
    static final int RIGA_CARTELLO = 90;

    /**
     * Larghezza del testo dei cartelli in pixel: ogni lettera piu' un pixel di spazio, uno in piu'
     * se in grassetto.
     */
    static int larghezza(String testo, boolean grassetto) {
        int totale = 0;
        for (int i = 0; i < testo.length(); i++) {
            // "Il" is (3+1)+(1+1) = 6 pixels, or 8 in bold. An empty text is 0.
            totale += lettera(testo.charAt(i)) + 1 + (grassetto ? 1 : 0);
        }
        return totale;
    }

    private static int lettera(char c) {
        return switch (c) {
            case 'I', ' ', '*', '[', ']', '(', ')', '{', '}', '"', 't' -> 3;
            case 'f', 'k', '<', '>' -> 4;
            case 'i', 'l', '|', '!', '\'', ',', '.', ':', ';' -> 1;
            case '`' -> 2;
            case '@', '~' -> 6;
            default -> 5;
        };
    }

    /** Taglia il testo perche' stia in {@link #RIGA_CARTELLO} pixel. */
    static String taglia(String testo, boolean grassetto) {
        String t = testo;
        // Trailing characters are dropped one at a time. The result is empty only if the input
        // was.
        while (!t.isEmpty() && larghezza(t, grassetto) > RIGA_CARTELLO) {
            t = t.substring(0, t.length() - 1);
        }
        return t;
    }


    /**
     * Quanti nomi dell'oggetto entrano in {@code larghezza} pixel, separati da ", ".
     */
    static int quantiNomi(java.util.List<String> nomi, int larghezza) {
        int usati = 0;
        for (int i = 0; i < nomi.size(); i++) {
            // The ", " separator is 6 pixels, (1+1)+(3+1), and is added only before the second and
            // later names.
            usati += (i == 0 ? 0 : larghezza(", ", false)) + larghezza(nomi.get(i), false);
            if (usati > larghezza) {
                // Returns how many names fully fit before the overflowing one.
                return i;
            }
        }
        return nomi.size();
    }

    // ── Raggio in comando ───────────────────────────────────────────────────

    /**
     * Il raggio indicato nel comando: {@code def} se assente, -1 se non valido (non e' un numero
     * o sfora {@code massimo}), altrimenti il numero di casse.
     */
    static int raggio(String indicato, int def, int massimo) {
        if (indicato == null) {
            // The default is returned without checking it against massimo.
            return def;
        }
        try {
            int n = Integer.parseInt(indicato.trim());
            // Zero and negative values are invalid as well.
            return n < 1 || n > massimo ? -1 : n;
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    // ── Grado dell'equipaggiamento ──────────────────────────────────────────

    private static final String[] TIPI_ATTREZZO = { "_SWORD", "_PICKAXE", "_AXE", "_SHOVEL", "_HOE", "_SPEAR" };
    private static final String[] TIPI_ARMATURA = { "_BOOTS", "_LEGGINGS", "_CHESTPLATE", "_HELMET" };

    /** Quanto l'attrezzo e' «migliore»: 0 per gli altri materiali. */
    static int gradoAttrezzo(String materiale) {
        // The suffix is checked first, so a material with a known prefix but not a tool gets 0.
        if (!finisceCon(materiale, TIPI_ATTREZZO)) {
            return 0;
        }
        if (materiale.startsWith("NETHERITE_")) return 7;
        if (materiale.startsWith("DIAMOND_")) return 6;
        if (materiale.startsWith("IRON_")) return 5;
        if (materiale.startsWith("COPPER_")) return 4;
        if (materiale.startsWith("STONE_")) return 3;
        if (materiale.startsWith("GOLDEN_")) return 2;
        if (materiale.startsWith("WOODEN_")) return 1;
        return 0;
    }

    /** Quanto la corazza e' «migliore»: 0 per gli altri materiali. */
    static int gradoArmatura(String materiale) {
        if (!finisceCon(materiale, TIPI_ARMATURA)) {
            return 0;
        }
        if (materiale.startsWith("NETHERITE_")) return 8;
        if (materiale.startsWith("DIAMOND_")) return 7;
        if (materiale.startsWith("IRON_")) return 6;
        if (materiale.startsWith("COPPER_")) return 5;
        if (materiale.startsWith("CHAINMAIL_")) return 4;
        if (materiale.startsWith("TURTLE_")) return 3;
        if (materiale.startsWith("GOLDEN_")) return 2;
        if (materiale.startsWith("LEATHER_")) return 1;
        return 0;
    }

    /** Lo slot del pezzo di corazza (36 stivali, 37 schinieri, 38 corazza, 39 elmo), -1 per gli altri. */
    static int pezzoArmatura(String materiale) {
        for (int i = 0; i < TIPI_ARMATURA.length; i++) {
            // Slots follow the order of TIPI_ARMATURA, so reordering the array changes them.
            // IRON_HELMET gives 39.
            if (materiale.endsWith(TIPI_ARMATURA[i])) return 36 + i;
        }
        return -1;
    }

    private static boolean finisceCon(String s, String[] suffissi) {
        for (String f : suffissi) {
            if (s.endsWith(f)) return true;
        }
        return false;
    }

    // ── Voci del filtro scritte nei cartelli ────────────────────────────────

    static final int SPECIALE = 1, JOLLY = 2, TAG = 3, NOME = 4;

    static int tipoVoce(String voce) {
        // Prefixes are checked before asterisks, so "#abc*" is a tag and not a wildcard.
        if (voce.startsWith("@")) return SPECIALE;
        if (voce.startsWith("#")) return TAG;
        return voce.startsWith("*") || voce.endsWith("*") ? JOLLY : NOME;
    }

    /** Piu' e' alto, piu' la voce e' specifica; per i jolly conta anche la lunghezza senza asterischi. */
    static int forza(String voce) {
        int t = tipoVoce(voce);
        // The type times 1000 dominates, so any tag outranks any wildcard. Wildcard length matters
        // only while it stays under 1000. "*ore*" scores 2003.
        return t * 1000 + (t == JOLLY ? voce.replace("*", "").length() : 0);
    }

    /** Il matching del jolly: *abc* contiene, *abc finisce con, abc* comincia con. */
    static boolean corrisponde(String id, String nome) {
        boolean inizio = id.startsWith("*");
        // A lone "*" counts only as a leading wildcard. Its piece is empty, so it matches every
        // name.
        boolean fine = id.endsWith("*") && id.length() > 1;
        String pezzo = id.substring(inizio ? 1 : 0, id.length() - (fine ? 1 : 0));
        if (inizio && fine) return nome.contains(pezzo);
        if (inizio) return nome.endsWith(pezzo);
        if (fine) return nome.startsWith(pezzo);
        return nome.equals(pezzo);
    }

    // ── Variante dei materiali e parentela tra cartelli ─────────────────────

    private static final String[] COLORI = {
            "WHITE", "LIGHT_GRAY", "GRAY", "BLACK", "BROWN", "RED", "ORANGE", "YELLOW",
            "LIME", "GREEN", "CYAN", "LIGHT_BLUE", "BLUE", "PURPLE", "MAGENTA", "PINK" };

    private static final String[] OSSIDAZIONE = { "EXPOSED_", "WEATHERED_", "OXIDIZED_" };

    /**
     * Scompone un materiale in {@code [base, variante]}: materiali con la stessa base sono
     * varianti dello stesso oggetto. {@code basi} e' l'elenco dei prefissi noti.
     */
    static String[] baseEVariante(String materiale, java.util.Set<String> basi) {
        int grado = gradoAttrezzo(materiale);
        // Tools and armour are checked before the copper branch, so COPPER_SWORD gets a grade
        // instead of an oxidation variant.
        if (grado == 0) {
            grado = gradoArmatura(materiale);
        }
        if (grado > 0) {
            // The variant is "t" + (10 - grade), so better items sort first. NETHERITE_SWORD gives
            // ["SWORD","t3"] and WOODEN_SWORD gives "t9".
            return new String[] { materiale.substring(materiale.indexOf('_') + 1), "t" + (10 - grado) };
        }
        for (int i = 0; i < COLORI.length; i++) {
            if (materiale.startsWith(COLORI[i] + "_")) {
                // Two digits keep c01..c16 in numeric order when compared as text.
                return new String[] { materiale.substring(COLORI[i].length() + 1),
                        String.format(Locale.ROOT, "c%02d", i + 1) };
            }
        }
        String trovata = null;
        for (String base : basi) {
            // The longest matching prefix wins, so a base that is a prefix of another does not
            // hide it.
            if (materiale.startsWith(base + "_") && (trovata == null || base.length() > trovata.length())) {
                trovata = base;
            }
        }
        if (trovata != null) {
            return new String[] { materiale.substring(trovata.length() + 1), trovata };
        }
        if (materiale.contains("COPPER")) {
            String id = materiale;
            boolean cerato = id.startsWith("WAXED_");
            if (cerato) {
                id = id.substring(6);
            }
            int ossido = 0;
            for (int i = 0; i < OSSIDAZIONE.length; i++) {
                if (id.startsWith(OSSIDAZIONE[i])) {
                    id = id.substring(OSSIDAZIONE[i].length());
                    ossido = i + 1;
                }
            }
            // WAXED_WEATHERED_CUT_COPPER gives ["CUT_COPPER","o2w"]. Unoxidised, unwaxed copper
            // gives "o0".
            return new String[] { id, "o" + ossido + (cerato ? "w" : "") };
        }
        return new String[] { materiale, "" };
    }

    /** Due percorsi sono affini se uno e' lo stesso, il padre o un discendente dell'altro. */
    static boolean affini(String a, String b) {
        if (a == null || b == null) {
            return false;
        }
        if (a.equals(b)) {
            return true;
        }
        return dentro(a, b) || dentro(b, a);
    }

    /** Vero se il percorso {@code a} discende da {@code b}. */
    static boolean dentro(String a, String b) {
        // The '/' check stops "a/bc" from counting as inside "a/b".
        return a.length() > b.length() && a.startsWith(b) && a.charAt(b.length()) == '/';
    }

    /** Percorso e tutta la sua catena di padri, dal piu' alto in giu'. */
    static java.util.List<String> livelli(String chiave) {
        // "a/b/c" gives the unmodifiable list ["a","a/b","a/b/c"].
        String[] pezzi = chiave.split("/");
        java.util.List<String> out = new java.util.ArrayList<>(pezzi.length);
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < pezzi.length; i++) {
            if (i > 0) {
                sb.append('/');
            }
            sb.append(pezzi[i]);
            out.add(sb.toString());
        }
        return java.util.List.copyOf(out);
    }

    /** Il livello {@code n} della catena, limitato alla profondita' effettiva. */
    static String livello(java.util.List<String> catena, int n) {
        // n is clamped to 1..size. 0 gives the top level, and a value past the depth gives the
        // full path.
        return catena.get(Math.max(1, Math.min(n, catena.size())) - 1);
    }

    // ── Prefisso delle chiavi ───────────────────────────────────────────────

    /**
     * Prefisso delle chiavi: quattro numeri a lunghezza fissa, poi base e variante separate da '|'.
     */
    static String prefissoChiave(int macro, int gruppo, int sotto, int voce, String base, String variante) {
        // Fixed width holds only for macro, gruppo, sotto in 0..999 and voce in 0..9999. For example,
        // (1,2,3,45,"k","e") gives "0010020030045|k|e|".
        return String.format(Locale.ROOT, "%03d%03d%03d%04d|%s|%s|", macro, gruppo, sotto, voce, base, variante);
    }

    // ── Disposizione nella griglia di casse adiacenti ───────────────────────

    /**
     * Riordina gli oggetti perche' ogni gruppo cominci su una riga nuova: prova a raggruppare sui
     * primi tre valori, poi due, poi uno, finche' le righe bastano. Restituisce
     * {@code [indice originale] -> [posizione nuova]}, con {@code cap} caselle per riga e
     * {@code totale} caselle in tutto. Se nemmeno i gruppi su un valore entrano, resta l'ordine di
     * partenza.
     */
    static int[] disponi(int[][] percorsi, int cap, int totale) {
        int n = percorsi.length;
        int[] posizioni = new int[n];
        // Integer division, so cap must be positive and a partial last row is not usable.
        int maxRighe = totale / cap;
        java.util.List<int[]> blocchi = null;
        for (int profondita = 3; profondita >= 1 && blocchi == null; profondita--) {
            // Only consecutive equal items are grouped, so percorsi should already be ordered by its
            // first three values. Each row needs at least three values.
            java.util.List<int[]> prova = blocchi(percorsi, 0, n, profondita);
            if (righe(prova, cap) <= maxRighe) {
                blocchi = prova;
            }
        }
        if (blocchi == null) {
            for (int k = 0; k < n; k++) {
                posizioni[k] = k;
            }
            return posizioni;
        }

        // Spacca i blocchi in gruppi piu' fini finche' le righe bastano ancora.
        boolean cambiato = true;
        while (cambiato) {
            cambiato = false;
            for (int b = 0; b < blocchi.size() && !cambiato; b++) {
                int[] blocco = blocchi.get(b);
                if (blocco[2] < 3) {
                    java.util.List<int[]> sub = blocchi(percorsi, blocco[0], blocco[1], blocco[2] + 1);
                    if (sub.size() == 1) {
                        // Raising the level in place still counts as a change, and it is capped at
                        // 3, so the loop always ends.
                        blocco[2]++;   // tutto uguale anche al livello piu' fine
                        cambiato = true;
                        continue;
                    }
                    // Row count if this block alone is replaced by its finer sub-blocks. The split
                    // is kept only if the whole layout still fits in maxRighe.
                    if (righe(blocchi, cap) - righe(java.util.List.of(blocco), cap) + righe(sub, cap) <= maxRighe) {
                        blocchi.remove(b);
                        blocchi.addAll(b, sub);
                        cambiato = true;
                    }
                }
            }
        }

        int prossima = 0;
        for (int[] blocco : blocchi) {
            for (int k = blocco[0]; k < blocco[1]; k++) {
                // Every block starts on a fresh row. With cap 9 and blocks of 4 and 10 items, the
                // first takes positions 0..3 and the second 9..18, using 3 rows.
                posizioni[k] = prossima * cap + (k - blocco[0]);
            }
            prossima += ((blocco[1] - blocco[0]) + cap - 1) / cap;
        }
        return posizioni;
    }

    /** Divide {@code [da, a)} in intervalli di elementi uguali sui primi {@code cmp} valori. */
    private static java.util.List<int[]> blocchi(int[][] percorsi, int da, int a, int cmp) {
        java.util.List<int[]> out = new java.util.ArrayList<>();
        int inizio = da;
        for (int k = da + 1; k <= a; k++) {
            if (k == a || !stesso(percorsi[k], percorsi[inizio], cmp)) {
                out.add(new int[] { inizio, k, cmp });
                inizio = k;
            }
        }
        return out;
    }

    private static boolean stesso(int[] x, int[] y, int cmp) {
        for (int k = 0; k < cmp; k++) {
            if (x[k] != y[k]) {
                return false;
            }
        }
        return true;
    }

    private static int righe(java.util.List<int[]> blocchi, int cap) {
        int r = 0;
        for (int[] b : blocchi) {
            r += ((b[1] - b[0]) + cap - 1) / cap;
        }
        return r;
    }

    // ── Distribuzione delle parti sulle casse ───────────────────────────────

    /** Un pezzo da assegnare: il suo percorso e quante caselle occupa. */
    record Parte(String id, int caselle) { }

    /** Piano: il livello usato e le parti assegnate a ogni cassa. */
    record Piano(int livello, java.util.List<java.util.List<Parte>> perCassa) { }

    /** Le parti di un livello piu' profondo che discendono da {@code provato}, se almeno due. */
    private static java.util.List<Parte> figli(String provato, java.util.List<java.util.List<Parte>> livelli) {
        // Depth d maps to index 3 - d, matching the order of livelli in pianifica. The shallowest
        // deeper level with at least two descendants wins.
        for (int prof = profondita(provato) + 1; prof <= 3; prof++) {
            int indice = 3 - prof;
            if (indice < 0 || indice >= livelli.size()) {
                break;
            }
            java.util.List<Parte> dentro = new java.util.ArrayList<>();
            for (Parte p : livelli.get(indice)) {
                if (dentro(p.id(), provato)) {
                    dentro.add(p);
                }
            }
            if (dentro.size() >= 2) {
                return dentro;
            }
        }
        return java.util.List.of();
    }

    static int profondita(String id) {
        // Counts segments rather than slashes, so "a/b" has depth 2.
        int n = 1;
        for (int k = 0; k < id.length(); k++) {
            if (id.charAt(k) == '/') {
                n++;
            }
        }
        return n;
    }

    /**
     * Sceglie il primo livello le cui parti entrano nelle casse, affinandolo con i figli finche'
     * possibile; se nessun livello entra, distribuisce {@code ripiego} sulle casse condivise.
     */
    static Piano pianifica(int[] caps, String[] padri, java.util.List<java.util.List<Parte>> livelli, java.util.List<Parte> ripiego) {
        // affini is false for null, so with this array every chest is shared.
        String[] senzaPadri = new String[caps.length];   // nessun padre: nessuna cassa e' affine
        // Two caches are kept because the cached affinity flags depend on the padri array passed
        // to assegna. Sharing one map between senzaPadri and padri would mix their results.
        java.util.Map<String, boolean[]> affiniSenzaPadri = new java.util.HashMap<>();
        java.util.Map<String, boolean[]> affiniConPadri = new java.util.HashMap<>();
        java.util.Map<String, java.util.List<Parte>> figliDi = new java.util.HashMap<>();
        for (int li = 0; li < livelli.size(); li++) {
            java.util.List<java.util.List<Parte>> assegnate = assegna(caps, senzaPadri, livelli.get(li), affiniSenzaPadri);
            if (assegnate == null) {
                continue;
            }
            java.util.List<java.util.List<Parte>> tenuta = assegnate;
            // Sostituisce una parte con i suoi figli finche' il piano entra ancora.
            java.util.List<Parte> stadio = new java.util.ArrayList<>(livelli.get(li));
            boolean cambiato = true;
            while (cambiato) {
                cambiato = false;
                for (int m = 0; m < stadio.size() && !cambiato; m++) {
                    // figli depends only on the id and livelli, so the result can be reused across
                    // iterations.
                    java.util.List<Parte> figli = figliDi.computeIfAbsent(stadio.get(m).id(), id -> figli(id, livelli));
                    if (figli.size() < 2) {
                        continue;   // nulla scende piu' a fondo di questo percorso
                    }
                    java.util.List<Parte> provato = new java.util.ArrayList<>(stadio);
                    provato.remove(m);
                    provato.addAll(m, figli);
                    java.util.List<java.util.List<Parte>> riprovo = assegna(caps, senzaPadri, provato, affiniSenzaPadri);
                    if (riprovo != null) {
                        stadio = provato;
                        tenuta = riprovo;
                        cambiato = true;
                    }
                }
            }
            // Riprova tenendo conto dei padri delle casse; se non entra resta il piano senza padri.
            java.util.List<java.util.List<Parte>> conPadri = assegna(caps, padri, stadio, affiniConPadri);
            // Index li maps to level 3 - li, so livelli.get(0) holds the deepest paths and is
            // tried first.
            return new Piano(3 - li, conPadri != null ? conPadri : tenuta);
        }
        java.util.List<java.util.List<Parte>> unico = condivisa(caps, ripiego);
        return unico == null ? null : new Piano(0, unico);
    }

    /**
     * Assegna ogni parte alle casse, prima a quelle affini al suo percorso, poi alle condivise;
     * ogni cassa accoglie una sola parte. {@code null} se le caselle non bastano.
     */
    private static java.util.List<java.util.List<Parte>> assegna(int[] caps, String[] padri, java.util.List<Parte> parti, java.util.Map<String, boolean[]> cache) {
        int n = caps.length;
        java.util.List<java.util.List<Parte>> out = vuote(n);

        boolean[][] affine = new boolean[parti.size()][];
        for (int p = 0; p < parti.size(); p++) {
            // The cache is keyed by id alone. It is valid only while the same padri and chest
            // count are used with this map.
            affine[p] = cache.computeIfAbsent(parti.get(p).id(), id -> {
                boolean[] f = new boolean[n];
                for (int c = 0; c < n; c++) {
                    f[c] = affini(padri[c], id);
                }
                return f;
            });
        }

        // Ogni cassa e' propria della prima parte con caselle a cui e' affine, -1 se condivisa.
        int[] padrona = new int[n];
        for (int c = 0; c < n; c++) {
            padrona[c] = -1;
            // The first part with cells claims the chest, so earlier parts win when several are
            // affine.
            for (int p = 0; p < parti.size() && padrona[c] < 0; p++) {
                if (parti.get(p).caselle() > 0 && affine[p][c]) {
                    padrona[c] = p;
                }
            }
        }

        // Le casse proprie oltre quelle che servono alla parte tornano condivise.
        for (int p = 0; p < parti.size(); p++) {
            int caselle = parti.get(p).caselle();
            for (int c = 0; c < n; c++) {
                if (padrona[c] == p) {
                    // Once a part's own chests cover its cells, the rest are freed. A part needing
                    // 30 cells with affine chests of 27, 27 and 27 keeps two and frees the third.
                    if (caselle > 0) {
                        caselle -= caps[c];
                    } else {
                        padrona[c] = -1;
                    }
                }
            }
        }

        // Per ogni parte: prima le casse proprie, poi quelle condivise ancora libere.
        boolean[] occupata = new boolean[n];
        for (int p = 0; p < parti.size(); p++) {
            Parte parte = parti.get(p);
            int caselle = parte.caselle();
            for (int pass = 0; pass < 2 && caselle > 0; pass++) {
                for (int c = 0; c < n && caselle > 0; c++) {
                    // Pass 0 uses only the part's own chests, and pass 1 uses only shared ones.
                    // occupata makes each chest take at most one part.
                    if (occupata[c] || padrona[c] != (pass == 0 ? p : -1)) {
                        continue;
                    }
                    int poco = Math.min(caselle, caps[c]);
                    out.get(c).add(new Parte(parte.id(), poco));
                    occupata[c] = true;
                    caselle -= poco;
                }
            }
            if (caselle > 0) {
                return null;
            }
        }
        return out;
    }

    /**
     * Distribuisce le parti in ordine sulle casse; una parte che non sta nel resto di una cassa gia'
     * iniziata passa alla successiva se lo spazio avanzato lo consente. {@code null} se non entrano.
     */
    private static java.util.List<java.util.List<Parte>> condivisa(int[] caps, java.util.List<Parte> parti) {
        int n = caps.length;
        java.util.List<java.util.List<Parte>> out = vuote(n);
        int posti = 0;
        int caselle = 0;
        for (int cap : caps) {
            posti += cap;
        }
        for (Parte p : parti) {
            caselle += p.caselle();
        }
        // This check must come before caps[0] is read, so zero chests return null instead of
        // throwing.
        if (n == 0 || caselle > posti) {
            return null;
        }

        int resto = posti - caselle;
        int slotC = 0;
        int libero = caps[0];
        for (Parte parte : parti) {
            int rim = parte.caselle();
            if (rim <= 0) {
                continue;
            }
            // Skip to the next chest only when the current one is already started, the part would
            // not fit in what is left of it, and the spare room can absorb the wasted cells. For
            // example, caps [27,27] and parts 20 and 20 give resto 14. After the first part,
            // libero is 7, so the second part starts in chest 2 and resto drops to 7.
            if (libero < caps[slotC] && rim > libero && resto >= libero && slotC + 1 < n) {
                resto -= libero;
                slotC++;
                libero = caps[slotC];
            }
            while (rim > 0) {
                if (libero == 0) {
                    slotC++;
                    if (slotC >= n) {
                        return null;
                    }
                    libero = caps[slotC];
                }
                int poco = Math.min(rim, libero);
                out.get(slotC).add(new Parte(parte.id(), poco));
                rim -= poco;
                libero -= poco;
            }
        }
        return out;
    }

    private static java.util.List<java.util.List<Parte>> vuote(int n) {
        java.util.List<java.util.List<Parte>> out = new java.util.ArrayList<>();
        for (int i = 0; i < n; i++) {
            out.add(new java.util.ArrayList<>());
        }
        return out;
    }

    /**
     * L'indice col prezzo minimo, ignorando i negativi; a parita' di prezzo prima chi non e'
     * {@code speciale}, poi il rango piu' basso. -1 se nessuno.
     */
    static int menoPrezioso(int[] prezzo, boolean[] speciale, int[] rango) {
        int peggiore = -1;
        for (int p = 0; p < prezzo.length; p++) {
            if (prezzo[p] < 0) {
                continue;
            }
            // Negative prices are never picked. On a full tie the earliest index stays, because
            // the comparisons are strict.
            if (peggiore < 0
                    || prezzo[p] < prezzo[peggiore]
                    || prezzo[p] == prezzo[peggiore] && (!speciale[p] && speciale[peggiore]
                    || speciale[p] == speciale[peggiore] && rango[p] < rango[peggiore])) {
                peggiore = p;
            }
        }
        return peggiore;
    }
}
