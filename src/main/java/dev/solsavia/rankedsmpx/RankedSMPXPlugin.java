/*
 * Builds the managers in dependency order during onEnable, wires them into listeners and commands,
 * and exposes them through getters that listeners and commands read on each use. Config, messages
 * and discord.yml load first. If the database will not open, the plugin disables itself before any
 * rank-related manager exists. The Discord bot starts on an async task and is published through a
 * volatile field only when it succeeds. onDisable saves ranks, inventories and online players'
 * effects before closing the database, and reload re-reads configuration without rebuilding
 * managers.
 */
package dev.solsavia.rankedsmpx;

import dev.solsavia.rankedsmpx.commands.ExtraInvCommand;
import dev.solsavia.rankedsmpx.commands.ExtraInvSeeCommand;
import dev.solsavia.rankedsmpx.commands.LinkDiscordCommand;
import dev.solsavia.rankedsmpx.commands.PaperCommandAdapter;
import dev.solsavia.rankedsmpx.commands.RankBlacklistCommand;
import dev.solsavia.rankedsmpx.commands.RankCommand;
import dev.solsavia.rankedsmpx.commands.RankExportCommand;
import dev.solsavia.rankedsmpx.commands.RankFixCommand;
import dev.solsavia.rankedsmpx.commands.RankHistoryCommand;
import dev.solsavia.rankedsmpx.commands.RankHistoryWipeCommand;
import dev.solsavia.rankedsmpx.commands.RankImportCommand;
import dev.solsavia.rankedsmpx.commands.RankInfoCommand;
import dev.solsavia.rankedsmpx.commands.RankRandomCommand;
import dev.solsavia.rankedsmpx.commands.RankTopCommand;
import dev.solsavia.rankedsmpx.commands.RankTransferCommand;
import dev.solsavia.rankedsmpx.commands.RankedSMPCommand;
import dev.solsavia.rankedsmpx.commands.RanksCommand;
import dev.solsavia.rankedsmpx.commands.UnlinkDiscordCommand;
import dev.solsavia.rankedsmpx.database.DatabaseManager;
import dev.solsavia.rankedsmpx.dialogs.DialogManager;
import dev.solsavia.rankedsmpx.discord.DiscordManager;
import dev.solsavia.rankedsmpx.listeners.InventoryListener;
import dev.solsavia.rankedsmpx.listeners.ItemStorageListener;
import dev.solsavia.rankedsmpx.listeners.PlayerDeathListener;
import dev.solsavia.rankedsmpx.listeners.PlayerRespawnListener;
import dev.solsavia.rankedsmpx.listeners.PotionEffectListener;
import dev.solsavia.rankedsmpx.listeners.RankItemListener;
import dev.solsavia.rankedsmpx.listeners.RanksGUIListener;
import dev.solsavia.rankedsmpx.managers.ConfigManager;
import dev.solsavia.rankedsmpx.managers.ConfigUpdater;
import dev.solsavia.rankedsmpx.managers.CustomConfigManager;
import dev.solsavia.rankedsmpx.managers.DiscordConfigUpdater;
import dev.solsavia.rankedsmpx.managers.DragonEggManager;
import dev.solsavia.rankedsmpx.managers.FirstTimeSetupManager;
import dev.solsavia.rankedsmpx.managers.GameManager;
import dev.solsavia.rankedsmpx.managers.HammerManager;
import dev.solsavia.rankedsmpx.managers.HealthManager;
import dev.solsavia.rankedsmpx.managers.HierarchyHammerManager;
import dev.solsavia.rankedsmpx.managers.InventoryManager;
import dev.solsavia.rankedsmpx.managers.LuckPermsHook;
import dev.solsavia.rankedsmpx.managers.MessageManager;
import dev.solsavia.rankedsmpx.managers.PotionEffectPersistenceManager;
import dev.solsavia.rankedsmpx.managers.PotionManager;
import dev.solsavia.rankedsmpx.managers.RankManager;
import dev.solsavia.rankedsmpx.managers.RankRevealAnimation;
import dev.solsavia.rankedsmpx.managers.SpearManager;
import dev.solsavia.rankedsmpx.managers.TABIntegration;
import dev.solsavia.rankedsmpx.managers.VanillaTabManager;
import dev.solsavia.rankedsmpx.managers.XPManager;
import dev.solsavia.rankedsmpx.placeholders.RankedSMPPlaceholders;
import dev.solsavia.rankedsmpx.utils.SchedulerUtil;

