package it.f66.magic;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Material;
import org.bukkit.block.Barrel;
import org.bukkit.block.Block;
import org.bukkit.block.BlockState;
import org.bukkit.block.Chest;
import org.bukkit.block.Container;
import org.bukkit.block.DoubleChest;
import org.bukkit.block.ShulkerBox;
import org.bukkit.entity.ChestBoat;
import org.bukkit.entity.ChestedHorse;
import org.bukkit.entity.Entity;
import org.bukkit.entity.HumanEntity;
import org.bukkit.entity.Llama;
import org.bukkit.entity.Player;
import org.bukkit.entity.minecart.StorageMinecart;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryOpenEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.server.PluginEnableEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.loot.Lootable;

// Il riordino automatico e comandato: quando un giocatore chiude un suo contenitore lo si riordina,
// purché nessun altro lo stia guardando. L'Ender è sempre suo. `forza` riordina il contenitore
// guardato.
final class Riordino implements Listener {

    private final Magic plugin;

    Riordino(Magic plugin) {
        this.plugin = plugin;
    }

    // Un contenitore riordinabile: i blocchi che lo formano oppure l'entità che lo porta, se è
    // l'Ender, l'intervallo di slot da riordinare (da..a compresi) e la larghezza della griglia.
    record Contenitore(List<Block> blocchi, Entity entita, boolean ender, int da, int a, int larghezza) {
    }

    // Riconosce il contenitore dietro un inventario: Ender, doppia chest, chest, barile, shulker,
    // carrello o barca con forziere, cavalcatura col forziere. Null per tutto il resto.
    static Contenitore contenitore(Inventory inventario, HumanEntity giocatore) {
        // Checked first, by equality with the player's own Ender inventory, so it never reaches
        // the holder cases below. The whole inventory is sorted on a 9-wide grid.
        if (inventario.equals(giocatore.getEnderChest())) {
            return new Contenitore(List.of(), null, true, 0, inventario.getSize() - 1, 9);
        }
        // Paper's getHolder(false) gets the holder without taking a snapshot of the block state.
        InventoryHolder detentore = inventario.getHolder(false);
        if (detentore instanceof DoubleChest doppio) {
            InventoryHolder s = doppio.getLeftSide(false);
            InventoryHolder d = doppio.getRightSide(false);
            // Both halves must be chests. A double chest whose sides are anything else is not
            // recognised.
            if (s instanceof Chest sx && d instanceof Chest dx) {
                return new Contenitore(List.of(sx.getBlock(), dx.getBlock()), null, false, 0,
                    inventario.getSize() - 1, 9);
            }
            return null;
        }
        if (detentore instanceof Chest || detentore instanceof Barrel || detentore instanceof ShulkerBox) {
            return new Contenitore(List.of(((BlockState) detentore).getBlock()), null, false, 0,
                inventario.getSize() - 1, 9);
        }
        if (detentore instanceof StorageMinecart || detentore instanceof ChestBoat) {
            return new Contenitore(List.of(), (Entity) detentore, false, 0, inventario.getSize() - 1, 9);
        }
        // Cavalcatura col forziere: si riordinano solo gli ultimi slot, 3 per punto di forza nel
        // lama, 15 negli altri, su una griglia larga un terzo di quegli slot.
        if (detentore instanceof ChestedHorse cavallo && cavallo.isCarryingChest()) {
            // A llama of strength 3 gets 9 slots on a 3-wide grid, and any other chested mount
            // gets 15 slots on a 5-wide grid. With a 17-slot inventory and 15 slots, da = 2 and a
            // = 16.
            int slot = cavallo instanceof Llama lama ? 3 * lama.getStrength() : 3 * 5;
            // Strength 0 gives no slots, and more slots than the inventory holds would make the
            // start negative, so both are rejected.
            if (slot <= 0 || slot > inventario.getSize()) {
                return null;
            }
            return new Contenitore(List.of(), cavallo, false, inventario.getSize() - slot,
                inventario.getSize() - 1, slot / 3);
        }
        return null;
    }

