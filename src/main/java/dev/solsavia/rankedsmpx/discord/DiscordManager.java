package dev.solsavia.rankedsmpx.discord;

import dev.solsavia.rankedsmpx.RankedSMPXPlugin;

import java.util.UUID;

import net.dv8tion.jda.api.JDA;
import net.dv8tion.jda.api.JDABuilder;
import net.dv8tion.jda.api.OnlineStatus;
import net.dv8tion.jda.api.entities.Activity;
import net.dv8tion.jda.api.entities.Guild;
import net.dv8tion.jda.api.requests.GatewayIntent;
import net.dv8tion.jda.api.requests.RestConfig;
import net.dv8tion.jda.api.utils.ChunkingFilter;
import net.dv8tion.jda.api.utils.MemberCachePolicy;
import net.dv8tion.jda.api.utils.SessionControllerAdapter;

import org.bukkit.configuration.file.FileConfiguration;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Central manager for all Discord integration features.
 * Coordinates JDA bot instance and all Discord-related managers.
 */
public class DiscordManager {
    
    private final RankedSMPXPlugin plugin;
    private DiscordLinkManager linkManager;
    private LeaderboardManager leaderboardManager;
    private RankNotificationManager notificationManager;
    private RoleSyncManager roleSyncManager;
    private UpdatesManager updatesManager;
    private JDA jda;
    /**
     * Both flags are written inside the synchronized initialize() but read without the lock from
     * other threads, so volatile makes the latest value visible to those readers.
     */
    private volatile boolean enabled;
    private volatile boolean initializing;
    
    /**
     * Create a new Discord manager.
     * 
     * @param plugin The plugin instance
     */
    public DiscordManager(@NotNull RankedSMPXPlugin plugin) {
        this.plugin = plugin;
        this.enabled = false;
    }
    