import java.io.File;
import java.io.IOException;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Main class: builds every manager, registers commands and listeners, and saves and shuts
 * everything down again on disable.
 */
public class RankedSMPXPlugin extends JavaPlugin {

    /**
     * Each of these fields stays null until onEnable reaches its constructor, so the getters
     * return null before enable or after a failed database open.
     */
    private ConfigManager configManager;
    private MessageManager messageManager;
    private ConfigUpdater configUpdater;
    private DatabaseManager databaseManager;
    private RankManager rankManager;
    private GameManager gameManager;
    private HealthManager healthManager;
    private PotionManager potionManager;
    private XPManager xpManager;
    private InventoryManager inventoryManager;
    private CustomConfigManager customConfigManager;
    private SpearManager spearManager;
    private HammerManager hammerManager;
    private HierarchyHammerManager hierarchyHammerManager;
    private PotionEffectPersistenceManager potionEffectPersistenceManager;
    private FirstTimeSetupManager firstTimeSetupManager;
    private DialogManager dialogManager;
    private RankRevealAnimation rankRevealAnimation;
    private TABIntegration tabIntegration;
    private VanillaTabManager vanillaTabManager;
    private LuckPermsHook luckPermsHook;
    private DragonEggManager dragonEggManager;
    /**
     * Set only once a bot has connected; written from the async start task, hence volatile.
     */
    private volatile DiscordManager discordManager;
    /**
     * Kept so that saveDiscordConfig writes back to the same file that loadDiscordConfig read.
     */
    private File discordConfigFile;
    private FileConfiguration discordConfig;
    /**
     * A soft switch that the listeners read for rank, health, tab and XP logic. It starts true, is
     * changed through setPluginEnabled, and is separate from Bukkit's own enabled state.
     */
    private boolean pluginEnabled = true;

    @Override
    public void onEnable() {
        configManager = new ConfigManager(this);
        messageManager = new MessageManager(this);
        configUpdater = new ConfigUpdater(this);
        // The Discord config is updated before loadDiscordConfig, so the values read below already
        // include the update.
        new DiscordConfigUpdater(this).updateDiscordConfig();
        loadDiscordConfig();

        databaseManager = new DatabaseManager(this, configManager);
        // disablePlugin makes Bukkit call onDisable, which then finds rankManager null and only
        // closes the database.
        if (!databaseManager.initialize()) {
            getLogger().severe("Could not open the database, disabling RankedSMPX.");
            getServer().getPluginManager().disablePlugin(this);
            return;
        }

        rankManager = new RankManager(this, databaseManager);
        // Ranks are loaded before any manager that takes rankManager is constructed.
        rankManager.loadRanks();
        gameManager = new GameManager(this, rankManager, messageManager);
        gameManager.initializeGameState();
        healthManager = new HealthManager(this, rankManager, configManager);
        potionManager = new PotionManager(this, configManager);
        xpManager = new XPManager(this, configManager);
        inventoryManager = new InventoryManager(this, rankManager, configManager);
        customConfigManager = new CustomConfigManager(this);
        spearManager = new SpearManager(this);
        hammerManager = new HammerManager(this, configManager, messageManager);
        hierarchyHammerManager = new HierarchyHammerManager(this, rankManager);
        potionEffectPersistenceManager = new PotionEffectPersistenceManager(this, databaseManager);
        firstTimeSetupManager = new FirstTimeSetupManager(this, messageManager, databaseManager);
        dialogManager = new DialogManager(this);
        rankRevealAnimation = new RankRevealAnimation(this);
        tabIntegration = new TABIntegration(this);
        vanillaTabManager = new VanillaTabManager(this, rankManager, configManager);
        // VanillaTabManager and LuckPermsHook each need initialize after construction. Both are
        // shut down again in onDisable.
        vanillaTabManager.initialize();
        luckPermsHook = new LuckPermsHook(this, rankManager);
        luckPermsHook.initialize();
        dragonEggManager = new DragonEggManager(this, rankManager, configManager);

        // One instance is both registered and handed to PlayerListener, so quit cleanup clears the
        // same state this listener fills.
        PotionEffectListener potionEffectListener = new PotionEffectListener(this, potionManager);
        var pluginManager = getServer().getPluginManager();
        pluginManager.registerEvents(new PlayerDeathListener(this, rankManager, gameManager, messageManager, configManager), this);
        pluginManager.registerEvents(new PlayerRespawnListener(this, healthManager), this);
        pluginManager.registerEvents(new RanksGUIListener(this, messageManager), this);
        pluginManager.registerEvents(potionEffectListener, this);
        pluginManager.registerEvents(new RankItemListener(this, customConfigManager, rankManager, healthManager), this);
        pluginManager.registerEvents(new ItemStorageListener(this), this);
        pluginManager.registerEvents(new InventoryListener(this, inventoryManager), this);
        pluginManager.registerEvents(new PlayerListener(this, potionEffectListener), this);

        // Commands are registered only after every manager exists, because each executor receives
        // managers in its constructor.
        registerCommands();

        // PlaceholderAPI is optional, and placeholders are registered only if it is enabled at
        // this point of startup.
        if (pluginManager.isPluginEnabled("PlaceholderAPI")) {
            new RankedSMPPlaceholders(this, rankManager, configManager).register();
            getLogger().info("Registered PlaceholderAPI placeholders.");
        }

        // Connecting blocks until the gateway is ready, so it never runs on the main thread.
        if (discordConfig.getBoolean("enabled", false)) {
            // If initialize() returns false, discordManager stays null, so every getDiscordManager
            // caller must handle null.
            SchedulerUtil.runAsync(this, () -> {
                DiscordManager manager = new DiscordManager(this);
                if (manager.initialize()) {
                    discordManager = manager;
                }
            });
        }

        getLogger().info("RankedSMPX enabled.");
    }