    /**
     * MONITOR with ignoreCancelled only observes opens that really happened.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onApri(InventoryOpenEvent evento) {
        if (!(evento.getPlayer() instanceof Player giocatore)) {
            return;
        }
        if (giocatore.getGameMode() == GameMode.SPECTATOR || plugin.accolto(giocatore)
            || plugin.mondoEscluso(giocatore.getWorld())) {
            return;
        }
        // Il primo contenitore riconosciuto segna il giocatore: il benvenuto arriva alla chiusura.
        if (contenitore(evento.getInventory(), giocatore) != null) {
            // This is a set, so opening several containers before closing marks the player once.
            daAccogliere.add(giocatore.getUniqueId());
        }
    }

    private final Set<UUID> daAccogliere = new HashSet<>();

    // Quando si accende Dio, Accesso ci si aggancia.
    @EventHandler
    public void onDioAcceso(PluginEnableEvent evento) {
        if (evento.getPlugin().getName().equals("Dio")) {
            plugin.accesso.aggancia(evento.getPlugin());
        }
    }

    // Alla chiusura si riordina (non se il contenitore è stato scaricato) e, se era in attesa,
    // al tick dopo si dà il benvenuto.
    @EventHandler(priority = EventPriority.NORMAL)
    public void onChiudi(InventoryCloseEvent evento) {
        if (!(evento.getPlayer() instanceof Player giocatore)) {
            return;
        }
        // A close caused by unloading is never sorted, but the welcome below still runs.
        boolean daRiordinare = evento.getReason() != InventoryCloseEvent.Reason.UNLOADED
            && plugin.acceso(giocatore)
            && giocatore.getGameMode() != GameMode.SPECTATOR
            && !plugin.mondoEscluso(giocatore.getWorld());
        Contenitore dove = daRiordinare
            ? contenitore(evento.getInventory(), giocatore) : null;
        if (dove != null) {
            automatico(giocatore, dove, evento.getInventory());
        }
        // The pending mark is used up on any close, whether the container was recognised or not.
        // The welcome waits for the next tick and checks everything again there, since the player
        // may leave or change world in between.
        if (daAccogliere.remove(giocatore.getUniqueId())) {
            Bukkit.getScheduler().runTask(plugin, () -> benvenuto(giocatore));
        }
    }

    // Chi esce non resta in attesa del benvenuto.
    @EventHandler(priority = EventPriority.MONITOR)
    public void onEsci(PlayerQuitEvent evento) {
        daAccogliere.remove(evento.getPlayer().getUniqueId());
    }

    private void automatico(Player giocatore, Contenitore dove, Inventory inventario) {
        // These are the caller's checks again, so the method stands on its own.
        if (!plugin.acceso(giocatore) || giocatore.getGameMode() == GameMode.SPECTATOR
            || plugin.mondoEscluso(giocatore.getWorld())) {
            return;
        }
        // Se un altro è ancora dentro non si tocca; e si riordina solo se il contenitore è del
        // giocatore.
        if (altriDentro(giocatore, dove, inventario)) {
            return;
        }
        if (verdetto(giocatore, dove, false).verdetto() != Accesso.Verdetto.TUA) {
            return;
        }
        plugin.ordine.riordina(inventario, dove.da(), dove.a(), dove.larghezza());
    }

    // Qualcuno, oltre al giocatore, guarda l'inventario o quello di uno dei suoi blocchi?
    private static boolean altriDentro(Player giocatore, Contenitore dove, Inventory inventario) {
        // Each chest half has its own block inventory with its own viewers, so someone looking at
        // only one half still counts.
        List<Inventory> viste = new ArrayList<>();
        viste.add(inventario);
        for (Block b : dove.blocchi()) {
            BlockState stato = b.getState(false);
            if (stato instanceof Chest c) {
                viste.add(c.getBlockInventory());
            } else if (stato instanceof Container c) {
                viste.add(c.getInventory());
            }
        }
        for (Inventory v : viste) {
            for (HumanEntity dentro : v.getViewers()) {
                // This compares by identity, because the closing player is still among the
                // viewers.
                if (dentro != giocatore) {
                    return true;
                }
            }
        }
        return false;
    }

    // Il verdetto di Accesso sul contenitore; admin decide se valgono le eccezioni per gli admin.
    private Accesso.Esito verdetto(Player giocatore, Contenitore dove, boolean admin) {
        // L'Ender è sempre del giocatore.
        if (dove.ender()) {
            return new Accesso.Esito(Accesso.Verdetto.TUA, "", null);
        }
        // Con Dio troppo vecchio non si riordina niente, e al giocatore si spiega il perché.
        if (plugin.accesso.dioVecchio()) {
            return new Accesso.Esito(Accesso.Verdetto.CHIUSA, Lang.t(giocatore, "reason.dio-old"),
                null);
        }
        // Entity containers have no blocks, so only the entity's verdict is asked.
        if (dove.entita() != null) {
            return plugin.accesso.entita(giocatore, dove.entita());
        }
        return plugin.accesso.blocchi(giocatore, admin, dove.blocchi());
    }

    // Il benvenuto: il libro entra nell'inventario e lo slot scelto va in mano; se qualcosa deve
    // far posto, cade a terra e lo si dice.
    private void benvenuto(Player giocatore) {
        // A tick has passed since the close, so the player may have left, been welcomed already,
        // or moved to an excluded world.
        if (!giocatore.isOnline() || plugin.accolto(giocatore)
            || plugin.mondoEscluso(giocatore.getWorld())) {
            return;
        }
        // The player is marked before any item moves, so the welcome is given at most once.
        plugin.accolto(giocatore, true);
        ItemStack[] sacca = giocatore.getInventory().getContents();
        Posto dove = posto(sacca, giocatore.getInventory().getHeldItemSlot(),
            Libri.libroBenvenuto(giocatore), plugin.categorie);
        Magic.scriviDiverse(giocatore, sacca, dove.contenuto());
        giocatore.getInventory().setHeldItemSlot(dove.mano());
        plugin.msg(giocatore, "welcome.hello");
        if (dove.aTerra() != null) {
            giocatore.getWorld().dropItem(giocatore.getLocation(), dove.aTerra());
            plugin.msg(giocatore, Magic.con(Lang.c(giocatore, "welcome.dropped", "amount",
                dove.aTerra().getAmount()), "item", dove.aTerra().effectiveName()));
        }
    }

    // Dove mettere il libro: nello slot in mano se è vuoto, sennò nel primo vuoto dell'hotbar;
    // sennò in mano, spostando quel che c'era in un vuoto dello zaino. Con tutto pieno si
    // sacrifica lo stack meno prezioso secondo Regole, che finisce a terra.
    static Posto posto(
        ItemStack[] sacca, int mano, ItemStack libro, Categorie categorie) {
        // This works on a shallow copy: the caller's array is left as it is, but the stacks
        // themselves are shared. Slots 0..8 are the hotbar and 9..35 the backpack.
        ItemStack[] piano = sacca.clone();
        if (Ordine.vuota(piano[mano])) {
            piano[mano] = libro;
            return new Posto(piano, mano, null);
        }
        for (int i = 0; i < 9; i++) {
            if (Ordine.vuota(piano[i])) {
                piano[i] = libro;
                return new Posto(piano, i, null);
            }
        }
        for (int i = 9; i < 36; i++) {
            if (Ordine.vuota(piano[i])) {
                // The item in hand moves to the free backpack slot and the book takes the hand.
                piano[i] = piano[mano];
                piano[mano] = libro;
                return new Posto(piano, mano, null);
            }
        }
        // Pieno: gruppo, specialità (incantato, con nome, shulker, bundle) e quantità di ogni slot.
        int[] valori = new int[36];
        boolean[] speciali = new boolean[36];
        int[] quantita = new int[36];
        for (int i = 0; i < 36; i++) {
            ItemStack pezzo = piano[i];
            valori[i] = Ordine.vuota(pezzo) ? -1 : categorie.di(pezzo.getType()).gruppo().valore();
            speciali[i] = !Ordine.vuota(pezzo) && ((pezzo.hasItemMeta()
                && (pezzo.getItemMeta().hasEnchants() || pezzo.getItemMeta().hasDisplayName()))
                    || pezzo.getType().name().endsWith("SHULKER_BOX")
                    || pezzo.getType().name().endsWith("BUNDLE"));
            quantita[i] = Ordine.vuota(pezzo) ? 0 : pezzo.getAmount();
        }
        int dove = Regole.menoPrezioso(valori, speciali, quantita);
        ItemStack aTerra = piano[dove];
        // If the hand slot itself is the least precious, the book simply replaces it.
        if (dove < 9) {
            // Il meno prezioso è nell'hotbar: il libro prende il suo posto e va in mano lì.
            piano[dove] = libro;
            return new Posto(piano, dove, aTerra);
        }
        // The least precious slot is in the backpack, so the item in hand moves there and the book
        // takes the hand.
        piano[dove] = piano[mano];
        piano[mano] = libro;
        return new Posto(piano, mano, aTerra);
    }

    /**
     * aTerra is null when nothing has to be dropped.
     */
    record Posto(ItemStack[] contenuto, int mano, ItemStack aTerra) {
    }

