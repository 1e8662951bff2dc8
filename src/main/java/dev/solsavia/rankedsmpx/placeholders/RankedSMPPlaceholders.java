/*
 * Serves PlaceholderAPI placeholders that turn a player's rank and blacklist status into display
 * strings. Each request looks up the rank from RankManager and the blacklist flag from the
 * database manager. It then matches the lowercased key, asking the health, potion and XP managers
 * for numeric values and the message manager for prefix and suffix text. Keys of the form holder_N
 * name whoever holds rank N.
 */
package dev.solsavia.rankedsmpx.placeholders;

import dev.solsavia.rankedsmpx.RankedSMPXPlugin;
import dev.solsavia.rankedsmpx.managers.ConfigManager;
import dev.solsavia.rankedsmpx.managers.RankManager;

import java.util.UUID;

import me.clip.placeholderapi.expansion.PlaceholderExpansion;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class RankedSMPPlaceholders extends PlaceholderExpansion {

    private final RankedSMPXPlugin plugin;
    private final RankManager rankManager;
    private final ConfigManager configManager;

    public RankedSMPPlaceholders(
            @NotNull RankedSMPXPlugin plugin,
            @NotNull RankManager rankManager,
            @NotNull ConfigManager configManager
    ) {
        this.plugin = plugin;
        this.rankManager = rankManager;
        this.configManager = configManager;
    }

    @Override
    @NotNull
    public String getIdentifier() {
        // Placeholders are written as %rankedsmp_<key>%, and <key> arrives as the identifier
        // argument of onPlaceholderRequest.
        return "rankedsmp";
    }

    @Override
    @NotNull
    public String getAuthor() {
        // List.toString gives a bracketed, comma-separated form such as [A, B].
        return plugin.getDescription().getAuthors().toString();
    }

    @Override
    @NotNull
    public String getVersion() {
        return plugin.getDescription().getVersion();
    }

    @Override
    public boolean persist() {
        // Returning true keeps the expansion registered when PlaceholderAPI reloads.
        return true;
    }

    @Override
    @Nullable
    public String onPlaceholderRequest(Player player, @NotNull String identifier) {
        // Requests without a player get an empty string rather than null, so the placeholder is
        // blanked instead of being treated as unknown.
        if (player == null) {
            return "";
        }

        // Both lookups run for every key, even keys that ignore them; rank is null for an unranked
        // player.
        Integer rank = rankManager.getRank(player.getUniqueId());
        boolean isBlacklisted = plugin.getDatabaseManager().isBlacklisted(player.getUniqueId());

        // Lowercasing makes keys case-insensitive, so RANK and Rank both reach the rank case.
        switch (identifier.toLowerCase()) {
            case "rank":
                if (isBlacklisted) {
                    return "Blacklisted";
                }
                return rank != null ? String.valueOf(rank) : "Unranked";

            case "rank_number":
                return rank != null ? String.valueOf(rank) : "0";

            case "hearts":
                // Unranked players get fixed defaults here without a call to the managers.
                if (rank == null) {
                    return "20.0";
                }
                double hearts = plugin.getHealthManager().calculateHearts(rank);
                return String.format("%.1f", hearts);

            case "potion_multiplier":
                if (rank == null) {
                    return "1.0";
                }
                double potionMult = plugin.getPotionManager().calculateMultiplier(rank);
                return String.format("%.2f", potionMult);

            case "xp_multiplier":
                if (rank == null) {
                    return "1.0";
                }
                double xpMult = plugin.getXPManager().calculateMultiplier(rank);
                return String.format("%.2f", xpMult);

            case "extra_slots":
                // Ranks above 10 report no extra slots without a config lookup.
                if (rank == null || rank > 10) {
                    return "0";
                }
                return String.valueOf(configManager.getExtraSlots(rank));

            case "rank_prefix":
            case "prefix":
                // Config-style & colour codes become § section-sign codes; rank may be null here
                // and is passed on unchanged.
                return plugin.getMessageManager().getRankPrefixLegacy(rank, isBlacklisted)
                        .replace('&', '§');

            case "rank_prefix_minimessage":
            case "prefix_minimessage":
                return plugin.getMessageManager().getRankPrefixMiniMessage(rank, isBlacklisted);

            case "rank_suffix":
            case "suffix":
                return plugin.getMessageManager().getRankSuffixLegacy(rank, isBlacklisted)
                        .replace('&', '§');

            case "is_ranked":
                // A rank of 0 or below, or a blacklist entry, counts as not ranked even when a
                // rank is stored.
                return (rank != null && rank > 0 && !isBlacklisted) ? "true" : "false";

            case "is_blacklisted":
                return isBlacklisted ? "true" : "false";

            case "has_hammer":
                // When the hammer manager is absent the answer is false; only the main-hand item
                // is checked.
                boolean hasHammer = plugin.getHierarchyHammerManager() != null &&
                                   plugin.getHierarchyHammerManager().isHierarchyHammer(
                                       player.getInventory().getItemInMainHand());
                return hasHammer ? "true" : "false";

            default:
                if (identifier.toLowerCase().startsWith("holder_")) {
                    try {
                        // For holder_3 the suffix 3 parses to rank 3, while holder_abc throws
                        // NumberFormatException and the catch returns null.
                        int targetRank = Integer.parseInt(identifier.substring("holder_".length()));
                        UUID holderUUID = rankManager.getPlayerWithRank(targetRank);
                        if (holderUUID == null) {
                            return "None";
                        }
                        // An online holder gives their current name; otherwise the offline record
                        // is used, and its name can be null, which is reported as None.
                        Player holder = Bukkit.getPlayer(holderUUID);
                        if (holder != null) {
                            return holder.getName();
                        }
                        OfflinePlayer offline = Bukkit.getOfflinePlayer(holderUUID);
                        return offline.getName() != null ? offline.getName() : "None";
                    } catch (Exception e) {
                        return null;
                    }
                }
                // Null tells PlaceholderAPI that the key is unknown.
                return null;
        }
    }
}
