/*
 * Routes every /rsmp subcommand: onCommand lowercases the first argument, allows only "enable"
 * while the plugin's enabled flag is off, and otherwise dispatches to private handlers that check
 * permissions, resolve players and drive the plugin's managers. Admin rank changes broadly follow
 * one order: change the stored rank, refresh the player's buffs and tab entries, update the hammer
 * holder, sync the Discord role, then notify the sender, the target, the server and Discord.
 * Stopping a season takes two calls from one sender within thirty seconds, tracked in a map that
 * an async timer prunes. onTabComplete mirrors those argument positions and permissions.
 */
package dev.solsavia.rankedsmpx.commands;

import dev.solsavia.rankedsmpx.RankedSMPXPlugin;
import dev.solsavia.rankedsmpx.discord.DiscordManager;
import dev.solsavia.rankedsmpx.discord.RankNotificationManager;
import dev.solsavia.rankedsmpx.discord.RoleSyncManager;
import dev.solsavia.rankedsmpx.discord.UpdatesManager;
import dev.solsavia.rankedsmpx.managers.ConfigManager;
import dev.solsavia.rankedsmpx.managers.GameManager;
import dev.solsavia.rankedsmpx.managers.MessageManager;
import dev.solsavia.rankedsmpx.managers.RankManager;
import dev.solsavia.rankedsmpx.utils.SchedulerUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.SkullMeta;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Implements both executor and tab completer, so dispatch and suggestions share the same managers
 * and config. Every onCommand branch returns true, so the server never falls back to printing the
 * command's usage line, even for unknown words or failures.
 */
public class RankedSMPCommand implements CommandExecutor, TabCompleter {
    
    private final RankedSMPXPlugin plugin;
    private final GameManager gameManager;
    private final RankManager rankManager;
    private final MessageManager messageManager;
    private final ConfigManager configManager;
    /**
     * Maps a sender's name to the System.currentTimeMillis() value of their pending stop request.
     * It is a ConcurrentHashMap because the cleanup task runs off the main thread while handleStop
     * reads and writes the same map during command execution.
     */
    private final Map<String, Long> stopConfirmations;
    /**
     * These sub-command objects are built once in the constructor and reused for every call,
     * unlike RankFixCommand, which onCommand constructs anew each time "fix" is used.
     */
    private final MigrateCommand migrateCommand;
    private final OriginalStyleCommand originalStyleCommand;
    private final ModernStyleCommand modernStyleCommand;
    
    /**
     * Window in milliseconds for confirming a stop: 30000 ms is 30 seconds, matching the "30"
     * placeholder in the confirm message and the 600-tick expiry task in handleStop (600 ticks /
     * 20 ticks per second = 30 seconds).
     */
    private static final long CONFIRMATION_TIMEOUT = 30000;
    
    /**
     * Keeps the injected managers, creates the sub-command objects and, as a side effect,
     * schedules the confirmation cleanup timer, so each constructed instance starts its own
     * repeating task.
     */
    public RankedSMPCommand(@NotNull RankedSMPXPlugin plugin, @NotNull GameManager gameManager,
                           @NotNull RankManager rankManager, @NotNull MessageManager messageManager,
                           @NotNull ConfigManager configManager) {
        this.plugin = plugin;
        this.gameManager = gameManager;
        this.rankManager = rankManager;
        this.messageManager = messageManager;
        this.configManager = configManager;
        this.stopConfirmations = new ConcurrentHashMap<>();
        this.migrateCommand = new MigrateCommand(plugin);
        this.originalStyleCommand = new OriginalStyleCommand(plugin, messageManager);
        this.modernStyleCommand = new ModernStyleCommand(plugin, messageManager);
        
        // Start cleanup task to remove expired confirmations
        SchedulerUtil.runTimerAsync(plugin, this::cleanupExpiredConfirmations, 
            6000L, 6000L); // Run every 5 minutes
    }
    
    /**
     * Clean up expired stop confirmations to prevent memory leak
     */
    private void cleanupExpiredConfirmations() {
        // The clock is read once so every entry is judged against the same instant. An entry is
        // dropped only when strictly older than 30000 ms: recorded at 1000 and swept at 31001, the
        // age 30001 exceeds the limit and it is removed, while at 31000 the age is exactly 30000
        // and it stays.
        long now = System.currentTimeMillis();
        stopConfirmations.entrySet().removeIf(entry -> 
            now - entry.getValue() > CONFIRMATION_TIMEOUT);
    }
    
    @Override
    public boolean onCommand(@NotNull CommandSender sender, @NotNull Command command,
                           @NotNull String label, @NotNull String @NotNull [] args) {
        // Wraps all dispatch so any Throwable, Errors included, raised by a handler or a manager
        // it calls is logged and turned into a chat reply instead of propagating to the server's
        // command handling.
        try {
            // A bare /rsmp shows help before the enabled flag is checked, so help still appears
            // while the plugin is disabled; every other word goes through the flag check below.
            if (args.length == 0) {
                sendHelp(sender);
                return true;
            }
            
            // Only the subcommand word is lowercased, so "/rsmp START" and "/rsmp start" reach the
            // same case; later arguments such as player names keep the case they were typed in.
            String subCommand = args[0].toLowerCase();
            
            // Allow /rsmp enable when plugin is disabled
            if (!plugin.isPluginEnabled()) {
                // Both this early branch and the "enable" case in the switch lead to handleEnable,
                // so the command works whatever the flag says; handleEnable itself reports when
                // the plugin is already enabled.
                if (subCommand.equals("enable")) {
                    handleEnable(sender);
                    return true;
                }
                // While disabled, every other subcommand, including help, gets these two lines
                // instead of running.
                sender.sendMessage(messageManager.getPrefix() + "§cPlugin is currently disabled!");
                sender.sendMessage(messageManager.getPrefix() + "§7An admin can re-enable it using: §e/rsmp enable");
                return true;
            }
            
            // Each case handles its word and returns true; any word not listed falls to default
            // and shows the help list rather than an error.
            switch (subCommand) {
                case "help":
                    sendHelp(sender);
                    return true;
                
                case "start":
                    handleStart(sender);
                    return true;
                
                case "stop":
                    handleStop(sender);
                    return true;
                
                case "reload":
                    handleReload(sender);
                    return true;
                
                case "migrate":
                    migrateCommand.execute(sender);
                    return true;
                
                case "migrate-confirm":
                    // Passes args[1] through unchanged to confirmMigration; when "migrate-confirm"
                    // is typed with nothing after it, the call is skipped and no reply is sent.
                    if (args.length >= 2) {
                        migrateCommand.confirmMigration(sender, args[1]);
                    }
                    return true;
                
                case "test":
                    handleTest(sender, args);
                    return true;
                
                // Five aliases open the same panel; of these, only "menu" and "manage" are offered
                // by tab completion.
                case "menu":
                case "gui":
                case "manage":
                case "admin":
                case "panel":
                    handleGUI(sender);
                    return true;
                
                case "rank":
                    handleRankSubcommand(sender, args);
                    return true;
                
                case "original":
                case "og":
                    handleOriginalStyle(sender);
                    return true;
                
                case "modern":
                    handleModernStyle(sender);
                    return true;
                
                case "setup-dismiss":
                    handleSetupDismiss(sender);
                    return true;
                
                case "enable":
                    handleEnable(sender);
                    return true;
                
                case "disable":
                    handleDisable(sender);
                    return true;
                
                case "set":
                    // Arity is checked here before handleSet's permission check, so a sender
                    // lacking rankedsmp.set who types too few words sees this usage line rather
                    // than the no-permission message.
                    if (args.length < 3) {
                        sender.sendMessage(messageManager.getPrefix() + "§cUsage: /rsmp set <player> <rank|unranked|blacklisted>");
                        return true;
                    }
                    // Copies args into a same-length array with the first element forced to
                    // lowercase "set", giving handleSet the layout set, player, value; for example
                    // SET Steve 3 becomes set Steve 3. Any extra trailing words are carried along
                    // unchanged.
                    String[] setArgs = new String[args.length];
                    setArgs[0] = "set";
                    System.arraycopy(args, 1, setArgs, 1, args.length - 1);
                    handleSet(sender, setArgs);
                    return true;
                
                case "give":
                    handleGive(sender, args);
                    return true;
                
                // Both words reach handleHammer, which reads args[1] for "settings", so /rsmp mace
                // settings opens the settings dialog just like /rsmp hammer settings.
                case "hammer":
                case "mace":
                    handleHammer(sender, args);
                    return true;
                
                case "spear":
                    handleSpear(sender);
                    return true;
                
                case "info":
                    handleInfo(sender, args);
                    return true;
                
                case "discord":
                    handleDiscord(sender, args);
                    return true;
                    
                case "fix":
                    // A new RankFixCommand is built for each use and given only the words after
                    // "fix": fix Steve passes [Steve], and a bare fix passes an empty array. The
                    // label handed over is always "fix", whatever was typed.
                    new RankFixCommand(plugin, plugin.getDatabaseManager(), rankManager, messageManager).onCommand(sender, command, "fix", java.util.Arrays.copyOfRange(args, 1, args.length));
                    return true;
                
                default:
                    sendHelp(sender);
                    return true;
            }
        } catch (Throwable t) {
            // Catch any Throwable, including Errors
            plugin.getLogger().log(Level.SEVERE, "Unexpected error executing /" + label + " command: " + t.getMessage(), t);
            sender.sendMessage("§cOops! Looks like something went wrong :( Please join our Discord server and report it: §bhttps://support.example/discord");
            return true;
        }
    }
    
