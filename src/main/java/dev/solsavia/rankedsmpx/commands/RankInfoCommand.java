/*
 * Prints a rank report for a player, showing the rank number and the buffs derived from it.
 * onCommand first resolves a target UUID, name and rank in one of four ways: the sender itself
 * when no argument is given, a Discord role mention mapped to a rank and then to a holder, a
 * Discord user mention resolved through the link manager, or an online player name. It then looks
 * up the target's linked Discord ID and prints a header, the name, the optional Discord line, and
 * either an unranked line or the rank with hearts, potion and XP multipliers and any extra slots,
 * followed by a footer. Tab completion offers online player names.
 */
package dev.solsavia.rankedsmpx.commands;

import dev.solsavia.rankedsmpx.RankedSMPXPlugin;
import dev.solsavia.rankedsmpx.discord.RoleSyncManager;
import dev.solsavia.rankedsmpx.managers.ConfigManager;
import dev.solsavia.rankedsmpx.managers.MessageManager;
import dev.solsavia.rankedsmpx.managers.RankManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class RankInfoCommand implements CommandExecutor, TabCompleter {

    private final RankedSMPXPlugin plugin;
    private final RankManager rankManager;
    private final MessageManager messageManager;
    private final ConfigManager configManager;

    public RankInfoCommand(@NotNull RankedSMPXPlugin plugin, @NotNull RankManager rankManager,
                          @NotNull MessageManager messageManager, @NotNull ConfigManager configManager) {
        this.plugin = plugin;
        this.rankManager = rankManager;
        this.messageManager = messageManager;
        this.configManager = configManager;
    }

    @Override
    public boolean onCommand(@NotNull CommandSender sender, @NotNull Command command, @NotNull String label, @NotNull String[] args) {
        if (!sender.hasPermission("rankedsmp.info")) {
            messageManager.sendMessage(sender, "general.no-permission");
            return true;
        }

        // These are filled by whichever branch matches the argument. A null targetRank at the end
        // means the target is shown as unranked.
        UUID targetUUID = null;
        String targetName = null;
        Integer targetRank = null;

        // With no argument, the sender is the target, so the console cannot use this form.
        if (args.length == 0) {
            if (!(sender instanceof Player)) {
                sender.sendMessage("Please specify a player or Discord role!");
                return true;
            }
            Player player = (Player) sender;
            targetUUID = player.getUniqueId();
            targetName = player.getName();
            targetRank = rankManager.getRank(targetUUID);
        } else {
            String input = args[0];

            // The role-mention test must run before the user-mention test, because "<@&123>" also
            // starts with "<@". Here substring(3, length-1) turns "<@&123>" into "123".
            if (input.startsWith("<@&") && input.endsWith(">")) {
                String roleId = input.substring(3, input.length() - 1);
                
                if (plugin.getDiscordManager() == null || !plugin.getDiscordManager().isEnabled()) {
                    sender.sendMessage(messageManager.getPrefix() + "§cDiscord integration is not enabled!");
                    return true;
                }
                
                RoleSyncManager roleSyncManager = plugin.getDiscordManager().getRoleSyncManager();
                if (roleSyncManager == null) {
                    sender.sendMessage(messageManager.getPrefix() + "§cDiscord integration is not enabled or role sync is unavailable!");
                    return true;
                }
                
                targetRank = roleSyncManager.getRankFromRoleId(roleId);
                
                if (targetRank == null) {
                    sender.sendMessage(messageManager.getPrefix() + "§cCould not find rank for role ID: " + roleId);
                    return true;
                }
                
                // A role maps to a rank number, not to a player, so all ranks are scanned and the
                // loop stops at the first UUID holding that rank. If several UUIDs hold it, the
                // map's iteration order picks the one shown. The name comes from the online
                // player, otherwise from the link manager, and can remain null if neither is
                // available.
                Map<UUID, Integer> allRanks = rankManager.getAllRanks();
                for (Map.Entry<UUID, Integer> entry : allRanks.entrySet()) {
                    if (entry.getValue().equals(targetRank)) {
                        targetUUID = entry.getKey();
                        Player p = Bukkit.getPlayer(targetUUID);
                        if (p != null) {
                            targetName = p.getName();
                        } else if (plugin.getDiscordManager() != null && plugin.getDiscordManager().getLinkManager() != null) {
                            targetName = plugin.getDiscordManager().getLinkManager().getUsername(targetUUID);
                        }
                        break;
                    }
                }
                
                if (targetUUID == null) {
                    sender.sendMessage(messageManager.getPrefix() + "§cNo player currently has Rank #" + targetRank);
                    return true;
                }
            } else if (input.startsWith("<@") && input.endsWith(">")) {
                // Both mention forms are accepted: "<@456>" yields "456", and "<@!456>" yields
                // "!456", whose leading "!" is then removed.
                String discordId = input.substring(2, input.length() - 1);
                
                if (discordId.startsWith("!")) {
                    discordId = discordId.substring(1);
                }
                
                if (plugin.getDiscordManager() == null || !plugin.getDiscordManager().isEnabled() ||
                    plugin.getDiscordManager().getLinkManager() == null) {
                    sender.sendMessage(messageManager.getPrefix() + "§cDiscord integration is not enabled!");
                    return true;
                }
                
                // An unlinked Discord ID returns null here. Because the name and rank are only
                // read when the UUID is found, the check below then rejects the input.
                targetUUID = plugin.getDiscordManager().getLinkManager().getMinecraftUUID(discordId);
                if (targetUUID != null) {
                    targetName = plugin.getDiscordManager().getLinkManager().getUsername(targetUUID);
                    targetRank = rankManager.getRank(targetUUID);
                }
                
                if (targetUUID == null) {
                    sender.sendMessage(messageManager.getPrefix() + "§cCould not find player linked to Discord ID: " + discordId);
                    return true;
                }
            } else {
                // This branch finds only online players; offline names end in the player-not-found
                // message with the input as a placeholder.
                Player target = Bukkit.getPlayer(input);
                if (target == null) {
                    Map<String, String> placeholders = Map.of("player", input);
                    messageManager.sendMessage(sender, "general.player-not-found", placeholders);
                    return true;
                }
                targetUUID = target.getUniqueId();
                targetName = target.getName();
                targetRank = rankManager.getRank(targetUUID);
            }
        }

        // The Discord lookup runs after every branch, so a target found by name or role also shows
        // a Discord line when that player is linked.
        String discordId = null;
        if (plugin.getDiscordManager() != null && plugin.getDiscordManager().isEnabled() &&
            plugin.getDiscordManager().getLinkManager() != null && targetUUID != null) {
            discordId = plugin.getDiscordManager().getLinkManager().getDiscordId(targetUUID);
        }

        sender.sendMessage(messageManager.getMessage("rank.info.header"));
        
        sender.sendMessage(messageManager.applySmallCaps("§e§lPlayer: §f" + targetName));
        
        if (discordId != null) {
            sender.sendMessage(messageManager.applySmallCaps("§e§lDiscord: §f<@" + discordId + ">"));
        }
        
        sender.sendMessage(" ");

        if (targetRank == null) {
            sender.sendMessage(messageManager.getMessage("rank.info.unranked"));
        } else {
            // Every buff value is computed from the rank number by its own manager, so this report
            // shows what those managers would apply for the rank.
            int totalRanks = configManager.getTotalRanks();
            double hearts = plugin.getHealthManager().calculateHearts(targetRank);
            double potionMultiplier = plugin.getPotionManager().calculateMultiplier(targetRank);
            double xpMultiplier = plugin.getXPManager().calculateMultiplier(targetRank);
            int extraSlots = configManager.getExtraSlots(targetRank);

            Map<String, String> rankPlaceholders = Map.of(
                "rank", String.valueOf(targetRank),
                "total", String.valueOf(totalRanks)
            );
            
            // For rank 3 out of 50 configured ranks, this line reads "#3 / 50".
            sender.sendMessage(messageManager.applySmallCaps("§e§lRank: §f#" + targetRank + " §7/ " + totalRanks));
            sender.sendMessage(" ");
            sender.sendMessage(messageManager.applySmallCaps("§e§lBuffs & Multipliers:"));

            // Hearts show one decimal and the multipliers show two, so 10 hearts prints "10.0" and
            // a 1.5 multiplier prints "1.50".
            Map<String, String> heartPlaceholders = Map.of("hearts", String.format("%.1f", hearts));
            sender.sendMessage(messageManager.getMessage("rank.info.hearts", heartPlaceholders));

            Map<String, String> potionPlaceholders = Map.of("multiplier", String.format("%.2f", potionMultiplier));
            sender.sendMessage(messageManager.getMessage("rank.info.potion-boost", potionPlaceholders));

            Map<String, String> xpPlaceholders = Map.of("multiplier", String.format("%.2f", xpMultiplier));
            sender.sendMessage(messageManager.getMessage("rank.info.xp-boost", xpPlaceholders));

            // The extra-slots line appears only when the configured count for the rank is above
            // zero.
            if (extraSlots > 0) {
                Map<String, String> slotPlaceholders = Map.of("slots", String.valueOf(extraSlots));
                sender.sendMessage(messageManager.getMessage("rank.info.extra-slots", slotPlaceholders));
            }
        }

        sender.sendMessage(messageManager.getMessage("rank.info.footer"));

        return true;
    }

    @Override
    @Nullable
    public List<String> onTabComplete(@NotNull CommandSender sender, @NotNull Command command, @NotNull String label, @NotNull String[] args) {
        // Only the first argument is completed, by a case-insensitive prefix match, so "st" offers
        // "Steve". For later arguments this returns null, which lets Bukkit fall back to its
        // default completions.
        if (args.length == 1) {
            List<String> completions = new ArrayList<>();
            for (Player player : Bukkit.getOnlinePlayers()) {
                if (player.getName().toLowerCase().startsWith(args[0].toLowerCase())) {
                    completions.add(player.getName());
                }
            }
            return completions;
        }
        return null;
    }
}