    /**
     * Initialize Discord integration and connect to Discord.
     * 
     * @return true if successfully connected, false otherwise
     */
    public synchronized boolean initialize() {
        // After a success this returns true without building a second JDA. After a failure both
        // flags are false again, so the next call retries from scratch.
        if (initializing || enabled) {
            plugin.getLogger().info("Discord integration already initialized or initializing");
            return enabled;
        }
        
        // This is set before any early return, so the finally block below always clears it,
        // including on the config-disabled and missing-token paths.
        initializing = true;
        
        try {
            // Check if Discord features are enabled in config
            if (!plugin.getDiscordConfig().getBoolean("enabled", false)) {
                plugin.getLogger().info("Discord integration is disabled in config");
                return false;
            }
        
        // Get bot token from config
        String botToken = plugin.getDiscordConfig().getString("bot.token", "");
        
        // An empty token or the placeholder counts as unconfigured. The check runs before JDA is
        // built, so no connection is attempted.
        if (botToken.isEmpty() || botToken.equals("YOUR_BOT_TOKEN_HERE")) {
            plugin.getLogger().warning("Discord bot token not configured! Please set bot.token in discord.yml");
            return false;
        }
        
        // Connect to Discord
        plugin.getLogger().info("Connecting to Discord...");

        // ChunkingFilter.ALL with MemberCachePolicy.ALL loads every guild member into the cache at
        // connect. GUILD_MEMBERS and MESSAGE_CONTENT are privileged intents that must also be
        // enabled for the bot on Discord's side, or login is rejected.
        JDABuilder builder = JDABuilder.createDefault(botToken)
            .enableIntents(GatewayIntent.GUILD_MEMBERS,
                GatewayIntent.GUILD_MESSAGES,
                GatewayIntent.MESSAGE_CONTENT,
                GatewayIntent.DIRECT_MESSAGES)
            .setChunkingFilter(ChunkingFilter.ALL)
            .setMemberCachePolicy(MemberCachePolicy.ALL)
            .setStatus(OnlineStatus.ONLINE);

        // Empty means Discord itself; otherwise another server speaking Discord's API, e.g. a local stand-in.
        String apiUrl = plugin.getDiscordConfig().getString("bot.api-url", "");
        if (!apiUrl.isEmpty()) {
            builder.setRestConfig(new RestConfig().setBaseUrl(apiUrl));
        }
        String gatewayUrl = plugin.getDiscordConfig().getString("bot.gateway-url", "");
        if (!gatewayUrl.isEmpty()) {
            builder.setSessionController(new SessionControllerAdapter() {
                @Override
                public String getGateway() {
                    return gatewayUrl;
                }
            });
        }

        // Set bot activity
        String activityType = plugin.getDiscordConfig().getString("bot.activity.type", "PLAYING");
        String activityMessage = plugin.getDiscordConfig().getString("bot.activity.message", "RankedSMP");

        // Matching ignores case. Any unrecognised type, including "PLAYING" itself, falls back to
        // a playing activity.
        Activity activity = switch (activityType.toUpperCase()) {
            case "WATCHING" -> Activity.watching(activityMessage);
            case "LISTENING" -> Activity.listening(activityMessage);
            case "COMPETING" -> Activity.competing(activityMessage);
            default -> Activity.playing(activityMessage);
        };
        builder.setActivity(activity);

        jda = builder.build();
        // This blocks the calling thread until the gateway is ready. Everything below relies on a
        // filled cache, such as getGuildById. An interrupt here is caught by the catch below and
        // reported as a failed initialization.
        jda.awaitReady();
        
        plugin.getLogger().info("Discord bot connected successfully!");
        
        // Initialize link manager
        linkManager = new DiscordLinkManager(plugin);
        // The link manager is created before any command or listener is registered, so handlers
        // never see it unset once integration succeeds.
        linkManager.initialize();
        
        // Initialize leaderboard manager if enabled
        if (plugin.getDiscordConfig().getBoolean("leaderboard.enabled", true)) {
            leaderboardManager = new LeaderboardManager(plugin, this, jda);
        }
        
        // Initialize notification manager if enabled
        if (plugin.getConfig().getBoolean("discord.notifications.enabled", true)) {
            notificationManager = new RankNotificationManager(plugin, this, jda);
        }
        
        // Initialize updates manager if enabled
        if (plugin.getDiscordConfig().getBoolean("updates.enabled", false)) {
            updatesManager = new UpdatesManager(plugin, jda);
        }
        
        // Register slash commands if a guild is configured
        String guildId = plugin.getDiscordConfig().getString("bot.guild-id", "");
        // The placeholder counts as unset. Without a usable guild ID, no slash commands are
        // registered and role sync is never created.
        if (!guildId.isEmpty() && !guildId.equals("YOUR_GUILD_ID_HERE")) {
            // This reads the cache filled during awaitReady. Null means the bot is not in that
            // guild or the ID is wrong.
            Guild guild = jda.getGuildById(guildId);
            if (guild != null) {
                // Initialize role sync manager now that we have the guild
                if (plugin.getDiscordConfig().getBoolean("role-sync.enabled", false)) {
                    // Role sync needs the resolved guild, so role-sync.enabled has no effect
                    // unless bot.guild-id resolves.
                    roleSyncManager = new RoleSyncManager(plugin, this, jda, guild);
                    roleSyncManager.initialize();
                }
                
                // Commands are upserted per guild, so they appear only in this one guild.
                registerSlashCommands(guild);
            } else {
                plugin.getLogger().warning("Guild not found with ID: " + guildId);
            }
        }
        
        // Register event listeners for DM command
        registerEventListeners();
        
        // This is only reached after every manager and listener is wired. Any exception earlier
        // leaves enabled false.
        enabled = true;
        plugin.getLogger().info("Discord integration enabled successfully!");
        plugin.getLogger().info("Linked accounts: " + linkManager.getTotalLinked());
        
        // Start leaderboard updates if configured
        if (leaderboardManager != null) {
            String channelId = plugin.getDiscordConfig().getString("leaderboard.channel-id", "");
            // Automatic updates start only when a channel ID is set. forceUpdate() still works
            // without one.
            if (!channelId.isEmpty()) {
                leaderboardManager.startUpdating();
            }
        }
        
            return true;
        } catch (Exception e) {
            plugin.getLogger().warning("Failed to initialize Discord integration: " + e.getMessage());
            e.printStackTrace();
            // A bot already built is stopped, so a retry does not leave it running beside the new one.
            if (jda != null) {
                jda.shutdown();
            }
            return false;
        } finally {
            // This runs on every exit path, including the early returns inside the try.
            initializing = false;
        }
    }
    
    /**
     * Register slash commands with optional cleanup.
     * 
     * @param guild The guild to register commands in
     */
    private void registerSlashCommands(Guild guild) {
        FileConfiguration config = plugin.getDiscordConfig();
        
        // Check if we should clear previous commands
        if (config.getBoolean("bot.clear-previous-commands", false)) {
            plugin.getLogger().info("Clearing all previous slash commands...");
            
            // An empty updateCommands() replaces the guild's whole command list with nothing.
            // Registering inside the callbacks orders the upserts after the clear, so the clear
            // cannot wipe the new commands. Registration also proceeds if the clear fails.
            guild.updateCommands().queue(
                success -> {
                    plugin.getLogger().info("Successfully cleared all previous slash commands!");
                    plugin.getLogger().info("Registering new slash commands...");
                    registerCommands(guild, config);
                },
                error -> {
                    plugin.getLogger().warning("Failed to clear previous commands: " + error.getMessage());
                    plugin.getLogger().info("Attempting to register commands anyway...");
                    registerCommands(guild, config);
                }
            );
        } else {
            // Register commands without clearing
            registerCommands(guild, config);
        }
    }
    