    /**
     * Header and footer come from message keys, while each usage line is built here and passed
     * through applySmallCaps. Lines inside the rankedsmp.admin check are hidden from other
     * senders, even though several of those commands check narrower permissions such as
     * rankedsmp.start or rankedsmp.set in their own handlers.
     */
    private void sendHelp(@NotNull CommandSender sender) {
        sender.sendMessage(messageManager.getMessage("commands.help.header"));
        
        if (sender.hasPermission("rankedsmp.admin")) {
            sender.sendMessage(messageManager.applySmallCaps("§e/rsmp start §8- §7Start the season"));
            sender.sendMessage(messageManager.applySmallCaps("§e/rsmp stop §8- §7Stop the season"));
            sender.sendMessage(messageManager.applySmallCaps("§e/rsmp reload §8- §7Reload config files"));
            sender.sendMessage(messageManager.applySmallCaps("§e/rsmp fix [player] §8- §7Fix player hearts and rank issues"));
            sender.sendMessage(messageManager.applySmallCaps("§e/rsmp migrate §8- §7Import data from old RankedSMP plugin"));
            sender.sendMessage(messageManager.applySmallCaps("§e/rsmp manage §8- §7Open rank management GUI"));
            sender.sendMessage(messageManager.applySmallCaps("§e/rsmp rank set <player> <rank> §8- §7Set player rank"));
            sender.sendMessage(messageManager.applySmallCaps("§e/rsmp rank remove <player> §8- §7Remove a rank"));
            sender.sendMessage(messageManager.applySmallCaps("§e/rsmp give mace <player> §8- §7Give Hierarchy Hammer"));
            sender.sendMessage(messageManager.applySmallCaps("§e/rsmp give spear <player> §8- §7Give Diamond Spear (1.21.11+)"));
            sender.sendMessage(messageManager.applySmallCaps("§e/rsmp hammer §8- §7Get Hierarchy Hammer"));
            sender.sendMessage(messageManager.applySmallCaps("§e/rsmp hammer settings §8- §7Open Hammer settings"));
            sender.sendMessage(messageManager.applySmallCaps("§e/rsmp spear §8- §7Get Diamond Spear (1.21.11+)"));
            sender.sendMessage(messageManager.applySmallCaps("§e/rsmp enable §8- §7Enable the plugin"));
            sender.sendMessage(messageManager.applySmallCaps("§e/rsmp disable §8- §7Disable the plugin"));
            sender.sendMessage(messageManager.applySmallCaps("§e/rsmp discord <enable|disable|update|status> §8- §7Manage Discord integration"));
        }
        sender.sendMessage(messageManager.applySmallCaps("§e/rsmp info [player] §8- §7View rank information"));
        sender.sendMessage(messageManager.applySmallCaps("§e/rsmp help §8- §7Show this help menu"));
        
        sender.sendMessage(messageManager.getMessage("commands.help.footer"));
    }
    
    /**
     * Two guards run before startGame: a non-empty rank table blocks the start even when the game
     * flag is off, and an active game flag blocks it even when no ranks are stored.
     */
    private void handleStart(@NotNull CommandSender sender) {
        if (!sender.hasPermission("rankedsmp.start")) {
            messageManager.sendMessage(sender, "general.no-permission");
            return;
        }
        
        // Check if ranks already exist - prevent starting if ranks are already assigned
        if (!rankManager.getAllRanks().isEmpty()) {
            int existingRanks = rankManager.getAllRanks().size();
            sender.sendMessage(messageManager.getPrefix() + "§cCannot start game - §e" + existingRanks + " §cranks already exist!");
            sender.sendMessage(messageManager.getPrefix() + "§7The game is already active. Use §e/rsmp stop §7first to clear all ranks.");
            return;
        }
        
        // Check if game is already manually active (even without ranks)
        if (gameManager.isGameActive()) {
            messageManager.sendMessage(sender, "commands.start.already-started");
            return;
        }
        
        // Success is reported only when startGame returns true; a false return sends nothing from
        // here. The count is read after startGame returns, so it reflects the ranks stored at that
        // point.
        if (gameManager.startGame()) {
            int count = rankManager.getAllRanks().size();
            Map<String, String> placeholders = Map.of("count", String.valueOf(count));
            messageManager.sendMessage(sender, "commands.start.success", placeholders);
        }
    }
    
    /**
     * Two-step confirmation keyed by sender name. A first call, or one after the 30-second window,
     * records the time and asks to repeat; a second call inside the window removes the entry and
     * stops the game. For example, a first call at t=0 and a second at t=12000 ms gives 12000 <
     * 30000, so stopGame runs; a second call at t=30000 or later starts a fresh request instead.
     */
    private void handleStop(@NotNull CommandSender sender) {
        if (!sender.hasPermission("rankedsmp.stop")) {
            messageManager.sendMessage(sender, "general.no-permission");
            return;
        }
        
        // The guard tests the stored ranks, not the game flag, so a game marked active with no
        // ranks still reports not-started.
        if (rankManager.getAllRanks().isEmpty()) {
            messageManager.sendMessage(sender, "commands.stop.not-started");
            return;
        }
        
        String senderName = sender.getName();
        Long confirmTime = stopConfirmations.get(senderName);
        
        // Uses >= so an entry exactly 30000 ms old counts as expired here, while the cleanup sweep
        // keeps it until it is strictly older.
        if (confirmTime == null || System.currentTimeMillis() - confirmTime >= CONFIRMATION_TIMEOUT) {
            // Captured as a Long so the delayed task below can compare it against whatever value
            // is stored when it fires.
            Long requestTime = System.currentTimeMillis();
            stopConfirmations.put(senderName, requestTime);
            
            int playerCount = rankManager.getAllRanks().size();
            Map<String, String> placeholders = Map.of(
                "count", String.valueOf(playerCount),
                "time", "30"
            );
            messageManager.sendMessage(sender, "commands.stop.confirm", placeholders);
            messageManager.sendMessage(sender, "commands.stop.confirm-line2", placeholders);
            
            // Fires after 600 ticks, 30 seconds at 20 ticks per second. It removes the entry and
            // tells the sender it expired only if the stored time still equals this request's
            // time, so a newer request from the same sender, or one already confirmed and removed,
            // is left untouched.
            SchedulerUtil.runLater(plugin, () -> {
                Long time = stopConfirmations.get(senderName);
                if (time != null && time.equals(requestTime)) {
                    stopConfirmations.remove(senderName);
                    messageManager.sendMessage(sender, "commands.stop.confirm-expired");
                }
            }, 600L);
        } else {
            // The entry is removed before stopGame runs, so even a failed stop needs a fresh
            // confirmation; success is reported only when stopGame returns true.
            stopConfirmations.remove(senderName);
            if (gameManager.stopGame()) {
                messageManager.sendMessage(sender, "commands.stop.success");
            }
        }
    }
    
    /**
     * Calls plugin.reload first, then reloads the TAB integration only when one exists, sending a
     * separate line for it before the generic reload-success message.
     */
    private void handleReload(@NotNull CommandSender sender) {
        if (!sender.hasPermission("rankedsmp.reload")) {
            messageManager.sendMessage(sender, "general.no-permission");
            return;
        }
        
        plugin.reload();
        
        // Reload TAB integration if available
        if (plugin.getTabIntegration() != null) {
            plugin.getTabIntegration().reload();
            sender.sendMessage(messageManager.getPrefix() + "§aReloaded TAB integration");
        }
        
        messageManager.sendMessage(sender, "general.reload-success");
    }
    
    /**
     * Delegates with a null Command and an empty argument list, so the style command sees only the
     * sender and the label "original".
     */
    private void handleOriginalStyle(@NotNull CommandSender sender) {
        originalStyleCommand.onCommand(sender, null, "original", new String[0]);
    }
    
    /**
     * Same delegation shape as handleOriginalStyle, with the label "modern".
     */
    private void handleModernStyle(@NotNull CommandSender sender) {
        modernStyleCommand.onCommand(sender, null, "modern", new String[0]);
    }
    
