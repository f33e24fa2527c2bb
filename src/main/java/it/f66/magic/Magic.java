/*
 * Bukkit entry point for the plugin and the /riordina command. onEnable creates the two
 * player-data keys and the stopwatch, then loads settings through carica; if loading fails, the
 * plugin disables itself before Accesso, Magazzino and Riordino exist. Otherwise it builds those
 * parts, passes Magazzino and Riordino with the stopwatch to Ascolto.registra, and makes this
 * class the command executor. The reload subcommand runs carica again, which rebuilds language,
 * categories, Ordine, radii and excluded worlds. Per-player on/off and welcome flags are single
 * bytes in the player's persistent data container.
 */
package it.f66.magic;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Locale;
import java.util.Set;
import java.util.logging.Level;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.JoinConfiguration;
import net.kyori.adventure.text.TextReplacementConfig;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.NamespacedKey;
import org.bukkit.World;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Il plugin: all'avvio legge config.yml, la lingua e le categorie, crea le parti, registra i
 * listener cronometrati e risponde a /riordina.
 */
public final class Magic extends JavaPlugin implements CommandExecutor {

    Tempi tempi;
    Accesso accesso;
    Ordine ordine;
    Categorie categorie;
    int raggioDiSerie;
    int raggioMassimo;
    int secondiConferma;

    private Set<String> mondiEsclusi = Set.of();
    private Magazzino magazzino;
    private Riordino riordino;
    private NamespacedKey chiaveAcceso;
    private NamespacedKey chiaveAccolto;

    @Override
    public void onEnable() {
        chiaveAcceso = new NamespacedKey(this, "acceso");
        chiaveAccolto = new NamespacedKey(this, "accolto");
        // Writes the bundled config.yml only when none exists, so carica always has a file to read
        // on first start.
        saveDefaultConfig();
        // Must exist before carica, which calls tempi.imposta and tempi.csv.
        tempi = Tempi.di(this, "/riordina tempi");
        try {
            carica();
        } catch (IOException | InvalidConfigurationException e) {
            getLogger().log(Level.SEVERE, Lang.t(null, "log.config-error", "error", e.getMessage()), e);
            // Returning here leaves magazzino null, which is why onDisable checks it.
            getServer().getPluginManager().disablePlugin(this);
            return;
        }
        accesso = new Accesso(this);
        getLogger().info(accesso.descrivi());
        magazzino = new Magazzino(this);
        riordino = new Riordino(this);
        Ascolto.registra(this, tempi, magazzino);
        Ascolto.registra(this, tempi, riordino);
        getCommand("riordina").setExecutor(this);
    }

    @Override
    public void onDisable() {
        // Nothing to finish when the start failed before the parts were made.
        if (magazzino != null) magazzino.finisciTutto();
        if (tempi != null) tempi.csv(this, 0);
    }

    /** Legge config.yml, la lingua e le categorie: all'avvio e a ogni reload. */
    private void carica() throws IOException, InvalidConfigurationException {
        // Config.leggi turns invalid YAML into an InvalidConfigurationException; onEnable and the
        // reload subcommand each catch it.
        YamlConfiguration config = Config.leggi(Files.readString(
                new File(getDataFolder(), "config.yml").toPath(), StandardCharsets.UTF_8));
        // Language comes before Categorie because category names can follow the current language.
        Lang.carica(this, config.getString("language", Lang.BASE));
        categorie = new Categorie(config);
        getLogger().info(categorie.riassunto());
        for (String avviso : categorie.avvisi()) getLogger().warning(avviso);
        // Ordine is rebuilt from the new categories, so a reload changes the sort order too.
        ordine = new Ordine(categorie);
        // Defaults of 6, 15 and 30 apply when a key is absent.
        raggioDiSerie = config.getInt("storage-radius", 6);
        raggioMassimo = config.getInt("storage-max-radius", 15);
        secondiConferma = config.getInt("confirm-seconds", 30);
        // Libri keeps its own static copies, so they are refreshed on every load.
        Libri.raggio = raggioDiSerie;
        Libri.massimo = raggioMassimo;
        Libri.secondi = secondiConferma;
        // Set.copyOf tolerates duplicate names; a missing key gives an empty list and so an empty
        // set.
        mondiEsclusi = Set.copyOf(config.getStringList("excluded-worlds"));
        tempi.imposta(config.getBoolean("stopwatch", false), config.getDouble("stopwatch-threshold-ms", 20));
        tempi.csv(this, config.getInt("stopwatch-csv-seconds", 0));
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // No arguments give "", which opens the help book for players; Locale.ROOT makes "RELOAD"
        // match "reload" on any server locale.
        String sotto = args.length == 0 ? "" : args[0].toLowerCase(Locale.ROOT);
        // These admin subcommands are checked before the Player branch, so the console can use
        // them.
        if (sotto.equals("reload") || sotto.equals("tempi")) {
            if (!sender.hasPermission("magic.admin")) {
                errore(sender, "cmd.no-permission");
            } else if (sotto.equals("reload")) {
                try {
                    carica();
                    msg(sender, "cmd.reloaded");
                } catch (IOException | InvalidConfigurationException e) {
                    errore(sender, "cmd.reload-failed", "error", e.getMessage());
                }
            } else if (args.length > 1 && args[1].equalsIgnoreCase("reset")) {
                tempi.azzera();
                msg(sender, "cmd.tempi-reset");
            } else {
                for (String riga : tempi.resoconto()) msg(sender, Component.text(riga));
            }
        } else if (sender instanceof Player p) {
            giocatore(p, sotto, args);
        } else {
            // Console input naming a player subcommand, such as "force", gets players-only;
            // anything else, such as "foo", gets the usage text.
            errore(sender, Set.of("", "on", "off", "force", "inventory", "storage", "confirm", "cancel")
                    .contains(sotto) ? "cmd.players-only" : "cmd.usage");
        }
        // Always true, so Bukkit never adds its own usage message.
        return true;
    }