    private void registerCommands() {
        // "rankedsmp" is the only alias passed. Every other command is registered under its label
        // alone.
        register("rsmp", new RankedSMPCommand(this, gameManager, rankManager, messageManager, configManager), "rankedsmp");
        register("rank", new RankCommand(this, rankManager, messageManager, configManager));
        register("rankinfo", new RankInfoCommand(this, rankManager, messageManager, configManager));
        register("ranks", new RanksCommand(this, rankManager, messageManager));
        register("ranktop", new RankTopCommand(this, rankManager, messageManager));
        register("rankrandom", new RankRandomCommand(this, rankManager, messageManager));
        register("rankblacklist", new RankBlacklistCommand(this, databaseManager, rankManager, messageManager));
        register("rankfix", new RankFixCommand(this, databaseManager, rankManager, messageManager));
        register("rankhistory", new RankHistoryCommand(this, databaseManager, messageManager));
        register("rankhistorywipe", new RankHistoryWipeCommand(this, databaseManager, messageManager));
        register("rankexport", new RankExportCommand(this, databaseManager, messageManager));
        register("rankimport", new RankImportCommand(this, databaseManager, rankManager, messageManager));
        register("ranktransfer", new RankTransferCommand(this, rankManager, messageManager));
        register("linkdiscord", new LinkDiscordCommand(this, messageManager));
        register("unlinkdiscord", new UnlinkDiscordCommand(this, messageManager));
        register("extrainv", new ExtraInvCommand(inventoryManager, messageManager));
        register("extrainvsee", new ExtraInvSeeCommand(rankManager, inventoryManager, messageManager, configManager));
    }

    /**
     * Wraps each Bukkit-style executor in PaperCommandAdapter and registers it through Paper's
     * registerCommand with its label and alias list.
     */
    private void register(@NotNull String label, @NotNull CommandExecutor executor, @NotNull String... aliases) {
        registerCommand(label, List.of(aliases), new PaperCommandAdapter(label, executor));
    }

    @Override
    public void onDisable() {
        // The bot is shut down first, and only if it connected.
        if (discordManager != null) {
            discordManager.shutdown();
        }
        // rankManager stays null when the database could not be opened; nothing else was built.
        if (rankManager != null) {
            rankManager.saveAllRanks();
            // These saves run while the database is still open; closing it comes last.
            inventoryManager.saveAllInventories();
            // Online players' effects are saved here as well as on quit, so a disable with players
            // online still stores them.
            for (Player player : Bukkit.getOnlinePlayers()) {
                potionEffectPersistenceManager.saveEffects(player);
            }
            healthManager.cancelAggressiveTask();
            dragonEggManager.shutdown();
            vanillaTabManager.shutdown();
            luckPermsHook.shutdown();
        }
        if (databaseManager != null) {
            databaseManager.close();
        }
    }