    /**
     * Player-only; when the first-time setup manager is absent the call does nothing and sends no
     * reply.
     */
    private void handleSetupDismiss(@NotNull CommandSender sender) {
        if (!(sender instanceof Player)) {
            sender.sendMessage("§cThis command can only be used by players.");
            return;
        }
        
        Player player = (Player) sender;
        if (plugin.getFirstTimeSetupManager() != null) {
            plugin.getFirstTimeSetupManager().dismiss(player);
        }
    }
    
    /**
     * Permission is checked before state, so a sender without rankedsmp.admin gets no-permission
     * even when the plugin is already enabled.
     */
    private void handleEnable(@NotNull CommandSender sender) {
        if (!sender.hasPermission("rankedsmp.admin")) {
            messageManager.sendMessage(sender, "general.no-permission");
            return;
        }
        
        if (plugin.isPluginEnabled()) {
            sender.sendMessage(messageManager.getPrefix() + "§cPlugin is already enabled!");
            return;
        }
        
        // The flag is set before the loop, so the managers called below run with the plugin
        // already marked enabled.
        plugin.setPluginEnabled(true);
        
        // Reapply health to all online players with ranks
        int appliedCount = 0;
        // Each player is handled in its own try block, so one failure is logged and the loop moves
        // on. appliedCount rises only after applyHealth returns for a ranked player; a later tab
        // refresh that throws does not undo that count, and unranked players still get both tab
        // displays refreshed.
        for (Player player : org.bukkit.Bukkit.getOnlinePlayers()) {
            try {
                if (plugin.getRankManager().hasRank(player.getUniqueId())) {
                    plugin.getHealthManager().applyHealth(player);
                    appliedCount++;
                }
                
                // Refresh TAB integration for this player
                if (plugin.getTabIntegration() != null) {
                    plugin.getTabIntegration().updatePlayer(player);
                }
                
                // Refresh Vanilla Tab for this player
                if (plugin.getVanillaTabManager() != null) {
                    plugin.getVanillaTabManager().updatePlayer(player);
                }
            } catch (Exception e) {
                plugin.getLogger().warning("Failed to reapply health to " + player.getName() + ": " + e.getMessage());
            }
        }
        
        sender.sendMessage(messageManager.getPrefix() + "§aPlugin enabled successfully!");
        sender.sendMessage(messageManager.getPrefix() + "§7All features are now active.");
        sender.sendMessage(messageManager.getPrefix() + "§7Reapplied rank buffs to §e" + appliedCount + " §7online players.");
    }
    
    /**
     * Teardown runs in a fixed order: reset online players to vanilla, clear TAB prefixes, clear
     * vanilla tab prefixes, and only then clear the enabled flag. As in handleEnable, permission
     * is checked before the current state.
     */
    private void handleDisable(@NotNull CommandSender sender) {
        if (!sender.hasPermission("rankedsmp.admin")) {
            messageManager.sendMessage(sender, "general.no-permission");
            return;
        }
        
        if (!plugin.isPluginEnabled()) {
            sender.sendMessage(messageManager.getPrefix() + "§cPlugin is already disabled!");
            return;
        }
        
        // Reset all online players to vanilla
        plugin.resetPlayersToVanilla();
        
        // Clear TAB plugin prefixes
        if (plugin.getTabIntegration() != null) {
            // Each online player is cleared individually, and the confirmation line is sent only
            // when the TAB integration exists.
            for (Player player : org.bukkit.Bukkit.getOnlinePlayers()) {
                plugin.getTabIntegration().clearPlayer(player);
            }
            sender.sendMessage(messageManager.getPrefix() + "§7Cleared TAB plugin prefixes for all players.");
        }
        
        // Clear Vanilla Tab prefixes
        if (plugin.getVanillaTabManager() != null) {
            for (Player player : org.bukkit.Bukkit.getOnlinePlayers()) {
                plugin.getVanillaTabManager().clearPlayer(player);
            }
            sender.sendMessage(messageManager.getPrefix() + "§7Cleared vanilla tab prefixes for all players.");
        }
        
        // Cleared last, after every reset above, so the plugin still counts as enabled while those
        // reset calls run.
        plugin.setPluginEnabled(false);
        
        sender.sendMessage(messageManager.getPrefix() + "§cPlugin disabled successfully!");
        sender.sendMessage(messageManager.getPrefix() + "§7All online players have been reset to vanilla defaults.");
        sender.sendMessage(messageManager.getPrefix() + "§7Rank prefixes removed from tab and messages.");
        sender.sendMessage(messageManager.getPrefix() + "§7Use §e/rsmp enable §7to re-enable.");
    }
    
    /**
     * Prints a fixed table for ranks 1 through 20 regardless of the configured rank total,
     * formatting hearts with one decimal and both multipliers with two; values of 10 hearts and
     * 1.5 would print as "10.0 hearts | 1.50x potion | 1.50x XP".
     */
    private void handleTest(@NotNull CommandSender sender, @NotNull String[] args) {
        if (!sender.hasPermission("rankedsmp.admin")) {
            messageManager.sendMessage(sender, "general.no-permission");
            return;
        }
        
        sender.sendMessage(messageManager.applySmallCaps("§6§l=== RankedSMP Multiplier Test ==="));
        sender.sendMessage(" ");
        
        // Show hearts and multipliers for ranks 1-20
        for (int rank = 1; rank <= 20; rank++) {
            double potionMult = plugin.getPotionManager().calculateMultiplier(rank);
            double xpMult = plugin.getXPManager().calculateMultiplier(rank);
            double hearts = plugin.getHealthManager().calculateHearts(rank);
            
            sender.sendMessage(messageManager.applySmallCaps(String.format("§eRank %d: §a%.1f hearts §7| §b%.2fx potion §7| §d%.2fx XP", 
                rank, hearts, potionMult, xpMult)));
        }
        
        sender.sendMessage(" ");
        sender.sendMessage(messageManager.applySmallCaps("§7Check console for detailed logs"));
    }
    
    /**
     * Either rankedsmp.gui or rankedsmp.admin is enough. The dialog menu is used when the dialog
     * manager exists and reports available; the chest inventory is used otherwise, and also when
     * openMainMenu returns false.
     */
    private void handleGUI(@NotNull CommandSender sender) {
        if (!sender.hasPermission("rankedsmp.gui") && !sender.hasPermission("rankedsmp.admin")) {
            messageManager.sendMessage(sender, "general.no-permission");
            return;
        }
        
        if (!(sender instanceof Player)) {
            sender.sendMessage("§cThis command can only be used by players!");
            return;
        }
        
        Player player = (Player) sender;
        
        // Open dialog menu if available, otherwise fall back to chest GUI
        if (plugin.getDialogManager() != null && plugin.getDialogManager().isAvailable()) {
            boolean opened = plugin.getDialogManager().openMainMenu(player);
            if (!opened) {
                // Fall back to chest GUI if dialog failed
                openManagementGUI(player);
            }
        } else {
            openManagementGUI(player);
        }
    }
    
