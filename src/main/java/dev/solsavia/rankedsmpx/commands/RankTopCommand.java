/*
 * Sends whoever runs the command a ranking list: a configured header, one templated line per entry
 * from the rank manager's top-ten query, then a footer. Entries print in the order the rank
 * manager returns them, with each UUID resolved to a player name.
 */
package dev.solsavia.rankedsmpx.commands;

import dev.solsavia.rankedsmpx.RankedSMPXPlugin;
import dev.solsavia.rankedsmpx.managers.MessageManager;
import dev.solsavia.rankedsmpx.managers.RankManager;

import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.jetbrains.annotations.NotNull;

/**
 * Handles the rank top command.
 * Displays top 10 ranked players.
 */
public class RankTopCommand implements CommandExecutor {

    private final RankedSMPXPlugin plugin;
    private final RankManager rankManager;
    private final MessageManager messageManager;

    public RankTopCommand(@NotNull RankedSMPXPlugin plugin,
                         @NotNull RankManager rankManager,
                         @NotNull MessageManager messageManager) {
        this.plugin = plugin;
        this.rankManager = rankManager;
        this.messageManager = messageManager;
    }

    @Override
    public boolean onCommand(@NotNull CommandSender sender, @NotNull Command command,
                            @NotNull String label, @NotNull String[] args) {
        // The header goes out before the empty check, so the header and footer frame the output
        // even when there are no ranked players.
        sender.sendMessage(messageManager.getMessage("rank.top.header"));

        List<Map.Entry<UUID, Integer>> topRanks = rankManager.getTopRanks(10);

        if (topRanks.isEmpty()) {
            sender.sendMessage(messageManager.getPrefix() + "§7No ranked players yet!");
        } else {
            for (Map.Entry<UUID, Integer> entry : topRanks) {
                OfflinePlayer player = Bukkit.getOfflinePlayer(entry.getKey());
                // getName returns null for a UUID whose name the server does not know; "Unknown"
                // keeps the placeholder filled.
                String name = player.getName() != null ? player.getName() : "Unknown";

                // Map.of rejects null values, so the name fallback above is required here.
                Map<String, String> placeholders = Map.of(
                        "rank", String.valueOf(entry.getValue()),
                        "player", name
                );

                sender.sendMessage(messageManager.getMessage("rank.top.entry", placeholders));
            }
        }

        sender.sendMessage(messageManager.getMessage("rank.top.footer"));
        // Returning true stops Bukkit from printing the command's usage text.
        return true;
    }
}
