package it.f66.magic;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Predicate;

import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.Damageable;

/**
 * Calcoli puri per l'ordina inventario: prende il contenuto (unificato, slot
 * 0..39) e dice dove sta ogni pezzo. Produce l'ordine e basta, non lo applica.
 */
final class Inventario {

    private Inventario() {}

    /** Gli oggetti che si maneggiano come attrezzi. */
    private static boolean attrezzo(String nome) {
        return nome.endsWith("_SWORD") || nome.endsWith("_PICKAXE")
                || nome.endsWith("_AXE") || nome.endsWith("_SHOVEL")
                || nome.endsWith("_HOE") || nome.endsWith("_SPEAR")
                || nome.equals("BOW") || nome.equals("CROSSBOW")
                || nome.equals("TRIDENT") || nome.equals("MACE")
                || nome.equals("SHEARS") || nome.equals("FISHING_ROD")
                || nome.equals("FLINT_AND_STEEL")
                || nome.equals("WATER_BUCKET");
    }

    /** I tipi del kit, nell'ordine dei primi slot della hotbar. */
    private static final List<Predicate<String>> KIT = List.of(
            n -> n.endsWith("_SWORD"), n -> n.endsWith("_PICKAXE"),
            n -> n.endsWith("_AXE"), n -> n.endsWith("_SHOVEL"),
            n -> n.equals("BOW"), n -> n.equals("WATER_BUCKET"));

    record Esito(ItemStack[] contenuto, List<ItemStack> indossati) {}

    /** Ordina: indossa le protezioni migliori, mette il kit sulla hotbar,
     *  poi i non attrezzi della hotbar e il grosso in griglia, in stack di al più limite. */
    static Esito riordina(ItemStack[] originale, Ordine ordine, int limite) {
        ItemStack[] nuovo = new ItemStack[originale.length];
        // Slots 36 and up (armour and anything after it) are copied as they are. Armour already
        // worn is kept, and only empty armour slots are filled below.
        for (int i = 36; i < originale.length; i++) nuovo[i] = originale[i];

        // Raccolta in ordine di slot, separando hotbar e zaino
        List<ItemStack> barra = new ArrayList<>(), zaino = new ArrayList<>();
        for (int i = 0; i < 36; i++) {
            if (Ordine.vuota(originale[i])) continue;
            (i < 9 ? barra : zaino).add(originale[i]);
        }
        List<ItemStack> tutti = new ArrayList<>(barra);
        tutti.addAll(zaino);

        // Addosso il meglio di ogni pezzo fra quelli indossabili
        List<ItemStack> indossati = new ArrayList<>();
        for (int slot = 36; slot <= 39 && slot < nuovo.length; slot++) {
            if (!Ordine.vuota(nuovo[slot])) continue;
            final int s = slot;
            ItemStack m = migliore(tutti, x ->
                            Regole.pezzoArmatura(x.getType().name()) == s
                                    && Regole.gradoArmatura(x.getType().name()) > 0
                                    && !x.containsEnchantment(Enchantment.BINDING_CURSE),
                    true);
            if (m != null) { nuovo[slot] = m; togli(tutti, barra, zaino, m); indossati.add(m); }
        }

        // Kit: il migliore di ogni tipo sulla hotbar
        for (int kit = 0; kit < KIT.size(); kit++) {
            final Predicate<String> cerca = KIT.get(kit);
            ItemStack m = migliore(tutti, x -> cerca.test(x.getType().name()), false);
            // Index 4 is the BOW predicate, so a crossbow takes slot 4 only when no bow is found.
            if (m == null && kit == 4) // arco assente: al suo posto una balestra
                m = migliore(tutti, x -> x.getType().name().equals("CROSSBOW"), false);
            if (m == null) continue;
            nuovo[kit] = m;
            togli(tutti, barra, zaino, m);
        }
        List<ItemStack> tenuti = new ArrayList<>(); // i non attrezzi della hotbar
        // By now the kit items have been removed from barra, so only what is left is split into
        // kept items and bulk.
        for (ItemStack i : barra) if (!attrezzo(i.getType().name())) tenuti.add(i);

        // Il grosso: lo zaino più gli attrezzi rimasti nella hotbar
        List<ItemStack> grosso = new ArrayList<>(zaino);
        for (ItemStack i : barra) if (attrezzo(i.getType().name())) grosso.add(i);

        List<ItemStack> tenutiOrdinati = ordine.compatta(tenuti, limite);
        List<ItemStack> grossoOrdinato = new ArrayList<>(ordine.compatta(grosso, limite));

        // Hotbar: prima i non attrezzi tenuti; quelli che non ci stanno
        // tornano nel grosso
        int presi = 0;
        for (int i = 0; i < 9; i++)
            if (Ordine.vuota(nuovo[i]) && presi < tenutiOrdinati.size()) nuovo[i] = tenutiOrdinati.get(presi++);
        // Kept hotbar items that found no free slot join the bulk, and the whole bulk is compacted
        // again.
        List<ItemStack> avanzati = new ArrayList<>(tenutiOrdinati.subList(presi, tenutiOrdinati.size()));
        if (!avanzati.isEmpty()) {
            avanzati.addAll(grossoOrdinato);
            grossoOrdinato = new ArrayList<>(ordine.compatta(avanzati, limite));
        }
        // Finché il grosso supera le 27 caselle, l'ultimo pezzo va in un buco della hotbar
        for (int i = 0; i < 9 && grossoOrdinato.size() > 27; i++)
            if (Ordine.vuota(nuovo[i])) nuovo[i] = grossoOrdinato.remove(grossoOrdinato.size() - 1);
        ItemStack[] griglia = ordine.disponi(grossoOrdinato, 27, 9);
        // When disponi returns null the bulk does not fit the 27-cell grid, so the original
        // contents come back unchanged with no worn items and nothing is applied.
        if (griglia == null) return new Esito(originale.clone(), List.of()); // non ci stanno: niente operazione
        System.arraycopy(griglia, 0, nuovo, 9, 27);
        return new Esito(nuovo, indossati);
    }