    /**
     * Builds a fresh 54-slot chest, six rows of nine, on each call and opens it for the player.
     * Slots 0 to 44 hold one head per ranked player in the order getTopRanks returns; the bottom
     * row, slots 45 to 53, holds Close at 45, Refresh at 49, the guide book at 53 and grey panes
     * elsewhere. The lore describes click actions, but this method only builds and shows the
     * items.
     */
    private void openManagementGUI(@NotNull Player player) {
        String title = "§6§lRᴀɴᴋ §e§lMᴀɴᴀɢᴇᴍᴇɴᴛ";
        // A null holder leaves the inventory without an owning block or entity; the title keeps
        // its section-sign colour codes as written.
        Inventory gui = Bukkit.createInventory(null, 54, title);
        
        // Get top ranked players
        List<Map.Entry<UUID, Integer>> rankedPlayers = rankManager.getTopRanks(54);
        
        // Add player heads to GUI
        int slot = 0;
        for (Map.Entry<UUID, Integer> entry : rankedPlayers) {
            if (slot >= 45) break; // Leave bottom row for controls
            
            UUID uuid = entry.getKey();
            int rank = entry.getValue();
            OfflinePlayer offlinePlayer = Bukkit.getOfflinePlayer(uuid);
            // getName can be null for a UUID the server has no name for, so "Unknown" fills in.
            String playerName = offlinePlayer.getName() != null ? offlinePlayer.getName() : "Unknown";
            
            // Create player head
            ItemStack head = new ItemStack(Material.PLAYER_HEAD);
            SkullMeta meta = (SkullMeta) head.getItemMeta();
            // getItemMeta can return null, in which case the head is placed without a name or
            // lore.
            if (meta != null) {
                meta.setOwningPlayer(offlinePlayer);
                
                // Set display name
                String displayName = messageManager.applySmallCaps(
                    getRankColor(rank) + "§l#" + rank + " §r§f" + playerName
                );
                meta.setDisplayName(displayName);
                
                // Create lore with rank benefits
                double hearts = plugin.getHealthManager().calculateHearts(rank);
                double potionMultiplier = plugin.getPotionManager().calculateMultiplier(rank);
                double xpMultiplier = plugin.getXPManager().calculateMultiplier(rank);
                // Extra slots come from a per-rank config key, so rank 3 reads inventory.slots.3;
                // an absent key gives 0 and the extra-inventory lore line is skipped.
                int extraSlots = plugin.getConfigManager().getConfig().getInt("inventory.slots." + rank, 0);
                
                List<String> lore = new ArrayList<>();
                lore.add("");
                lore.add(messageManager.applySmallCaps("§7Rank: §6#" + rank + " §7/ §e" + plugin.getConfigManager().getTotalRanks()));
                lore.add("");
                lore.add(messageManager.applySmallCaps("§b§lBuffs & Perks:"));
                lore.add(messageManager.applySmallCaps("  §c❤ Hearts: §f" + String.format("%.1f", hearts)));
                lore.add(messageManager.applySmallCaps("  §d⚗ Potion Duration: §f" + String.format("%.2fx", potionMultiplier)));
                lore.add(messageManager.applySmallCaps("  §a✨ XP Multiplier: §f" + String.format("%.2fx", xpMultiplier)));
                if (extraSlots > 0) {
                    lore.add(messageManager.applySmallCaps("  §e🎒 Extra Inventory: §f" + extraSlots + " slots"));
                }
                lore.add("");
                
                // Player status
                if (offlinePlayer.isOnline()) {
                    lore.add(messageManager.applySmallCaps("§a● Online"));
                } else {
                    lore.add(messageManager.applySmallCaps("§7● Offline"));
                }
                
                lore.add("");
                lore.add(messageManager.applySmallCaps("§e§lClick Actions:"));
                lore.add(messageManager.applySmallCaps("§7Left Click: §aPromote (+1 rank)"));
                lore.add(messageManager.applySmallCaps("§7Right Click: §cDemote (-1 rank)"));
                lore.add(messageManager.applySmallCaps("§7Shift + Left: §6Set to Rank #1"));
                lore.add(messageManager.applySmallCaps("§7Shift + Right: §cRemove Rank"));
                
                meta.setLore(lore);
                head.setItemMeta(meta);
            }
            
            gui.setItem(slot, head);
            slot++;
        }
        
        // Add control buttons at the bottom
        // Refresh button
        ItemStack refresh = new ItemStack(Material.LIME_DYE);
        ItemMeta refreshMeta = refresh.getItemMeta();
        if (refreshMeta != null) {
            refreshMeta.setDisplayName(messageManager.applySmallCaps("§a§lRefresh"));
            List<String> refreshLore = new ArrayList<>();
            refreshLore.add("");
            refreshLore.add(messageManager.applySmallCaps("§7Click to refresh the GUI"));
            refreshMeta.setLore(refreshLore);
            refresh.setItemMeta(refreshMeta);
        }
        gui.setItem(49, refresh);
        
        // Close button
        ItemStack close = new ItemStack(Material.BARRIER);
        ItemMeta closeMeta = close.getItemMeta();
        if (closeMeta != null) {
            closeMeta.setDisplayName(messageManager.applySmallCaps("§c§lClose"));
            List<String> closeLore = new ArrayList<>();
            closeLore.add("");
            closeLore.add(messageManager.applySmallCaps("§7Click to close this menu"));
            closeMeta.setLore(closeLore);
            close.setItemMeta(closeMeta);
        }
        gui.setItem(45, close);
        
        // Info button
        ItemStack info = new ItemStack(Material.BOOK);
        ItemMeta infoMeta = info.getItemMeta();
        if (infoMeta != null) {
            infoMeta.setDisplayName(messageManager.applySmallCaps("§e§lManagement Guide"));
            List<String> infoLore = new ArrayList<>();
            infoLore.add("");
            infoLore.add(messageManager.applySmallCaps("§7This GUI allows you to manage"));
            infoLore.add(messageManager.applySmallCaps("§7player ranks quickly."));
            infoLore.add("");
            infoLore.add(messageManager.applySmallCaps("§e§lActions:"));
            infoLore.add(messageManager.applySmallCaps("§7• Left Click: Promote (+1)"));
            infoLore.add(messageManager.applySmallCaps("§7• Right Click: Demote (-1)"));
            infoLore.add(messageManager.applySmallCaps("§7• Shift + Left: Set to #1"));
            infoLore.add(messageManager.applySmallCaps("§7• Shift + Right: Remove rank"));
            infoLore.add("");
            infoLore.add(messageManager.applySmallCaps("§7Total Ranked: §e" + rankedPlayers.size()));
            infoMeta.setLore(infoLore);
            info.setItemMeta(infoMeta);
        }
        gui.setItem(53, info);
        
        // Fill empty slots with glass panes
        ItemStack filler = new ItemStack(Material.GRAY_STAINED_GLASS_PANE);
        ItemMeta fillerMeta = filler.getItemMeta();
        if (fillerMeta != null) {
            fillerMeta.setDisplayName(" ");
            filler.setItemMeta(fillerMeta);
        }
        
        // Runs after the three buttons are placed, so it fills only the six remaining bottom
        // slots, 46, 47, 48, 50, 51 and 52, reusing the same filler stack for each.
        for (int i = 45; i < 54; i++) {
            if (gui.getItem(i) == null) {
                gui.setItem(i, filler);
            }
        }
        
        player.openInventory(gui);
    }
    
    /**
     * Translates "rank set" and "rank remove" into the argument layouts handleSet and handleRemove
     * expect; arity is checked here, permissions inside those handlers.
     */
    private void handleRankSubcommand(@NotNull CommandSender sender, @NotNull String[] args) {
        if (args.length < 2) {
            sender.sendMessage(messageManager.getPrefix() + "§cUsage: /rsmp rank <set|remove> <player> [rank]");
            return;
        }
        
        String action = args[1].toLowerCase();
        
        switch (action) {
            case "set":
                if (args.length < 4) {
                    sender.sendMessage(messageManager.getPrefix() + "§cUsage: /rsmp rank set <player> <rank|unranked|blacklisted>");
                    return;
                }
                // Drop the leading "rank": rank, set, player, rank -> set, player, rank
                String[] setArgs = new String[args.length - 1];
                setArgs[0] = "set";
                System.arraycopy(args, 2, setArgs, 1, args.length - 2);
                handleSet(sender, setArgs);
                break;
                
            case "remove":
                if (args.length < 3) {
                    sender.sendMessage(messageManager.getPrefix() + "§cUsage: /rsmp rank remove <player>");
                    return;
                }
                // Drop the leading "rank": rank, remove, player -> remove, player
                String[] removeArgs = new String[]{"remove", args[2]};
                handleRemove(sender, removeArgs);
                break;
                
            default:
                sender.sendMessage(messageManager.getPrefix() + "§cUsage: /rsmp rank <set|remove> <player> [rank]");
                break;
        }
    }
    