    /**
     * Re-reads config.yml, messages.yml, custom.yml and discord.yml.
     */
    public void reload() {
        // Managers keep their objects and only their loaded settings change.
        configManager.reload();
        messageManager.reload();
        customConfigManager.reload();
        loadDiscordConfig();
    }

    /**
     * Gives every online player the unranked health again, as if the plug-in were not there.
     */
    public void resetPlayersToVanilla() {
        // Only health is reset; the ranks stored for players are left as they are.
        for (Player player : Bukkit.getOnlinePlayers()) {
            healthManager.resetHealth(player);
        }
    }

    /**
     * Static so that callers without a plugin reference can send it. The § codes color the text
     * red and then aqua.
     */
    public static void sendErrorMessage(@NotNull CommandSender sender) {
        sender.sendMessage("§cOops! Looks like something went wrong :( Please join our Discord server and report it: §bhttps://support.example/discord");
    }

    private void loadDiscordConfig() {
        discordConfigFile = new File(getDataFolder(), "discord.yml");
        // The bundled default is copied only when the file is missing, so edits on disk are not
        // overwritten.
        if (!discordConfigFile.exists()) {
            saveResource("discord.yml", false);
        }
        // loadConfiguration logs a broken file and returns an empty configuration, so reads such
        // as getBoolean fall back to their defaults.
        discordConfig = YamlConfiguration.loadConfiguration(discordConfigFile);
    }

    @NotNull
    public FileConfiguration getDiscordConfig() {
        return discordConfig;
    }

    public void saveDiscordConfig() {
        try {
            // A failed write is logged, not thrown, so callers carry on with the in-memory values.
            discordConfig.save(discordConfigFile);
        } catch (IOException e) {
            getLogger().severe("Could not save discord.yml: " + e.getMessage());
        }
    }

    public boolean isPluginEnabled() {
        return pluginEnabled;
    }

    public void setPluginEnabled(boolean pluginEnabled) {
        this.pluginEnabled = pluginEnabled;
    }

    @Nullable
    public DiscordManager getDiscordManager() {
        return discordManager;
    }

    /**
     * Lets other code replace or clear the bot. The field is volatile, so the async start task and
     * the main thread see the same value.
     */
    public void setDiscordManager(@Nullable DiscordManager discordManager) {
        this.discordManager = discordManager;
    }

    public ConfigManager getConfigManager() {
        return configManager;
    }

    public MessageManager getMessageManager() {
        return messageManager;
    }

    public ConfigUpdater getConfigUpdater() {
        return configUpdater;
    }

    public DatabaseManager getDatabaseManager() {
        return databaseManager;
    }

    public RankManager getRankManager() {
        return rankManager;
    }

    public GameManager getGameManager() {
        return gameManager;
    }

    public HealthManager getHealthManager() {
        return healthManager;
    }

    public PotionManager getPotionManager() {
        return potionManager;
    }

    public XPManager getXPManager() {
        return xpManager;
    }

    public InventoryManager getInventoryManager() {
        return inventoryManager;
    }

    public CustomConfigManager getCustomConfigManager() {
        return customConfigManager;
    }

    public SpearManager getSpearManager() {
        return spearManager;
    }

    public HammerManager getHammerManager() {
        return hammerManager;
    }

    public HierarchyHammerManager getHierarchyHammerManager() {
        return hierarchyHammerManager;
    }

    public PotionEffectPersistenceManager getPotionEffectPersistenceManager() {
        return potionEffectPersistenceManager;
    }

    public FirstTimeSetupManager getFirstTimeSetupManager() {
        return firstTimeSetupManager;
    }

    public DialogManager getDialogManager() {
        return dialogManager;
    }

    public RankRevealAnimation getRankRevealAnimation() {
        return rankRevealAnimation;
    }

    public TABIntegration getTabIntegration() {
        return tabIntegration;
    }

    public VanillaTabManager getVanillaTabManager() {
        return vanillaTabManager;
    }

    public LuckPermsHook getLuckPermsHook() {
        return luckPermsHook;
    }
}