    /** I sottocomandi dei giocatori. */
    private void giocatore(Player p, String sotto, String[] args) {
        switch (sotto) {
            case "" -> p.openBook(Libri.aiuto(p, acceso(p)));
            case "on", "off" -> {
                // Stores 1 or 0; acceso reads a missing value as 1, so a player who never typed
                // on/off counts as on.
                p.getPersistentDataContainer().set(chiaveAcceso, PersistentDataType.BYTE,
                        (byte) (sotto.equals("on") ? 1 : 0));
                msg(p, "cmd." + sotto);
            }
            case "force" -> riordino.forza(p);
            case "inventory" -> {
                // A snapshot of the slots taken before sorting; scriviDiverse compares it with the
                // result, so unchanged slots are not rewritten.
                ItemStack[] prima = p.getInventory().getContents();
                Inventario.Esito esito = Inventario.riordina(prima, ordine, p.getInventory().getMaxStackSize());
                scriviDiverse(p, prima, esito.contenuto());
                // Worn items are listed by effective name, separated by commas, in place of
                // %items%.
                if (esito.indossati().isEmpty()) {
                    msg(p, "cmd.inventory-done");
                } else {
                    msg(p, con(Lang.c(p, "cmd.inventory-worn"), "items", Component.join(JoinConfiguration.commas(true),
                            esito.indossati().stream().map(ItemStack::effectiveName).toList())));
                }
            }
            // The optional second word is passed through, or null when absent.
            case "storage" -> magazzino.comando(p, args.length > 1 ? args[1] : null);
            case "confirm" -> magazzino.conferma(p);
            case "cancel" -> magazzino.annulla(p);
            default -> errore(p, "cmd.usage");
        }
    }

    /** Il testo della chiave, in rosso come errore. */
    void errore(CommandSender sender, String chiave, Object... segnaposto) {
        sender.sendMessage(Component.text().color(NamedTextColor.RED)
                .append(Lang.c(sender, chiave, segnaposto)).build());
    }

    void msg(CommandSender sender, String chiave, Object... segnaposto) {
        sender.sendMessage(Lang.c(sender, chiave, segnaposto));
    }

    void msg(CommandSender sender, Component testo) {
        sender.sendMessage(testo);
    }

    /** Il testo con %segnaposto% sostituito da un componente. */
    static Component con(Component testo, String segnaposto, Component valore) {
        // The match is literal, so "%items%" is taken as plain text, not as a regular expression.
        return testo.replaceText(TextReplacementConfig.builder()
                .matchLiteral("%" + segnaposto + "%").replacement(valore).build());
    }

    /** Scrive nell'inventario del giocatore solo le caselle in cui prima e dopo differiscono. */
    static void scriviDiverse(Player p, ItemStack[] prima, ItemStack[] dopo) {
        // Walks the length of dopo, so prima must have at least as many slots.
        for (int i = 0; i < dopo.length; i++) {
            if (!Ordine.uguali(prima[i], dopo[i])) p.getInventory().setItem(i, dopo[i]);
        }
    }

    /** Admin solo accucciato: così passa le chiavi, le zone e WorldGuard. */
    boolean admin(Player p) {
        // Both conditions are required: an admin who is standing is treated like any player.
        return p.hasPermission("magic.admin") && p.isSneaking();
    }

    /** Il riordino automatico: acceso finché il giocatore non lo spegne. */
    boolean acceso(Player p) {
        // Default 1: on until the player turns it off.
        return p.getPersistentDataContainer().getOrDefault(chiaveAcceso, PersistentDataType.BYTE, (byte) 1) != 0;
    }

    /** Il libro di benvenuto è già stato dato? */
    boolean accolto(Player p) {
        // Default 0: a player with no stored flag has not had the welcome book.
        return p.getPersistentDataContainer().getOrDefault(chiaveAccolto, PersistentDataType.BYTE, (byte) 0) != 0;
    }

    void accolto(Player p, boolean accolto) {
        p.getPersistentDataContainer().set(chiaveAccolto, PersistentDataType.BYTE, (byte) (accolto ? 1 : 0));
    }

    boolean mondoEscluso(World mondo) {
        // Compares the exact world name against the configured list, with case counting.
        return mondiEsclusi.contains(mondo.getName());
    }
}