    /**
     * Usage is checked in three steps: missing item type, unknown type, then missing player, the
     * last echoing the type as typed. The target must be online because Bukkit.getPlayer finds
     * only online players. "mace" and "hammer" both take the hammer path.
     */
    private void handleGive(@NotNull CommandSender sender, @NotNull String[] args) {
        if (!sender.hasPermission("rankedsmp.admin")) {
            messageManager.sendMessage(sender, "general.no-permission");
            return;
        }
        
        // /rsmp give <mace|hammer|spear> <player>
        if (args.length < 2) {
            sender.sendMessage(messageManager.getPrefix() + "§cUsage: /rsmp give <mace|hammer|spear> <player>");
            return;
        }
        
        String itemType = args[1].toLowerCase();
        if (!itemType.equals("mace") && !itemType.equals("hammer") && !itemType.equals("spear")) {
            sender.sendMessage(messageManager.getPrefix() + "§cUsage: /rsmp give <mace|hammer|spear> <player>");
            return;
        }
        
        if (args.length < 3) {
            sender.sendMessage(messageManager.getPrefix() + "§cUsage: /rsmp give " + args[1] + " <player>");
            return;
        }
        
        Player target = Bukkit.getPlayer(args[2]);
        if (target == null) {
            Map<String, String> placeholders = Map.of("player", args[2]);
            messageManager.sendMessage(sender, "general.player-not-found", placeholders);
            return;
        }
        
        // Handle spear
        if (itemType.equals("spear")) {
            // The spear path returns early, so the hammer's enabled check never applies to spears,
            // and unlike the hammer path the target receives no message from here.
            if (!plugin.getSpearManager().isSpearsSupported()) {
                sender.sendMessage(messageManager.getPrefix() + 
                    messageManager.applySmallCaps("§cSpears are not supported on this server version (requires 1.21.11+)"));
                return;
            }
            
            boolean success = plugin.getSpearManager().giveSpear(target);
            
            if (success) {
                sender.sendMessage(messageManager.getPrefix() + 
                    messageManager.applySmallCaps("§aGave §bDiamond Spear §awith §dLunge III §ato §e" + target.getName() + "§a!"));
                
                if (plugin.getConfig().getBoolean("debug.enabled", false)) {
                    plugin.getLogger().info(sender.getName() + " gave Diamond Spear to " + target.getName());
                }
            } else {
                sender.sendMessage(messageManager.getPrefix() + 
                    messageManager.applySmallCaps("§cFailed to give spear!"));
            }
            return;
        }
        
        // Handle mace/hammer
        if (!plugin.getHierarchyHammerManager().isEnabled()) {
            sender.sendMessage(messageManager.getPrefix() + 
                messageManager.applySmallCaps("§cHierarchy Hammer is disabled in config!"));
            return;
        }
        
        plugin.getHierarchyHammerManager().adminGiveHammer(target);
        
        sender.sendMessage(messageManager.getPrefix() + 
            messageManager.applySmallCaps("§aGave §6§lHierarchy Hammer §ato §e" + target.getName() + "§a!"));
        
        target.sendMessage(messageManager.getPrefix() + 
            messageManager.applySmallCaps("§aYou have been given the §6§lHierarchy Hammer §aby §e" + sender.getName() + "§a!"));
        
        if (plugin.getConfig().getBoolean("debug.enabled", false)) {
            plugin.getLogger().info(sender.getName() + " gave Hierarchy Hammer to " + target.getName());
        }
    }
    