    /**
     * Actually register the commands.
     */
    private void registerCommands(Guild guild, FileConfiguration config) {
        // Register help command if enabled
        if (config.getBoolean("commands.help", true)) {
            // Each command listener receives every slash-command event and filters by name. The
            // listener is added even if the upsert below fails.
            HelpCommand helpCommand = new HelpCommand(plugin, this);
            jda.addEventListener(helpCommand);
            
            guild.upsertCommand(HelpCommand.getCommandData()).queue(
                success -> plugin.getLogger().info("Registered /help command"),
                error -> plugin.getLogger().warning("Failed to register /help command: " + error.getMessage())
            );
        }
        
        // Register link command if enabled
        if (config.getBoolean("commands.link", true)) {
            LinkDiscordCommand linkCommand = new LinkDiscordCommand(plugin, this);
            jda.addEventListener(linkCommand);
            
            guild.upsertCommand(LinkDiscordCommand.getCommandData()).queue(
                success -> plugin.getLogger().info("Registered /link command"),
                error -> plugin.getLogger().warning("Failed to register /link command: " + error.getMessage())
            );
        }
        
        // Register unlink command if enabled
        if (config.getBoolean("commands.unlink", true)) {
            UnlinkDiscordCommand unlinkCommand = new UnlinkDiscordCommand(plugin, this);
            jda.addEventListener(unlinkCommand);
            
            guild.upsertCommand(UnlinkDiscordCommand.getCommandData()).queue(
                success -> plugin.getLogger().info("Registered /unlink command"),
                error -> plugin.getLogger().warning("Failed to register /unlink command: " + error.getMessage())
            );
        }
        
        // Register forcelink command if enabled
        if (config.getBoolean("commands.forcelink", true)) {
            ForceLinkCommand forceLinkCommand = new ForceLinkCommand(plugin, this);
            jda.addEventListener(forceLinkCommand);
            
            guild.upsertCommand(ForceLinkCommand.getCommandData()).queue(
                success -> plugin.getLogger().info("Registered /forcelink command"),
                error -> plugin.getLogger().warning("Failed to register /forcelink command: " + error.getMessage())
            );
        }
        
        // Register forceunlink command if enabled
        if (config.getBoolean("commands.forceunlink", true)) {
            ForceUnlinkCommand forceUnlinkCommand = new ForceUnlinkCommand(plugin, this);
            jda.addEventListener(forceUnlinkCommand);
            
            guild.upsertCommand(ForceUnlinkCommand.getCommandData()).queue(
                success -> plugin.getLogger().info("Registered /forceunlink command"),
                error -> plugin.getLogger().warning("Failed to register /forceunlink command: " + error.getMessage())
            );
        }
        
        // Register setchannel command if enabled
        if (config.getBoolean("commands.setchannel", true)) {
            SetChannelCommand setChannelCommand = new SetChannelCommand(plugin, this);
            jda.addEventListener(setChannelCommand);
            
            // With no callbacks, a failed upsert goes to JDA's default failure handler rather than
            // this plugin's logger.
            guild.upsertCommand(SetChannelCommand.getCommandData()).queue();
        }
        
        // Register rank management commands if enabled
        if (config.getBoolean("commands.rank", true)) {
            RankCommand rankCommand = new RankCommand(plugin, this);
            jda.addEventListener(rankCommand);
            
            guild.upsertCommand(RankCommand.getCommandData()).queue();
        }
        
        if (config.getBoolean("commands.rankset", true)) {
            RankSetCommand rankSetCommand = new RankSetCommand(plugin, this);
            jda.addEventListener(rankSetCommand);
            
            guild.upsertCommand(RankSetCommand.getCommandData()).queue();
        }
        
        if (config.getBoolean("commands.rankrandom", true)) {
            RankRandomCommand rankRandomCommand = new RankRandomCommand(plugin, this);
            jda.addEventListener(rankRandomCommand);
            
            guild.upsertCommand(RankRandomCommand.getCommandData()).queue();
        }
        
        if (config.getBoolean("commands.rankexport", true)) {
            RankExportDiscordCommand rankExportCommand = new RankExportDiscordCommand(plugin, this);
            jda.addEventListener(rankExportCommand);
            
            guild.upsertCommand(RankExportDiscordCommand.getCommandData()).queue();
        }
        
        if (config.getBoolean("commands.rankimport", true)) {
            RankImportDiscordCommand rankImportCommand = new RankImportDiscordCommand(plugin, this);
            jda.addEventListener(rankImportCommand);
            
            guild.upsertCommand(RankImportDiscordCommand.getCommandData()).queue();
        }
    }
    
