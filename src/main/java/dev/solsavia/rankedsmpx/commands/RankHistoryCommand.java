/*
 * Prints a player's rank history for /rankhistory. onCommand checks the rankedsmp.history
 * permission and resolves the argument to a UUID, either from a Discord mention through the
 * Discord link manager or from a player name the server knows. It then asks DatabaseManager for
 * that UUID's history and sends, for each entry, a gained/lost line followed by a date line. Tab
 * completion suggests online names for the first argument.
 */
package dev.solsavia.rankedsmpx.commands;

import dev.solsavia.rankedsmpx.RankedSMPXPlugin;
import dev.solsavia.rankedsmpx.database.DatabaseManager;
import dev.solsavia.rankedsmpx.managers.MessageManager;

import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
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

public class RankHistoryCommand implements CommandExecutor, TabCompleter {
    
    private final RankedSMPXPlugin plugin;
    private final DatabaseManager databaseManager;
    private final MessageManager messageManager;
    /**
     * Formats entry timestamps as an abbreviated month, day, year and 24-hour time with seconds;
     * used only when listing entries in onCommand.
     */
    private final SimpleDateFormat dateFormat = new SimpleDateFormat("MMM dd, yyyy HH:mm:ss");
    
    public RankHistoryCommand(@NotNull RankedSMPXPlugin plugin, @NotNull DatabaseManager databaseManager, 
                             @NotNull MessageManager messageManager) {
        this.plugin = plugin;
        this.databaseManager = databaseManager;
        this.messageManager = messageManager;
    }
    
    @Override
    public boolean onCommand(@NotNull CommandSender sender, @NotNull Command command, 
                            @NotNull String label, @NotNull String[] args) {
        
        if (!sender.hasPermission("rankedsmp.history")) {
            messageManager.sendMessage(sender, "general.no-permission");
            return true;
        }
        
        // Only args[0] is read; any further arguments are ignored.
        if (args.length < 1) {
            sender.sendMessage(messageManager.getPrefix() + "§cUsage: /rankhistory <player>");
            return true;
        }
        
        String targetName = args[0];
        UUID targetUUID = null;
        String displayName = targetName;
        
        // Handle Discord mention format: <@DISCORD_ID> -> get Minecraft UUID via plugin's DiscordManager
        if (targetName.startsWith("<@") && targetName.endsWith(">")) {
            // Drops the "<@" and ">" wrapper and an optional leading "!", so both "<@42>" and
            // "<@!42>" yield "42".
            String discordId = targetName.substring(2, targetName.length() - 1);
            if (discordId.startsWith("!")) {
                discordId = discordId.substring(1);
            }

            // When the Discord manager is absent or the ID has no link, targetUUID stays null and
            // the command ends with the not-found message below.
            if (plugin.getDiscordManager() != null) {
                targetUUID = plugin.getDiscordManager().getLinkManager().getMinecraftUUID(discordId);
                if (targetUUID != null) {
                    displayName = plugin.getDiscordManager().getLinkManager().getUsername(targetUUID);
                }
            }

            if (targetUUID == null) {
                sender.sendMessage(messageManager.getPrefix() + "§cCould not find player linked to Discord ID: " + discordId);
                return true;
            }
        } else {
            // A name counts only if the server has seen that player before or the player is online
            // now; otherwise no history is queried.
            OfflinePlayer target = Bukkit.getOfflinePlayer(targetName);
            if (!target.hasPlayedBefore() && !target.isOnline()) {
                sender.sendMessage(messageManager.getPrefix() + "§cPlayer §e" + targetName + " §chas never played on this server!");
                return true;
            }
            targetUUID = target.getUniqueId();
            // displayName changes from the typed text to the name the server holds for that
            // player.
            displayName = target.getName();
        }
        
        // Get rank history
        List<DatabaseManager.RankHistoryEntry> history = databaseManager.getRankHistory(targetUUID, 20);
        
        // The header count is the size of the returned list, not the 20 passed to the query.
        if (history.isEmpty()) {
            sender.sendMessage(messageManager.getPrefix() + "§e" + displayName + " §ahas no rank history.");
            return true;
        }
        
        sender.sendMessage(messageManager.getPrefix() + "§e§lRank History for " + displayName + " §7(" + history.size() + " entries):");
        sender.sendMessage(" ");
        
        for (DatabaseManager.RankHistoryEntry entry : history) {
            // An action of "GAINED" in any case is shown as a green plus; every other action is
            // shown as a red minus. The timestamp is handed to Date, which reads it as epoch
            // milliseconds.
            String actionColor = entry.getAction().equalsIgnoreCase("GAINED") ? "§a" : "§c";
            String actionSymbol = entry.getAction().equalsIgnoreCase("GAINED") ? "+" : "-";
            String date = dateFormat.format(new Date(entry.getTimestamp()));
            
            sender.sendMessage("  " + actionColor + actionSymbol + " Rank #" + entry.getRank() + " §7- " + entry.getReason());
            sender.sendMessage("    §8" + date);
        }
        
        return true;
    }
    
    @Override
    public @Nullable List<String> onTabComplete(@NotNull CommandSender sender, @NotNull Command command, 
                                                @NotNull String alias, @NotNull String[] args) {
        if (!sender.hasPermission("rankedsmp.history")) {
            return Collections.emptyList();
        }
        
        // Only the first argument is completed, with online names whose lowercase form starts with
        // the lowercase input.
        if (args.length == 1) {
            return Bukkit.getOnlinePlayers().stream()
                .map(Player::getName)
                .filter(name -> name.toLowerCase().startsWith(args[0].toLowerCase()))
                .collect(Collectors.toList());
        }
        
        return Collections.emptyList();
    }
}