    /**
     * Expects args as set, player, value, where value is "blacklisted", "unranked" or a rank
     * number, tried in that order with the keywords matched case-insensitively. isOnline, fixed
     * during player resolution, then decides which live-player steps, such as health changes and
     * titles, run.
     */
    private void handleSet(@NotNull CommandSender sender, @NotNull String[] args) {
        if (!sender.hasPermission("rankedsmp.set")) {
            messageManager.sendMessage(sender, "general.no-permission");
            return;
        }
        
        if (args.length < 3) {
            sender.sendMessage(messageManager.getPrefix() + "§cUsage: /rsmp set <player> <rank|unranked|blacklisted>");
            return;
        }
        
        // Bukkit.getPlayer can match an online player by a name prefix, so targetName is replaced
        // by the matched player's full name and the messages show the real name.
        Player target = Bukkit.getPlayer(args[1]);
        // Stays null only on the not-found path, which returns, so every later step has a UUID to
        // work with.
        UUID targetUUID = null;
        String targetName = args[1];
        boolean isOnline = false;
        
        if (target != null) {
            // Online player
            targetUUID = target.getUniqueId();
            targetName = target.getName();
            isOnline = true;
        } else {
            // Try offline player
            org.bukkit.OfflinePlayer offlinePlayer = Bukkit.getOfflinePlayer(args[1]);
            // getOfflinePlayer by name always returns an object, so hasPlayedBefore is what
            // separates a known player from an unknown name.
            if (offlinePlayer.hasPlayedBefore() || offlinePlayer.isOnline()) {
                targetUUID = offlinePlayer.getUniqueId();
                targetName = offlinePlayer.getName() != null ? offlinePlayer.getName() : args[1];
            } else {
                Map<String, String> placeholders = Map.of("player", args[1]);
                messageManager.sendMessage(sender, "general.player-not-found", placeholders);
                return;
            }
        }
        
        // Handle "blacklisted" keyword - blacklist a player
        if (args[2].equalsIgnoreCase("blacklisted")) {
            // Looked up before removal so the confirmation and notices can name the rank that was
            // lost.
            Integer oldRank = rankManager.getRank(targetUUID);
            
            // Remove rank if they have one
            if (oldRank != null) {
                // Health and the extra inventory are touched only for an online target, while the
                // hammer holder and Discord role are updated either way.
                rankManager.removeRank(targetUUID);
                if (isOnline) {
                    plugin.getHealthManager().resetHealth(target);
                    plugin.getInventoryManager().removeExtraInventory(targetUUID);
                }
                plugin.getHierarchyHammerManager().updateHammerHolder();
                
                // Sync Discord role if enabled
                if (plugin.getDiscordManager() != null && plugin.getDiscordManager().isEnabled()) {
                    RoleSyncManager roleSyncManager = plugin.getDiscordManager().getRoleSyncManager();
                    if (roleSyncManager != null) {
                        // Passes null in place of a rank number, as every rank-removal path in
                        // this class does.
                        roleSyncManager.syncPlayerRole(targetUUID, null);
                    }
                }
            }
            
            // Add to blacklist
            plugin.getDatabaseManager().addToBlacklist(targetUUID, targetName, sender.getName());
            
            // Builds one line; removing rank 4 from an offline player, for example, gives
            // "Blacklisted Steve (removed rank #4) [OFFLINE]" once colour codes are stripped.
            sender.sendMessage(messageManager.getPrefix() + "§cBlacklisted §e" + targetName + 
                (oldRank != null ? " §7(removed rank #" + oldRank + ")" : "") +
                (isOnline ? "" : " §7[OFFLINE]"));
            
            if (isOnline) {
                target.sendMessage(messageManager.getPrefix() + "§cYou have been blacklisted and cannot receive ranks anymore.");
            }
            
            // Send broadcast if they had a rank
            if (oldRank != null) {
                // Send chat message to all players
                Map<String, String> broadcastPlaceholders = Map.of(
                    "player", targetName,
                    "rank", "0",
                    "old_rank", String.valueOf(oldRank),
                    "reason", "Blacklisted by admin"
                );
                String broadcast = messageManager.getMessage("rank.change.broadcast-lost", broadcastPlaceholders);
                Bukkit.broadcastMessage(broadcast);
                
                // Show title to affected player if online
                if (isOnline) {
                    String title = messageManager.colorize("&c&l✦ BLACKLISTED ✦");
                    String subtitle = messageManager.colorize("&7You cannot receive ranks");
                    messageManager.sendTitle(target, title, subtitle, 10, 70, 20);
                }
                
                // Send Discord DM notification
                if (plugin.getConfig().getBoolean("discord.notifications.notify-on-admin-change", true) && 
                    plugin.getDiscordManager() != null && plugin.getDiscordManager().isEnabled()) {
                    RankNotificationManager notificationManager = plugin.getDiscordManager().getNotificationManager();
                    if (notificationManager != null) {
                        notificationManager.sendUnrankedDM(targetUUID, oldRank, "Blacklisted by admin");
                    }
                    
                    // Post to updates channel
                    UpdatesManager updatesManager = plugin.getDiscordManager().getUpdatesManager();
                    if (updatesManager != null) {
                        updatesManager.postRankRemoved(targetName, oldRank, "Blacklisted by admin");
                    }
                }
            }
            
            return;
        }
        
        // Handle "unranked" keyword - remove rank
        if (args[2].equalsIgnoreCase("unranked")) {
            Integer oldRank = rankManager.getRank(targetUUID);
            rankManager.removeRank(targetUUID);
            
            if (isOnline) {
                plugin.getHealthManager().resetHealth(target);
                plugin.getInventoryManager().removeExtraInventory(targetUUID);
            }
            
            plugin.getHierarchyHammerManager().updateHammerHolder();
            
            // Sync Discord role if enabled
            if (plugin.getDiscordManager() != null && plugin.getDiscordManager().isEnabled()) {
                RoleSyncManager roleSyncManager = plugin.getDiscordManager().getRoleSyncManager();
                if (roleSyncManager != null) {
                    roleSyncManager.syncPlayerRole(targetUUID, null);
                }
            }
            
            sender.sendMessage(messageManager.getPrefix() + "§aRemoved rank from §e" + targetName + " §7(now unranked)" + (isOnline ? "" : " §7[OFFLINE]"));
            
            if (isOnline) {
                target.sendMessage(messageManager.getPrefix() + "§cYour rank has been removed. You are now unranked.");
            }
            
            // Send broadcast for rank removal
            Map<String, String> broadcastPlaceholders = Map.of(
                "player", targetName,
                "rank", "0",
                "old_rank", String.valueOf(oldRank),
                "reason", "Removed by admin"
            );
            
            // Send chat message to all players
            String broadcast = messageManager.getMessage("rank.change.broadcast-lost", broadcastPlaceholders);
            Bukkit.broadcastMessage(broadcast);
            
            // Show title to affected player if online
            if (isOnline) {
                String title = messageManager.colorize("&c&l✦ UNRANKED ✦");
                String subtitle = messageManager.getMessage("rank.change.subtitle-lost");
                messageManager.sendTitle(target, title, subtitle, 10, 70, 20);
            }
            
            // Send Discord DM notification
            if (oldRank != null && plugin.getConfig().getBoolean("discord.notifications.notify-on-admin-change", true) && 
                plugin.getDiscordManager() != null && plugin.getDiscordManager().isEnabled()) {
                RankNotificationManager notificationManager = plugin.getDiscordManager().getNotificationManager();
                if (notificationManager != null) {
                    notificationManager.sendUnrankedDM(targetUUID, oldRank, "Removed by admin");
                }
                
                // Post to updates channel
                UpdatesManager updatesManager = plugin.getDiscordManager().getUpdatesManager();
                if (updatesManager != null) {
                    updatesManager.postRankRemoved(targetName, oldRank, "Removed by admin");
                }
            }
            
            return;
        }
        
        // Handle numeric rank
        int rank;
        try {
            // parseInt accepts a leading sign, so "-2" parses and is then rejected by the range
            // check, while "abc" or an out-of-range number such as 99999999999 lands in the catch.
            rank = Integer.parseInt(args[2]);
        } catch (NumberFormatException e) {
            sender.sendMessage(messageManager.getPrefix() + "§cInvalid rank! Use a number (1-" + configManager.getTotalRanks() + "), 'unranked', or 'blacklisted'");
            return;
        }
        // Valid ranks run from 1 to getTotalRanks inclusive; with 20 ranks, 20 passes and 21 is
        // rejected with the max placeholder set to 20.
        if (rank < 1 || rank > configManager.getTotalRanks()) {
            Map<String, String> placeholders = Map.of("max", String.valueOf(configManager.getTotalRanks()));
            messageManager.sendMessage(sender, "general.invalid-rank", placeholders);
            return;
        }
        
        // Check if player is blacklisted
        if (plugin.getDatabaseManager().isBlacklisted(targetUUID)) {
            sender.sendMessage(messageManager.getPrefix() + "§cCannot set rank for §e" + targetName + "§c! They are blacklisted. Use §e/rankblacklist remove " + targetName + " §cfirst.");
            return;
        }
        
        // Check if rank is available
        UUID currentHolder = null;
        // Linear scan for whoever holds the requested rank, stopping at the first match; the
        // stored Integer is unboxed, so the comparison is by value.
        for (Map.Entry<UUID, Integer> entry : rankManager.getAllRanks().entrySet()) {
            if (entry.getValue() == rank) {
                currentHolder = entry.getKey();
                break;
            }
        }
        
        // If rank is taken by another player, remove it from them
        if (currentHolder != null && !currentHolder.equals(targetUUID)) {
            org.bukkit.OfflinePlayer oldHolder = Bukkit.getOfflinePlayer(currentHolder);
            rankManager.removeRank(currentHolder);
            sender.sendMessage(messageManager.getPrefix() + "§7Removed rank #" + rank + " from §e" + oldHolder.getName() + " §7(was holding it)");
            
            // Update old holder if online
            Player oldHolderOnline = oldHolder.getPlayer();
            if (oldHolderOnline != null && oldHolderOnline.isOnline()) {
                plugin.getHealthManager().resetHealth(oldHolderOnline);
                plugin.getInventoryManager().removeExtraInventory(currentHolder);
                
                // Update old holder's tab
                if (plugin.getTabIntegration() != null) {
                    plugin.getTabIntegration().updatePlayer(oldHolderOnline);
                }
                
                // Update old holder's Vanilla Tab
                if (plugin.getVanillaTabManager() != null) {
                    plugin.getVanillaTabManager().updatePlayer(oldHolderOnline);
                }
                
                oldHolderOnline.sendMessage(messageManager.getPrefix() + "§cYour rank #" + rank + " was taken by an admin and given to §e" + targetName);
            }
            
            plugin.getLogger().info("Removed rank #" + rank + " from " + oldHolder.getName() + " (admin reassignment)");
        }
        
        // Set the new rank
        rankManager.setRank(targetUUID, rank);
        
        // Activate the game if it's not already active (for manual rank assignment)
        if (!gameManager.isGameActive()) {
            gameManager.setGameActive(true);
            plugin.getLogger().info("Game activated via manual rank assignment");
        }
        
        // For an online target, health is applied for the new rank, the extra inventory cleared
        // and both tab displays refreshed; an offline target gets none of these steps here.
        if (isOnline) {
            plugin.getHealthManager().applyHealth(target);
            plugin.getInventoryManager().removeExtraInventory(targetUUID);
            
            // Update tab immediately
            if (plugin.getTabIntegration() != null) {
                plugin.getTabIntegration().updatePlayer(target);
            }
            
            // Update Vanilla Tab immediately
            if (plugin.getVanillaTabManager() != null) {
                plugin.getVanillaTabManager().updatePlayer(target);
            }
        }
        
        // Runs for online and offline targets alike, after the new rank is stored, so the holder
        // update sees it.
        plugin.getHierarchyHammerManager().updateHammerHolder();
        
        // Sync Discord role if enabled
        if (plugin.getDiscordManager() != null && plugin.getDiscordManager().isEnabled()) {
            RoleSyncManager roleSyncManager = plugin.getDiscordManager().getRoleSyncManager();
            if (roleSyncManager != null) {
                roleSyncManager.syncPlayerRole(targetUUID, rank);
            }
        }
        
        // The sender receives two lines: the configured success message and a built one prefixed
        // with [OFFLINE] when the target isn't online.
        Map<String, String> placeholders = Map.of(
            "player", targetName,
            "rank", String.valueOf(rank)
        );
        messageManager.sendMessage(sender, "commands.set.success", placeholders);
        sender.sendMessage(messageManager.getPrefix() + (isOnline ? "" : "§7[OFFLINE] ") + "§aSet §e" + targetName + "§a's rank to §6#" + rank);
        
        if (isOnline) {
            messageManager.sendMessage(target, "commands.set.target-notify", Map.of("rank", String.valueOf(rank)));
            
            // Show title to affected player
            Map<String, String> titlePlaceholders = Map.of("rank", String.valueOf(rank));
            String title = messageManager.getMessage("rank.change.title-gained", titlePlaceholders);
            String subtitle = messageManager.getMessage("rank.change.subtitle-gained");
            messageManager.sendTitle(target, title, subtitle, 10, 70, 20);
        }
        
        // Send broadcast message to all players - always broadcast for admin changes
        Map<String, String> broadcastPlaceholders = Map.of(
            "player", targetName,
            "rank", String.valueOf(rank),
            "reason", "Set by admin"
        );
        String broadcast = messageManager.getMessage("rank.change.broadcast-gained", broadcastPlaceholders);
        Bukkit.broadcastMessage(broadcast);
        
        // Send Discord DM notification
        if (plugin.getConfig().getBoolean("discord.notifications.notify-on-admin-change", true) && 
            plugin.getDiscordManager() != null && plugin.getDiscordManager().isEnabled()) {
            RankNotificationManager notificationManager = plugin.getDiscordManager().getNotificationManager();
            if (notificationManager != null) {
                notificationManager.sendRankGainedDM(targetUUID, rank, "Set by admin");
            }
            
            // Post to updates channel
            UpdatesManager updatesManager = plugin.getDiscordManager().getUpdatesManager();
            if (updatesManager != null) {
                updatesManager.postRankGained(targetName, rank, "Set by admin");
            }
        }
    }
    