    /**
     * Register the direct message listener.
     */
    private void registerEventListeners() {
        DirectMessageListener dmListener = new DirectMessageListener(plugin, this);
        jda.addEventListener(dmListener);
        plugin.getLogger().info("Registered DM listener for account linking");
    }
    
    /**
     * Shutdown Discord integration and disconnect from Discord.
     */
    public void shutdown() {
        // Managers are stopped before jda.shutdown(), which comes last. Fields are not cleared, so
        // a later initialize() replaces them.
        if (linkManager != null) {
            linkManager.shutdown();
        }
        
        if (leaderboardManager != null) {
            leaderboardManager.stopUpdating();
        }
        
        if (roleSyncManager != null) {
            roleSyncManager.shutdown();
        }
        
        if (notificationManager != null) {
            notificationManager.shutdown();
        }
        
        if (updatesManager != null) {
            updatesManager.shutdown();
        }
        
        if (jda != null) {
            // This starts a graceful shutdown and returns without waiting for the connection to
            // close.
            jda.shutdown();
        }
        
        enabled = false;
        plugin.getLogger().info("Discord integration shutdown complete");
    }
    
    /**
     * Get Discord ID for a linked Minecraft player.
     * 
     * @param uuid The player's UUID
     * @return The Discord ID, or null if not linked
     */
    @Nullable
    public String getDiscordId(@NotNull UUID uuid) {
        // Before initialization, or when integration is disabled, lookups report "not linked"
        // instead of throwing.
        if (linkManager == null) {
            return null;
        }
        return linkManager.getDiscordId(uuid);
    }
    
    /**
     * Get Minecraft UUID for a linked Discord user.
     * 
     * @param discordId The Discord ID
     * @return The Minecraft UUID, or null if not linked
     */
    @Nullable
    public UUID getMinecraftUUID(@NotNull String discordId) {
        if (linkManager == null) {
            return null;
        }
        return linkManager.getMinecraftUUID(discordId);
    }
    
    /**
     * Check if a player is linked to Discord.
     * 
     * @param uuid The player's UUID
     * @return true if linked
     */
    public boolean isLinked(@NotNull UUID uuid) {
        if (linkManager == null) {
            return false;
        }
        return linkManager.isLinked(uuid);
    }
    
    /**
     * Get the link manager.
     * 
     * @return The link manager instance
     */
    @NotNull
    public DiscordLinkManager getLinkManager() {
        return linkManager;
    }
    
    /**
     * Get the leaderboard manager.
     * 
     * @return The leaderboard manager instance, or null if disabled
     */
    @Nullable
    public LeaderboardManager getLeaderboardManager() {
        return leaderboardManager;
    }
    
    /**
     * Get the notification manager.
     * 
     * @return The notification manager instance, or null if disabled
     */
    @Nullable
    public RankNotificationManager getNotificationManager() {
        return notificationManager;
    }
    
    /**
     * Get the role sync manager.
     * 
     * @return The role sync manager instance, or null if disabled
     */
    @Nullable
    public RoleSyncManager getRoleSyncManager() {
        return roleSyncManager;
    }
    
    /**
     * Get the updates manager.
     * 
     * @return The updates manager instance, or null if disabled
     */
    @Nullable
    public UpdatesManager getUpdatesManager() {
        return updatesManager;
    }
    
    /**
     * Check if Discord integration is enabled and connected.
     * 
     * @return true if enabled
     */
    public boolean isEnabled() {
        return enabled;
    }
    
    /**
     * Get the JDA bot instance.
     * 
     * @return The JDA instance, or null if not connected
     */
    @Nullable
    public JDA getBot() {
        return jda;
    }
    
    /**
     * Force an immediate leaderboard update.
     */
    public void forceUpdate() {
        if (leaderboardManager != null) {
            leaderboardManager.updateLeaderboard();
        }
    }
    
    /**
     * Get the embed footer name from config.
     * 
     * @return The footer name
     */
    @NotNull
    public String getEmbedFooterName() {
        // The commands read the same key with the same default directly from config, so both must
        // stay in step.
        return plugin.getDiscordConfig().getString("embed-footer-name", "RankedSMPX");
    }
}
