/*
 * Lets a player hand their rank to another player who holds none, either online or, when
 * configured, offline. onCommand runs a chain of checks, and each failed check answers with a
 * message and stops before anything changes. It then sets the rank on the target before removing
 * it from the sender, and refreshes health, extra inventory, tab lists and the hammer holder.
 * Afterwards it sends messages, titles and broadcasts, and pushes Discord notifications, role
 * syncs and an update. onTabComplete suggests online player names for the single target argument.
 */
package dev.solsavia.rankedsmpx.commands;

import dev.solsavia.rankedsmpx.RankedSMPXPlugin;
import dev.solsavia.rankedsmpx.managers.MessageManager;
import dev.solsavia.rankedsmpx.managers.RankManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Handles the /rank transfer command
 * Allows players to transfer their rank to another player
 */
public class RankTransferCommand implements CommandExecutor, TabCompleter {

    private final RankedSMPXPlugin plugin;
    private final RankManager rankManager;
    private final MessageManager messageManager;

    public RankTransferCommand(@NotNull RankedSMPXPlugin plugin, @NotNull RankManager rankManager,
            @NotNull MessageManager messageManager) {
        this.plugin = plugin;
        this.rankManager = rankManager;
        this.messageManager = messageManager;
    }

    /**
     * Every path returns true, so Bukkit never falls back to printing the command's usage text;
     * each failure sends its own message key instead.
     */
    @Override
    public boolean onCommand(@NotNull CommandSender sender, @NotNull Command command, @NotNull String label,
            @NotNull String[] args) {
        if (!(sender instanceof Player player)) {
            messageManager.sendMessage(sender, "errors.player-only");
            return true;
        }

        // Check if transfer is enabled
        if (!plugin.getConfig().getBoolean("rank-transfer.enabled", false)) {
            // The flag defaults to false, so transfers stay off until rank-transfer.enabled is set
            // in the config.
            messageManager.sendMessage(player, "errors.feature-disabled");
            return true;
        }

        // Check arguments
        if (args.length < 1) {
            messageManager.sendMessage(player, "commands.rank.transfer.usage");
            return true;
        }

        // Check if offline transfers are allowed
        boolean allowOffline = plugin.getConfig().getBoolean("rank-transfer.allow-offline", false);

        // Try to find online player first
        Player targetPlayer = Bukkit.getPlayer(args[0]);
        // targetUUID starts null, but every branch below that does not return assigns it, so the
        // self check's equals call never sees null.
        java.util.UUID targetUUID = null;
        // targetName begins as the typed argument; an online match replaces it with the server's
        // spelling of the name, and an offline match replaces it with the stored name when one
        // exists.
        String targetName = args[0];
        // isOnline records whether a live Player exists; steps that need a Player object (health,
        // tab refresh, receiver message and title) run only for an online receiver, while rank,
        // inventory and Discord steps work by UUID and run either way.
        boolean isOnline = targetPlayer != null;

        // Bukkit.getPlayer matches names without regard to case and can match by prefix, which is
        // why the found player's own name replaces the typed text.
        if (targetPlayer != null) {
            // Online player found
            targetUUID = targetPlayer.getUniqueId();
            targetName = targetPlayer.getName();
        } else if (allowOffline) {
            // Try offline player
            org.bukkit.OfflinePlayer offlinePlayer = Bukkit.getOfflinePlayer(args[0]);
            // An offline lookup counts only if the player has joined before. Otherwise the typed
            // name matches nobody.
            if (offlinePlayer.hasPlayedBefore()) {
                targetUUID = offlinePlayer.getUniqueId();
                targetName = offlinePlayer.getName() != null ? offlinePlayer.getName() : args[0];
            } else {
                messageManager.sendMessage(player, "general.player-not-found", Map.of("player", args[0]));
                return true;
            }
        } else {
            // With allow-offline off (its default), a player who is not online is reported as not
            // found even if they have joined before.
            messageManager.sendMessage(player, "general.player-not-found", Map.of("player", args[0]));
            return true;
        }

        // Check if target is self
        if (targetUUID.equals(player.getUniqueId())) {
            // Comparing UUIDs rather than names means any spelling of the sender's own name is
            // caught here.
            messageManager.sendMessage(player, "commands.rank.transfer.self");
            return true;
        }

        // Check if sender has a rank
        Integer playerRank = rankManager.getRank(player.getUniqueId());
        // A null rank means the sender holds none; otherwise the value is kept as playerRank and
        // reused in every later message, broadcast and Discord call, so all of them show the rank
        // that was moved.
        if (playerRank == null) {
            messageManager.sendMessage(player, "commands.rank.transfer.no-rank");
            return true;
        }

        // Check if target already has a rank
        Integer targetRank = rankManager.getRank(targetUUID);
        // Only an unranked target can receive, so a transfer never overwrites an existing rank.
        if (targetRank != null) {
            messageManager.sendMessage(player, "commands.rank.transfer.target-has-rank",
                    Map.of("player", targetName));
            return true;
        }

        // Check if target is blacklisted
        if (plugin.getDatabaseManager().isBlacklisted(targetUUID)) {
            // This refusal is built inline with color codes rather than read from a message key.
            player.sendMessage(messageManager.getPrefix() + "§cCannot transfer rank to §e" + targetName +
                    "§c! They are blacklisted from receiving ranks.");
            return true;
        }

        // Assign rank to target FIRST (before removing from sender)
        rankManager.setRankWithHistory(targetUUID, playerRank, "Received transfer from " + player.getName());

        // Remove rank from sender
        rankManager.removeRankWithHistory(player.getUniqueId(), playerRank, "Transferred to " + targetName);

        // Reset sender's health (they lost their rank)
        plugin.getHealthManager().resetHealth(player);

        // Apply health to receiver (now has a rank)
        if (isOnline && targetPlayer != null) {
            // An offline receiver gets the rank, but applyHealth is not called for them here.
            plugin.getHealthManager().applyHealth(targetPlayer);
        }

        // Remove extra inventory for both players
        plugin.getInventoryManager().removeExtraInventory(player.getUniqueId());
        // Extra inventory is removed by UUID for both accounts, so this step also runs for an
        // offline receiver.
        plugin.getInventoryManager().removeExtraInventory(targetUUID);

        // Update TAB/vanilla tab for both players
        if (plugin.getTabIntegration() != null && plugin.getTabIntegration().isHooked()) {
            // The TAB hook is used only when the integration exists and reports itself hooked; the
            // vanilla tab manager below only needs to exist, so both refreshes can run on the same
            // transfer.
            plugin.getTabIntegration().updatePlayer(player);
            if (isOnline && targetPlayer != null)
                plugin.getTabIntegration().updatePlayer(targetPlayer);
        }
        if (plugin.getVanillaTabManager() != null) {
            plugin.getVanillaTabManager().updatePlayer(player);
            if (isOnline && targetPlayer != null)
                plugin.getVanillaTabManager().updatePlayer(targetPlayer);
        }

        // Update hammer holder
        plugin.getHierarchyHammerManager().updateHammerHolder();

        // Notify sender
        messageManager.sendMessage(player, "commands.rank.transfer.success", Map.of(
                "player", targetName,
                "rank", String.valueOf(playerRank)));

        // Notify receiver (if online)
        if (isOnline && targetPlayer != null) {
            // The chat message and title reach the receiver only when they were online at lookup
            // time.
            messageManager.sendMessage(targetPlayer, "commands.rank.transfer.received", Map.of(
                    "player", player.getName(),
                    "rank", String.valueOf(playerRank)));

            // Show title to receiver
            String receiverTitle = messageManager.getMessage("rank.change.title-gained",
                    Map.of("rank", String.valueOf(playerRank)));
            String receiverSubtitle = messageManager.getMessage("rank.change.subtitle-gained");
            messageManager.sendTitle(targetPlayer, receiverTitle, receiverSubtitle, 10, 70, 20);
        }

        // Broadcast transfer
        String broadcast = messageManager.getMessage("commands.rank.transfer.broadcast", Map.of(
                "from", player.getName(),
                "to", targetName,
                "rank", String.valueOf(playerRank)));
        org.bukkit.Bukkit.broadcastMessage(broadcast);

        // Broadcast rank change for receiver
        String receiverBroadcast = messageManager.getMessage("rank.change.broadcast-gained",
                Map.of(
                        "player", targetName,
                        "rank", String.valueOf(playerRank),
                        "reason", "Transfer from " + player.getName()));
        org.bukkit.Bukkit.broadcastMessage(receiverBroadcast);

        // Broadcast rank change for sender (loss)
        String senderBroadcast = messageManager.getMessage("rank.change.broadcast-lost",
                Map.of(
                        "player", player.getName(),
                        "rank", "0",
                        "old_rank", String.valueOf(playerRank),
                        "reason", "Transferred to " + targetName));
        // The loss broadcast passes rank "0" with old_rank holding the moved rank; for a sender
        // who held rank 5, the first two broadcasts carry rank 5 and this one carries rank 0 with
        // old_rank 5.
        org.bukkit.Bukkit.broadcastMessage(senderBroadcast);

        // Discord integration
        if (plugin.getConfig().getBoolean("discord.notifications.notify-on-admin-change", true)) {
            // The key defaults to true, so the Discord steps run unless it is switched off, and
            // then only when the Discord manager exists and is enabled.
            if (plugin.getDiscordManager() != null && plugin.getDiscordManager().isEnabled()) {
                // Send rank change notifications to Discord DM
                var notificationManager = plugin.getDiscordManager().getNotificationManager();
                // Each Discord sub-manager is null-checked on its own, so a missing one skips only
                // its own step.
                if (notificationManager != null) {
                    notificationManager.sendRankGainedDM(targetUUID, playerRank,
                            "Received rank transfer from " + player.getName());
                    notificationManager.sendUnrankedDM(player.getUniqueId(), playerRank,
                            "Transferred rank to " + targetName);
                }

                // Sync roles for both players
                var roleSyncManager = plugin.getDiscordManager().getRoleSyncManager();
                if (roleSyncManager != null) {
                    // The sender is synced with a null rank because they now hold none, and the
                    // target with the moved rank.
                    roleSyncManager.syncPlayerRole(player.getUniqueId(), null);
                    roleSyncManager.syncPlayerRole(targetUUID, playerRank);
                }

                // Post rank transfer to updates channel
                var updatesManager = plugin.getDiscordManager().getUpdatesManager();
                if (updatesManager != null) {
                    updatesManager.postRankTransferred(player.getName(), targetName, playerRank);
                }

                // Force an immediate Discord update
                plugin.getDiscordManager().forceUpdate();
            }
        }

        return true;
    }

    @Override
    public @Nullable List<String> onTabComplete(@NotNull CommandSender sender, @NotNull Command command,
            @NotNull String alias, @NotNull String[] args) {
        if (args.length == 1) {
            // Suggest online players
            List<String> players = new ArrayList<>();
            for (Player player : Bukkit.getOnlinePlayers()) {
                // Matching lowercases both sides, so typing "st" suggests both "Steve" and "STAR".
                if (player.getName().toLowerCase().startsWith(args[0].toLowerCase())) {
                    players.add(player.getName());
                }
            }
            return players;
        }

        // An empty list offers nothing for the second and later arguments, whereas a null return
        // would let Bukkit fall back to its default player-name completion.
        return Collections.emptyList();
    }
}