    /**
     * Expects remove, player, and resolves the player the same way as handleSet: an online match
     * first, otherwise a known offline profile, otherwise player-not-found. A player with no
     * stored rank gets the no-rank message and nothing changes.
     */
    private void handleRemove(@NotNull CommandSender sender, @NotNull String[] args) {
        if (!sender.hasPermission("rankedsmp.remove")) {
            messageManager.sendMessage(sender, "general.no-permission");
            return;
        }
        
        if (args.length < 2) {
            messageManager.sendMessage(sender, "commands.remove.usage");
            return;
        }
        
        Player target = Bukkit.getPlayer(args[1]);
        UUID targetUUID = null;
        String targetName = args[1];
        boolean isOnline = false;
        
        if (target != null) {
            // Online player
            targetUUID = target.getUniqueId();
            targetName = target.getName();
            isOnline = true;
        } else {
            // Try offline player
            org.bukkit.OfflinePlayer offlinePlayer = Bukkit.getOfflinePlayer(args[1]);
            if (offlinePlayer.hasPlayedBefore() || offlinePlayer.isOnline()) {
                targetUUID = offlinePlayer.getUniqueId();
                targetName = offlinePlayer.getName() != null ? offlinePlayer.getName() : args[1];
            } else {
                Map<String, String> placeholders = Map.of("player", args[1]);
                messageManager.sendMessage(sender, "general.player-not-found", placeholders);
                return;
            }
        }
        
        if (!rankManager.hasRank(targetUUID)) {
            Map<String, String> placeholders = Map.of("player", targetName);
            messageManager.sendMessage(sender, "commands.remove.no-rank", placeholders);
            return;
        }
        
        // Get the old rank before removal
        Integer oldRank = rankManager.getRank(targetUUID);
        
        rankManager.removeRank(targetUUID);
        
        // Update health and inventory
        if (isOnline) {
            plugin.getHealthManager().resetHealth(target);
            plugin.getInventoryManager().removeExtraInventory(targetUUID);
            
            // Update tab immediately
            if (plugin.getTabIntegration() != null) {
                plugin.getTabIntegration().updatePlayer(target);
            }
        }
        
        plugin.getHierarchyHammerManager().updateHammerHolder();
        
        // Sync Discord role if enabled
        if (plugin.getDiscordManager() != null && plugin.getDiscordManager().isEnabled()) {
            RoleSyncManager roleSyncManager = plugin.getDiscordManager().getRoleSyncManager();
            if (roleSyncManager != null) {
                roleSyncManager.syncPlayerRole(targetUUID, null);
            }
        }
        
        Map<String, String> placeholders = Map.of("player", targetName);
        messageManager.sendMessage(sender, "commands.remove.success", placeholders);
        sender.sendMessage(messageManager.getPrefix() + (isOnline ? "" : "§7[OFFLINE] ") + "§aRemoved rank from §e" + targetName);
        
        if (isOnline) {
            messageManager.sendMessage(target, "commands.remove.target-notify");
            
            // Show title to affected player
            String title = messageManager.colorize("&c&l✦ UNRANKED ✦");
            String subtitle = messageManager.getMessage("rank.change.subtitle-lost");
            messageManager.sendTitle(target, title, subtitle, 10, 70, 20);
        }
        
        // Send broadcast message to all players - broadcast when player loses rank
        if (oldRank != null) {
            Map<String, String> broadcastPlaceholders = Map.of(
                "player", targetName,
                "rank", "0",
                "old_rank", String.valueOf(oldRank),
                "reason", "Removed by admin"
            );
            String broadcast = messageManager.getMessage("rank.change.broadcast-lost", broadcastPlaceholders);
            Bukkit.broadcastMessage(broadcast);
            
            // Send Discord DM notification
            if (plugin.getConfig().getBoolean("discord.notifications.notify-on-admin-change", true) && 
                plugin.getDiscordManager() != null && plugin.getDiscordManager().isEnabled()) {
                RankNotificationManager notificationManager = plugin.getDiscordManager().getNotificationManager();
                if (notificationManager != null) {
                    notificationManager.sendUnrankedDM(targetUUID, oldRank, "Removed by admin");
                }
                
                // Post to updates channel
                UpdatesManager updatesManager = plugin.getDiscordManager().getUpdatesManager();
                if (updatesManager != null) {
                    updatesManager.postRankRemoved(targetName, oldRank, "Removed by admin");
                }
            }
        }
    }
    
    /**
     * Hands off to the rankinfo command run as the sender, adding args[1] when given, so "info
     * Steve" runs "rankinfo Steve". Only players are handled here, and words beyond the second are
     * not passed on.
     */
    private void handleInfo(@NotNull CommandSender sender, @NotNull String[] args) {
        // Redirect to rankinfo command
        if (sender instanceof Player) {
            Player player = (Player) sender;
            player.performCommand("rankinfo" + (args.length > 1 ? " " + args[1] : ""));
        }
    }
    
    /**
     * Without a subcommand it lists the four options. enable and disable write the enabled key to
     * the Discord config and save it before acting, so the stored setting changes even when
     * startup later fails.
     */
    private void handleDiscord(@NotNull CommandSender sender, @NotNull String[] args) {
        if (!sender.hasPermission("rankedsmp.admin")) {
            messageManager.sendMessage(sender, "general.no-permission");
            return;
        }
        
        if (args.length < 2) {
            sender.sendMessage(messageManager.getPrefix() + "§eDiscord Commands:");
            sender.sendMessage(messageManager.applySmallCaps("§7/rsmp discord enable §8- §7Enable Discord integration"));
            sender.sendMessage(messageManager.applySmallCaps("§7/rsmp discord disable §8- §7Disable Discord integration"));
            sender.sendMessage(messageManager.applySmallCaps("§7/rsmp discord update §8- §7Force update leaderboard now"));
            sender.sendMessage(messageManager.applySmallCaps("§7/rsmp discord status §8- §7Show Discord integration status"));
            return;
        }
        
        String subcommand = args[1].toLowerCase();
        
        switch (subcommand) {
            case "enable":
                plugin.getDiscordConfig().set("enabled", true);
                plugin.saveDiscordConfig();
                if (plugin.getDiscordManager() != null && plugin.getDiscordManager().isEnabled()) {
                    sender.sendMessage(messageManager.getPrefix() + "§aDiscord integration is already enabled!");
                } else {
                    // Construction and initialize run off the main thread; the new manager is
                    // stored on the plugin only when initialize returns true, and the sender is
                    // messaged from that same async task.
                    SchedulerUtil.runAsync(plugin, () -> {
                        DiscordManager discordManager = new DiscordManager(plugin);
                        if (discordManager.initialize()) {
                            plugin.setDiscordManager(discordManager);
                            sender.sendMessage(messageManager.getPrefix() + "§aDiscord integration enabled!");
                        } else {
                            sender.sendMessage(messageManager.getPrefix() + "§cFailed to enable Discord integration. Check console for errors.");
                        }
                    });
                }
                break;
                
            case "disable":
                plugin.getDiscordConfig().set("enabled", false);
                plugin.saveDiscordConfig();
                // Shuts down the existing manager while the plugin keeps its reference, so update
                // and status rely on isEnabled to tell that it is off.
                if (plugin.getDiscordManager() != null) {
                    plugin.getDiscordManager().shutdown();
                }
                sender.sendMessage(messageManager.getPrefix() + "§cDiscord integration disabled!");
                break;
                
            case "update":
                if (plugin.getDiscordManager() != null && plugin.getDiscordManager().isEnabled()) {
                    plugin.getDiscordManager().forceUpdate();
                    sender.sendMessage(messageManager.getPrefix() + "§aForcing leaderboard update...");
                } else {
                    sender.sendMessage(messageManager.getPrefix() + "§cDiscord integration is not enabled!");
                }
                break;
                
            case "status":
                // Reports config and runtime separately: "enabled" reads the config key, while
                // "ready" needs a manager that reports isEnabled. The linked count needs only a
                // non-null manager, an empty channel id shows as Not set, and the update interval
                // defaults to 300 seconds.
                boolean enabled = plugin.getDiscordConfig().getBoolean("enabled", false);
                boolean discordReady = plugin.getDiscordManager() != null && plugin.getDiscordManager().isEnabled();
                String channelId = plugin.getDiscordConfig().getString("leaderboard.channel-id", "");
                int linkedAccounts = plugin.getDiscordManager() != null ? 
                    plugin.getDiscordManager().getLinkManager().getTotalLinked() : 0;
                
                sender.sendMessage(messageManager.getPrefix() + "§eDiscord Integration Status:");
                sender.sendMessage(messageManager.applySmallCaps("§7Enabled in config: " + (enabled ? "§a✓" : "§c✗")));
                sender.sendMessage(messageManager.applySmallCaps("§7Discord ready: " + (discordReady ? "§a✓" : "§c✗")));
                sender.sendMessage(messageManager.applySmallCaps("§7Linked accounts: §e" + linkedAccounts));
                sender.sendMessage(messageManager.applySmallCaps("§7Leaderboard channel: " + (channelId.isEmpty() ? "§cNot set" : "§a" + channelId)));
                sender.sendMessage(messageManager.applySmallCaps("§7Update interval: §e" + plugin.getDiscordConfig().getInt("leaderboard.update-interval", 300) + "s"));
                break;
                
            default:
                sender.sendMessage(messageManager.getPrefix() + "§cUnknown discord subcommand!");
                break;
        }
    }
    