    /** Il migliore fra i pezzi che soddisfano la condizione. */
    private static ItemStack migliore(List<ItemStack> pezzi,
                                      Predicate<ItemStack> vale, boolean armatura) {
        ItemStack best = null;
        for (ItemStack p : pezzi) {
            if (!vale.test(p)) continue;
            // The comparison is strict, so on a tie the first match wins. That is the hotbar
            // before the backpack, in slot order.
            if (best == null || confronta(p, best, armatura) > 0) best = p;
        }
        return best;
    }

    /** Vince il grado più alto, poi i livelli totali, poi il meno usurato. */
    private static int confronta(ItemStack a, ItemStack b, boolean armatura) {
        int ga = armatura ? Regole.gradoArmatura(a.getType().name())
                : Regole.gradoAttrezzo(a.getType().name());
        int gb = armatura ? Regole.gradoArmatura(b.getType().name())
                : Regole.gradoAttrezzo(b.getType().name());
        if (ga != gb) return Integer.compare(ga, gb);
        int ea = livelli(a), eb = livelli(b);
        if (ea != eb) return Integer.compare(ea, eb);
        // The arguments are swapped so that the lower damage value compares as greater.
        return Integer.compare(usura(b), usura(a)); // meno usurato è meglio
    }

    private static int livelli(ItemStack s) {
        int t = 0;
        for (int lv : s.getEnchantments().values()) t += lv;
        return t;
    }

    private static int usura(ItemStack s) {
        // An item without meta, or whose meta is not Damageable, counts as undamaged.
        return s.hasItemMeta() && s.getItemMeta() instanceof Damageable d ? d.getDamage() : 0;
    }

    /** Toglie il pezzo scelto (un colpo solo) da tutte le liste, per riferimento. */
    private static void togli(List<ItemStack> a, List<ItemStack> b, List<ItemStack> c, ItemStack scelto) {
        // Removal compares by reference, so only the chosen stack leaves each list, and an equal
        // but distinct stack stays available for later picks.
        for (List<ItemStack> lista : Arrays.asList(a, b, c))
            for (int i = 0; i < lista.size(); i++)
                if (lista.get(i) == scelto) { lista.remove(i); break; }
    }

}