    // Il riordino a comando del contenitore guardato (entro 5 blocchi), Ender compreso.
    void forza(Player giocatore) {
        // This is null when no block is within 5 blocks.
        Block guardato = giocatore.getTargetBlockExact(5);
        if (guardato != null && guardato.getType() == Material.ENDER_CHEST) {
            // The Ender container has no blocks, so only viewers of the Ender inventory are
            // checked.
            if (altriDentro(giocatore, contenitore(giocatore.getEnderChest(), giocatore),
                giocatore.getEnderChest())) {
                plugin.errore(giocatore, "force.others");
                return;
            }
            // A false from riordina means nothing was sorted.
            if (!plugin.ordine.riordina(giocatore.getEnderChest(), 0,
                giocatore.getEnderChest().getSize() - 1, 9)) {
                plugin.errore(giocatore, "force.ender-big");
                return;
            }
            plugin.msg(giocatore, "force.ender-done");
            return;
        }
        BlockState stato = guardato == null ? null : guardato.getState(false);
        // The command handles only these blocks, so carts, boats and mounts cannot be sorted this
        // way.
        if (!(stato instanceof Chest) && !(stato instanceof Barrel) && !(stato instanceof ShulkerBox)) {
            plugin.errore(giocatore, "force.look");
            return;
        }
        // All three accepted types are Containers.
        Inventory inventario = ((Container) stato).getInventory();
        Contenitore dove = contenitore(inventario, giocatore);
        if (dove == null) {
            plugin.errore(giocatore, "force.unsupported");
            return;
        }
        // I contenitori con una loot table ancora da generare non si toccano.
        for (Block b : dove.blocchi()) {
            // Every block is checked, so a double chest with one unlooted half is refused.
            if (b.getState(false) instanceof Lootable l && l.hasLootTable()) {
                plugin.errore(giocatore, "force.structure");
                return;
            }
        }
        // Si riordina solo se è tuo o apribile.
        Accesso.Esito esito = verdetto(giocatore, dove, plugin.admin(giocatore));
        switch (esito.verdetto()) {
            case TUA, APRIBILE -> {
                if (altriDentro(giocatore, dove, inventario)) {
                    plugin.errore(giocatore, "force.others");
                    return;
                }
                if (!plugin.ordine.riordina(inventario, dove.da(), dove.a(), dove.larghezza())) {
                    plugin.errore(giocatore, "force.untouchable");
                    return;
                }
                plugin.msg(giocatore, "force.done");
            }
            case CHIUSA -> plugin.errore(giocatore, "force.closed", "reason", esito.motivo());
            case SPECIALE -> plugin.errore(giocatore, "force.special", "reason", esito.motivo());
        }
    }
}