    /**
     * Admin and player only. "settings" as the second word opens the hammer settings dialog and
     * returns before the enabled check, so settings stay reachable while the hammer is disabled;
     * any other second word just gives the hammer to the sender.
     */
    private void handleHammer(@NotNull CommandSender sender, @NotNull String[] args) {
        if (!sender.hasPermission("rankedsmp.admin")) {
            messageManager.sendMessage(sender, "general.no-permission");
            return;
        }
        
        if (!(sender instanceof Player)) {
            sender.sendMessage(messageManager.getPrefix() + 
                messageManager.applySmallCaps("§cOnly players can use this command!"));
            return;
        }
        
        Player player = (Player) sender;

        if (args.length >= 2 && args[1].equalsIgnoreCase("settings")) {
            // A false return is reported as the dialog API being unavailable, with a note that
            // nothing was changed.
            if (!plugin.getDialogManager().openHammerSettings(player)) {
                sender.sendMessage(messageManager.getPrefix()
                        + "§cThe Paper Dialog API is unavailable on this server. Hammer settings were not changed.");
            }
            return;
        }

        if (!plugin.getHierarchyHammerManager().isEnabled()) {
            sender.sendMessage(messageManager.getPrefix() + 
                messageManager.applySmallCaps("§cHierarchy Hammer is disabled in config!"));
            return;
        }

        plugin.getHierarchyHammerManager().adminGiveHammer(player);
        
        sender.sendMessage(messageManager.getPrefix() + 
            messageManager.applySmallCaps("§aYou have been given the §6§lHierarchy Hammer§a!"));
        
        if (plugin.getConfig().getBoolean("debug.enabled", false)) {
            plugin.getLogger().info(player.getName() + " used /rsmp hammer to get the Hierarchy Hammer");
        }
    }
    
    /**
     * Self-service form of "give spear": the same permission, version-support check and success
     * handling, but the item goes to the sender and the messages are phrased for them.
     */
    private void handleSpear(@NotNull CommandSender sender) {
        if (!sender.hasPermission("rankedsmp.admin")) {
            messageManager.sendMessage(sender, "general.no-permission");
            return;
        }
        
        if (!(sender instanceof Player)) {
            sender.sendMessage(messageManager.getPrefix() + 
                messageManager.applySmallCaps("§cOnly players can use this command!"));
            return;
        }
        
        Player player = (Player) sender;
        
        // Check if spears are supported
        if (!plugin.getSpearManager().isSpearsSupported()) {
            sender.sendMessage(messageManager.getPrefix() + 
                messageManager.applySmallCaps("§cSpears are not supported on this server version (requires 1.21.11+)"));
            return;
        }
        
        // Give the spear
        boolean success = plugin.getSpearManager().giveSpear(player);
        
        if (success) {
            sender.sendMessage(messageManager.getPrefix() + 
                messageManager.applySmallCaps("§aYou have been given a §bDiamond Spear §awith §dLunge III§a!"));
            
            if (plugin.getConfig().getBoolean("debug.enabled", false)) {
                plugin.getLogger().info(player.getName() + " used /rsmp spear to get a Diamond Spear");
            }
        } else {
            sender.sendMessage(messageManager.getPrefix() + 
                messageManager.applySmallCaps("§cFailed to give spear!"));
        }
    }
    
    /**
     * Filters candidates by case-insensitive prefix of the word being typed, where an empty word
     * matches everything. The branch depends on how many words exist, and each branch repeats the
     * permission its command checks. An empty list rather than null is returned, so Bukkit does
     * not fall back to suggesting online player names.
     */
    @Override
    @Nullable
    public List<String> onTabComplete(@NotNull CommandSender sender, @NotNull Command command,
                                     @NotNull String label, @NotNull String @NotNull [] args) {
        List<String> completions = new ArrayList<>();
        
        // help and info are offered to everyone; the admin list adds its entries only for
        // rankedsmp.admin and leaves out words such as gui, panel, admin, test and fix that
        // onCommand still accepts.
        if (args.length == 1) {
            String input = args[0].toLowerCase();
            
            // Public features - show to everyone
            if (input.isEmpty() || "help".startsWith(input)) {
                completions.add("help");
            }
            if (input.isEmpty() || "info".startsWith(input)) {
                completions.add("info");
            }
            
            // Admin-only features
            if (sender.hasPermission("rankedsmp.admin")) {
                List<String> adminSubcommands = Arrays.asList("menu", "start", "stop", "reload", "enable", "disable", "migrate", "manage", "rank", "set", "give", "hammer", "mace", "spear", "discord", "original", "og", "modern");
                for (String sub : adminSubcommands) {
                    if (input.isEmpty() || sub.startsWith(input)) {
                        completions.add(sub);
                    }
                }
            }
        } else if (args.length == 2) {
            String input = args[1].toLowerCase();
            
            if (args[0].equalsIgnoreCase("rank") && sender.hasPermission("rankedsmp.admin")) {
                List<String> rankSubs = Arrays.asList("set", "remove");
                for (String sub : rankSubs) {
                    if (input.isEmpty() || sub.startsWith(input)) {
                        completions.add(sub);
                    }
                }
            } else if (args[0].equalsIgnoreCase("set") && sender.hasPermission("rankedsmp.set")) {
                for (Player player : Bukkit.getOnlinePlayers()) {
                    if (input.isEmpty() || player.getName().toLowerCase().startsWith(input)) {
                        completions.add(player.getName());
                    }
                }
            } else if (args[0].equalsIgnoreCase("give") && sender.hasPermission("rankedsmp.admin")) {
                List<String> giveSubs = Arrays.asList("mace", "hammer", "spear");
                for (String sub : giveSubs) {
                    if (input.isEmpty() || sub.startsWith(input)) {
                        completions.add(sub);
                    }
                }
            } else if ((args[0].equalsIgnoreCase("hammer") || args[0].equalsIgnoreCase("mace")) && sender.hasPermission("rankedsmp.admin")) {
                if (input.isEmpty() || "settings".startsWith(input)) {
                    completions.add("settings");
                }
            } else if (args[0].equalsIgnoreCase("info")) {
                for (Player player : Bukkit.getOnlinePlayers()) {
                    if (input.isEmpty() || player.getName().toLowerCase().startsWith(input)) {
                        completions.add(player.getName());
                    }
                }
            } else if (args[0].equalsIgnoreCase("discord") && sender.hasPermission("rankedsmp.admin")) {
                List<String> discordSubs = Arrays.asList("enable", "disable", "update", "status");
                for (String sub : discordSubs) {
                    if (input.isEmpty() || sub.startsWith(input)) {
                        completions.add(sub);
                    }
                }
            }
        } else if (args.length == 3) {
            String input = args[2].toLowerCase();
            
            // Third word: player names after "rank set" or "rank remove"; the value keywords and
            // rank numbers for the short set form; player names after a give item type.
            if (args[0].equalsIgnoreCase("rank") && (args[1].equalsIgnoreCase("set") || args[1].equalsIgnoreCase("remove")) && sender.hasPermission("rankedsmp.admin")) {
                for (Player player : Bukkit.getOnlinePlayers()) {
                    if (input.isEmpty() || player.getName().toLowerCase().startsWith(input)) {
                        completions.add(player.getName());
                    }
                }
            } else if (args[0].equalsIgnoreCase("set") && sender.hasPermission("rankedsmp.set")) {
                if (input.isEmpty() || "unranked".startsWith(input)) {
                    completions.add("unranked");
                }
                if (input.isEmpty() || "blacklisted".startsWith(input)) {
                    completions.add("blacklisted");
                }
                // Rank numbers are matched as text prefixes; with 20 ranks and input "1", the
                // suggestions are 1 and 10 through 19, listed after unranked and blacklisted
                // whenever those also match.
                for (int i = 1; i <= configManager.getTotalRanks(); i++) {
                    String rank = String.valueOf(i);
                    if (input.isEmpty() || rank.startsWith(input)) {
                        completions.add(rank);
                    }
                }
            } else if (args[0].equalsIgnoreCase("give") && (args[1].equalsIgnoreCase("mace") || args[1].equalsIgnoreCase("hammer") || args[1].equalsIgnoreCase("spear")) && sender.hasPermission("rankedsmp.admin")) {
                for (Player player : Bukkit.getOnlinePlayers()) {
                    if (input.isEmpty() || player.getName().toLowerCase().startsWith(input)) {
                        completions.add(player.getName());
                    }
                }
            }
        } else if (args.length == 4) {
            // A fourth word exists only for "rank set", offering the same keywords and rank
            // numbers as the short set form's third word.
            if (args[0].equalsIgnoreCase("rank") && args[1].equalsIgnoreCase("set") && sender.hasPermission("rankedsmp.admin")) {
                String input = args[3].toLowerCase();
                if (input.isEmpty() || "unranked".startsWith(input)) {
                    completions.add("unranked");
                }
                if (input.isEmpty() || "blacklisted".startsWith(input)) {
                    completions.add("blacklisted");
                }
                for (int i = 1; i <= configManager.getTotalRanks(); i++) {
                    String rank = String.valueOf(i);
                    if (input.isEmpty() || rank.startsWith(input)) {
                        completions.add(rank);
                    }
                }
            }
        }
        
        return completions;
    }
    
    /**
     * Get rank color for head display
     */
    private String getRankColor(int rank) {
        if (rank == 1) return "§6"; // Gold
        if (rank == 2) return "§f"; // White
        if (rank == 3) return "§6"; // Gold
        if (rank <= 10) return "§b"; // Aqua
        return "§7"; // Gray
    }
}
