/*
 * Deletes rank history for /rankhistorywipe, either for every player or for one. After the
 * rankedsmp.historywipe permission check, "all" in any case wipes all history in a single call.
 * Any other argument is resolved to a UUID the same way /rankhistory does it, from a Discord
 * mention via the link manager or from a name the server has seen, and only that player's history
 * is cleared. Each wipe is confirmed to the sender and logged with the sender's name.
 */
package dev.solsavia.rankedsmpx.commands;

import dev.solsavia.rankedsmpx.RankedSMPXPlugin;
import dev.solsavia.rankedsmpx.database.DatabaseManager;
import dev.solsavia.rankedsmpx.managers.MessageManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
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

public class RankHistoryWipeCommand implements CommandExecutor, TabCompleter {
    
    private final RankedSMPXPlugin plugin;
    private final DatabaseManager databaseManager;
    private final MessageManager messageManager;
    
    public RankHistoryWipeCommand(@NotNull RankedSMPXPlugin plugin, @NotNull DatabaseManager databaseManager, 
                                 @NotNull MessageManager messageManager) {
        this.plugin = plugin;
        this.databaseManager = databaseManager;
        this.messageManager = messageManager;
    }
    
    @Override
    public boolean onCommand(@NotNull CommandSender sender, @NotNull Command command, 
                            @NotNull String label, @NotNull String[] args) {
        
        if (!sender.hasPermission("rankedsmp.historywipe")) {
            messageManager.sendMessage(sender, "general.no-permission");
            return true;
        }
        
        if (args.length < 1) {
            sender.sendMessage(messageManager.getPrefix() + "§cUsage: /rankhistorywipe <player|all>");
            return true;
        }
        
        String targetName = args[0];
        
        // Checked before any name lookup, so "all" always means every player; the wipe runs at
        // once with no confirmation step.
        if (targetName.equalsIgnoreCase("all")) {
            databaseManager.clearAllRankHistory();
            sender.sendMessage(messageManager.getPrefix() + "§aCleared rank history for all players!");
            plugin.getLogger().info(sender.getName() + " cleared all rank history");
            return true;
        }
        
        UUID targetUUID = null;
        String displayName = targetName;
        
        // Handle Discord mention format: <@DISCORD_ID> -> get Minecraft UUID via plugin's DiscordManager
        if (targetName.startsWith("<@") && targetName.endsWith(">")) {
            // Turns "<@42>" or "<@!42>" into "42" by dropping the wrapper and an optional "!".
            String discordId = targetName.substring(2, targetName.length() - 1);
            if (discordId.startsWith("!")) {
                discordId = discordId.substring(1);
            }

            if (plugin.getDiscordManager() != null) {
                targetUUID = plugin.getDiscordManager().getLinkManager().getMinecraftUUID(discordId);
                if (targetUUID != null) {
                    displayName = plugin.getDiscordManager().getLinkManager().getUsername(targetUUID);
                }
            }

            // Reached with a null UUID when there is no Discord manager or the ID has no link, so
            // nothing is cleared.
            if (targetUUID == null) {
                sender.sendMessage(messageManager.getPrefix() + "§cCould not find player linked to Discord ID: " + discordId);
                return true;
            }
        } else {
            OfflinePlayer target = Bukkit.getOfflinePlayer(targetName);
            // Refuses names the server has never seen that are also not online, so
            // clearRankHistory is called only with the UUID of a resolved player.
            if (!target.hasPlayedBefore() && !target.isOnline()) {
                sender.sendMessage(messageManager.getPrefix() + "§cPlayer §e" + targetName + " §chas never played on this server!");
                return true;
            }
            targetUUID = target.getUniqueId();
            displayName = target.getName();
        }
        
        // displayName is the linked username or the name the server holds, so the reply and the
        // log line can differ from the text that was typed.
        databaseManager.clearRankHistory(targetUUID);
        sender.sendMessage(messageManager.getPrefix() + "§aCleared rank history for §e" + displayName + "§a!");
        plugin.getLogger().info(sender.getName() + " cleared rank history for " + displayName);
        
        return true;
    }
    
    @Override
    public @Nullable List<String> onTabComplete(@NotNull CommandSender sender, @NotNull Command command, 
                                                @NotNull String alias, @NotNull String[] args) {
        if (!sender.hasPermission("rankedsmp.historywipe")) {
            return Collections.emptyList();
        }
        
        if (args.length == 1) {
            // "all" is always the first suggestion regardless of the input; online names follow
            // only when they start with the input, ignoring case.
            List<String> suggestions = new ArrayList<>();
            suggestions.add("all");
            suggestions.addAll(Bukkit.getOnlinePlayers().stream()
                .map(Player::getName)
                .filter(name -> name.toLowerCase().startsWith(args[0].toLowerCase()))
                .collect(Collectors.toList()));
            return suggestions;
        }
        
        return Collections.emptyList();
    }
}
