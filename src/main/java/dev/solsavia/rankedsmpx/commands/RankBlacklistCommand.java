/*
 * Handles the /rankblacklist command with add, remove and list subcommands, plus tab completion.
 * onCommand checks the "rankedsmp.blacklist" permission, then dispatches on the lowercased first
 * argument to handleAdd, handleRemove or handleList, each of which reads or writes the blacklist
 * through DatabaseManager. Blacklisting a player who holds a rank also removes that rank through
 * RankManager. That removal then spreads to health, extra inventory, the hammer holder, Discord
 * role sync and update posts, and a server broadcast. Every path returns true, so Bukkit never
 * falls back to printing the command's registered usage text.
 */
package dev.solsavia.rankedsmpx.commands;

import dev.solsavia.rankedsmpx.RankedSMPXPlugin;
import dev.solsavia.rankedsmpx.database.DatabaseManager;
import dev.solsavia.rankedsmpx.discord.RoleSyncManager;
import dev.solsavia.rankedsmpx.discord.UpdatesManager;
import dev.solsavia.rankedsmpx.managers.MessageManager;
import dev.solsavia.rankedsmpx.managers.RankManager;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class RankBlacklistCommand implements CommandExecutor, TabCompleter {
    /**
     * Used to reach the health, inventory, hammer, Discord and message managers that a rank
     * removal must update.
     */
    private final RankedSMPXPlugin plugin;
    private final DatabaseManager databaseManager;
    private final RankManager rankManager;
    private final MessageManager messageManager;

    public RankBlacklistCommand(@NotNull RankedSMPXPlugin plugin,
                               @NotNull DatabaseManager databaseManager,
                               @NotNull RankManager rankManager,
                               @NotNull MessageManager messageManager) {
        this.plugin = plugin;
        this.databaseManager = databaseManager;
        this.rankManager = rankManager;
        this.messageManager = messageManager;
    }

    @Override
    public boolean onCommand(@NotNull CommandSender sender, @NotNull Command command,
                           @NotNull String label, @NotNull String[] args) {
        // The same permission node gates tab completion, so players without it neither run nor see
        // the subcommands.
        if (!sender.hasPermission("rankedsmp.blacklist")) {
            messageManager.sendMessage(sender, "general.no-permission");
            return true;
        }

        // With no arguments there is no action to dispatch, so only the usage line is sent.
        if (args.length < 1) {
            sender.sendMessage(messageManager.getPrefix() + "§cUsage: /rankblacklist <add|remove|list> [player]");
            return true;
        }

        // Only the action is lowercased, so "ADD" and "add" both dispatch to handleAdd; the player
        // name in args[1] keeps its case.
        String action = args[0].toLowerCase();
        switch (action) {
            case "add":
                return handleAdd(sender, args);
            case "remove":
                return handleRemove(sender, args);
            case "list":
                return handleList(sender);
            default:
                // Unknown actions get the same usage line as an empty command, and still return
                // true.
                sender.sendMessage(messageManager.getPrefix() + "§cUsage: /rankblacklist <add|remove|list> [player]");
                return true;
        }
    }

    /**
     * Validates the name, refuses duplicates, records the blacklist entry, then strips any current
     * rank and notifies everyone affected.
     */
    private boolean handleAdd(@NotNull CommandSender sender, @NotNull String[] args) {
        if (args.length < 2) {
            sender.sendMessage(messageManager.getPrefix() + "§cUsage: /rankblacklist add <player>");
            return true;
        }

        String targetName = args[1];
        // Bukkit returns an OfflinePlayer even for a name that never joined, so existence has to
        // be checked separately below.
        OfflinePlayer target = Bukkit.getOfflinePlayer(targetName);

        // A name is accepted if the player is online or has joined before; anything else is
        // rejected without touching the database.
        if (!target.hasPlayedBefore() && !target.isOnline()) {
            sender.sendMessage(messageManager.getPrefix() + "§cPlayer §e" + targetName + " §chas never played on this server!");
            return true;
        }

        UUID targetUUID = target.getUniqueId();

        // Prevents a second entry for the same UUID; the check is by UUID, so a renamed player is
        // still found.
        if (databaseManager.isBlacklisted(targetUUID)) {
            sender.sendMessage(messageManager.getPrefix() + "§e" + target.getName() + " §cis already blacklisted!");
            return true;
        }

        // Any non-player sender, such as the console or a command block, is recorded as "Console"
        // in the entry, the Discord reason and the broadcast.
        String blacklistedBy = sender instanceof Player ? sender.getName() : "Console";
        databaseManager.addToBlacklist(targetUUID, target.getName(), blacklistedBy);

        // A null rank means the player is unranked, which takes the lighter else-branch with no
        // rank cleanup.
        Integer currentRank = rankManager.getRank(targetUUID);
        if (currentRank != null) {
            rankManager.removeRank(targetUUID);
            
            // The health reset and personal message need a live Player; the cast relies on the
            // target being online.
            if (target.isOnline()) {
                Player onlineTarget = (Player) target;
                plugin.getHealthManager().resetHealth(onlineTarget);
                onlineTarget.sendMessage(messageManager.getPrefix() + "§cYou have been blacklisted from receiving ranks.");
            }
            
            // Inventory cleanup goes by UUID, so it runs whether or not the target is online.
            plugin.getInventoryManager().removeExtraInventory(targetUUID);
            // Called only after removeRank, so it runs once the player no longer holds a rank.
            plugin.getHierarchyHammerManager().updateHammerHolder();
            
            // Discord is optional: the manager may be absent or disabled, and each sub-manager is
            // null-checked on its own.
            if (plugin.getDiscordManager() != null && plugin.getDiscordManager().isEnabled()) {
                RoleSyncManager roleSyncManager = plugin.getDiscordManager().getRoleSyncManager();
                if (roleSyncManager != null) {
                    // Passes null as the rank, the same value getRank uses for an unranked player.
                    roleSyncManager.syncPlayerRole(targetUUID, null);
                }
                UpdatesManager updatesManager = plugin.getDiscordManager().getUpdatesManager();
                if (updatesManager != null) {
                    updatesManager.postRankRemoved(target.getName(), currentRank, "Blacklisted by " + blacklistedBy);
                }
            }
            
            // Example: a rank 4 player blacklisted from the console fills old_rank "4", rank "0"
            // and reason "Blacklisted by Console".
            Map<String, String> broadcastPlaceholders = Map.of(
                "player", target.getName(),
                "rank", "0",
                "old_rank", String.valueOf(currentRank),
                "reason", "Blacklisted by " + blacklistedBy
            );
            String broadcast = plugin.getMessageManager().getMessage("rank.change.broadcast-lost", broadcastPlaceholders);
            Bukkit.broadcastMessage(broadcast);
            
            sender.sendMessage(messageManager.getPrefix() + "§e" + target.getName() + " §ahas been blacklisted and their rank (§e#" + currentRank + "§a) has been removed.");
        } else {
            // An unranked player has nothing to strip, so only the blacklist itself is announced.
            Bukkit.broadcastMessage(messageManager.getPrefix() + "§e" + target.getName() + " §chas been blacklisted from receiving ranks.");
            sender.sendMessage(messageManager.getPrefix() + "§e" + target.getName() + " §ahas been blacklisted from receiving ranks.");
        }

        // The log uses the sender's own name, not the "Console" label stored in the entry.
        plugin.getLogger().info(sender.getName() + " blacklisted " + target.getName() + " from receiving ranks");

        return true;
    }

    /**
     * Mirrors handleAdd's name lookup and validation, then deletes the blacklist entry.
     */
    private boolean handleRemove(@NotNull CommandSender sender, @NotNull String[] args) {
        if (args.length < 2) {
            sender.sendMessage(messageManager.getPrefix() + "§cUsage: /rankblacklist remove <player>");
            return true;
        }

        String targetName = args[1];
        OfflinePlayer target = Bukkit.getOfflinePlayer(targetName);

        if (!target.hasPlayedBefore() && !target.isOnline()) {
            sender.sendMessage(messageManager.getPrefix() + "§cPlayer §e" + targetName + " §chas never played on this server!");
            return true;
        }

        UUID targetUUID = target.getUniqueId();

        // Refuses to remove a UUID that has no blacklist entry.
        if (!databaseManager.isBlacklisted(targetUUID)) {
            sender.sendMessage(messageManager.getPrefix() + "§e" + target.getName() + " §cis not blacklisted!");
            return true;
        }

        // Only the entry is deleted; no rank is restored here.
        databaseManager.removeFromBlacklist(targetUUID);
        
        String unblacklistBy = sender instanceof Player ? sender.getName() : "Console";
        
        Bukkit.broadcastMessage(messageManager.getPrefix() + "§e" + target.getName() + " §ahas been removed from the rank blacklist by §e" + unblacklistBy + "§a.");
        sender.sendMessage(messageManager.getPrefix() + "§e" + target.getName() + " §ahas been removed from the blacklist.");
        
        // The offline target gets no message, only the broadcast.
        if (target.isOnline()) {
            Player onlineTarget = (Player) target;
            onlineTarget.sendMessage(messageManager.getPrefix() + "§aYou have been removed from the rank blacklist.");
        }
        
        plugin.getLogger().info(sender.getName() + " removed " + target.getName() + " from rank blacklist");

        return true;
    }

    /**
     * Lists stored names exactly as getBlacklistedPlayers returns them.
     */
    private boolean handleList(@NotNull CommandSender sender) {
        List<String> blacklisted = databaseManager.getBlacklistedPlayers();

        if (blacklisted.isEmpty()) {
            sender.sendMessage(messageManager.getPrefix() + "§aNo players are currently blacklisted.");
            return true;
        }

        // Example: three entries print the header with "(3)" followed by three indented lines.
        sender.sendMessage(messageManager.getPrefix() + "§e§lBlacklisted Players §7(" + blacklisted.size() + "):");
        for (String playerName : blacklisted) {
            sender.sendMessage("  §7- §e" + playerName);
        }

        return true;
    }

    /**
     * Returns an empty list rather than null, because Bukkit fills in online player names when a
     * completer returns null.
     */
    @Override
    @Nullable
    public List<String> onTabComplete(@NotNull CommandSender sender, @NotNull Command command,
                                     @NotNull String alias, @NotNull String[] args) {
        if (!sender.hasPermission("rankedsmp.blacklist")) {
            return Collections.emptyList();
        }

        // Prefix match ignores case, e.g. "Re" suggests only "remove".
        if (args.length == 1) {
            return Arrays.asList("add", "remove", "list").stream()
                    .filter(s -> s.toLowerCase().startsWith(args[0].toLowerCase()))
                    .collect(Collectors.toList());
        }

        if (args.length == 2) {
            String action = args[0].toLowerCase();
            // Suggests only online players who are not yet blacklisted, calling isBlacklisted for
            // each one on every completion request.
            if (action.equals("add")) {
                return Bukkit.getOnlinePlayers().stream()
                        .filter(p -> !databaseManager.isBlacklisted(p.getUniqueId()))
                        .map(Player::getName)
                        .filter(name -> name.toLowerCase().startsWith(args[1].toLowerCase()))
                        .collect(Collectors.toList());
            }
            // Offers the stored names, so offline blacklisted players can also be completed.
            if (action.equals("remove")) {
                return databaseManager.getBlacklistedPlayers().stream()
                        .filter(name -> name.toLowerCase().startsWith(args[1].toLowerCase()))
                        .collect(Collectors.toList());
            }
        }

        // The "list" action, unknown actions and argument positions beyond the second get no
        // suggestions.
        return Collections.emptyList();
    }
}
