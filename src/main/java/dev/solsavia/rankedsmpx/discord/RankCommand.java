/*
 * Answers rank queries from Discord in two forms: the /rank slash command and a plain-text ?rank
 * message. Both routes resolve a target to a Minecraft UUID, taken from the caller's own link, a
 * mentioned user's link, or an online player looked up by name. They then hand the UUID to a send
 * method that fetches the rank and replies. Errors on the slash route are ephemeral, while errors
 * on the text route are ordinary replies. buildRankEmbed gathers hearts, potion and XP multipliers
 * and extra inventory slots from the plugin's managers, and getUsername supplies a display name
 * when only a UUID is known.
 */
package dev.solsavia.rankedsmpx.discord;

import dev.solsavia.rankedsmpx.RankedSMPXPlugin;

import java.awt.Color;
import java.time.Instant;
import java.util.UUID;

import net.dv8tion.jda.api.EmbedBuilder;
import net.dv8tion.jda.api.entities.User;
import net.dv8tion.jda.api.events.interaction.command.SlashCommandInteractionEvent;
import net.dv8tion.jda.api.events.message.MessageReceivedEvent;
import net.dv8tion.jda.api.hooks.ListenerAdapter;
import net.dv8tion.jda.api.interactions.commands.OptionType;
import net.dv8tion.jda.api.interactions.commands.build.CommandData;
import net.dv8tion.jda.api.interactions.commands.build.Commands;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class RankCommand extends ListenerAdapter {

    private final RankedSMPXPlugin plugin;
    private final DiscordManager discordManager;

    public RankCommand(@NotNull RankedSMPXPlugin plugin,
                    @NotNull DiscordManager discordManager) {
        this.plugin = plugin;
        this.discordManager = discordManager;
    }

    /**
     * Both options are optional; handleRankSlash treats neither as a request for the caller's own
     * rank, and prefers the mention when both are given.
     */
    public static CommandData getCommandData() {
        return Commands.slash("rank", "Check a player's rank with buffs and stats")
                .addOption(OptionType.USER, "player", "Player to check rank for (Discord mention)", false)
                .addOption(OptionType.STRING, "username", "Player's Minecraft username", false);
    }

    @Override
    public void onSlashCommandInteraction(@NotNull SlashCommandInteractionEvent event) {
        // Interactions with any other name are ignored and left for the other listeners.
        if (!event.getName().equals("rank")) return;
        handleRankSlash(event);
    }

    @Override
    public void onMessageReceived(@NotNull MessageReceivedEvent event) {
        // Skipping bot authors keeps the bot's own replies, and other bots, from triggering the
        // command.
        if (event.getAuthor().isBot()) return;

        String message = event.getMessage().getContentRaw();
        // Only "?rank" itself matches, not longer commands such as "?rankset" or "?rankrandom".
        if (!message.split(" +")[0].equals("?rank")) return;

        // Splitting on one or more spaces means "?rank  Steve" with extra spaces still gives
        // args[1] == "Steve"; args[0] is always "?rank" at this point.
        String[] args = message.split(" +");

        // With no argument the author's own link is used; any argument at all goes to
        // handleOtherRank.
        if (args.length == 1) {
            handleOwnRank(event);
        } else {
            handleOtherRank(event, args);
        }
    }

    /**
     * Picks the target by precedence: no options means the caller, a mention wins over a username,
     * and a username alone is resolved only among online players.
     */
    private void handleRankSlash(@NotNull SlashCommandInteractionEvent event) {
        // getOption returns null for an option the user left out, hence the null checks before
        // reading a value.
        User mentionedUser = event.getOption("player") != null ? 
                             event.getOption("player").getAsUser() : null;
        String username = event.getOption("username") != null ? 
                         event.getOption("username").getAsString() : null;

        if (mentionedUser == null && username == null) {
            String discordId = event.getUser().getId();
            UUID uuid = discordManager.getMinecraftUUID(discordId);

            if (uuid == null) {
                event.reply("❌ You are not linked! Use `/link` to link your account.").setEphemeral(true).queue();
                return;
            }

            String mcUsername = getUsername(uuid);
            sendRankEmbedSlash(event, uuid, mcUsername, event.getUser());

        } else if (mentionedUser != null) {
            String discordId = mentionedUser.getId();
            UUID uuid = discordManager.getMinecraftUUID(discordId);

            if (uuid == null) {
                event.reply("❌ " + mentionedUser.getAsMention() + " is not linked!").setEphemeral(true).queue();
                return;
            }

            String mcUsername = getUsername(uuid);
            sendRankEmbedSlash(event, uuid, mcUsername, mentionedUser);

        } else {
            // Bukkit.getPlayer by name only finds online players, so a ranked but offline player
            // is reported as not found.
            Player player = Bukkit.getPlayer(username);
            if (player == null) {
                event.reply("❌ Player `" + username + "` not found or not online!").setEphemeral(true).queue();
                return;
            }
            // A name lookup passes no Discord user, so the embed shows the name without a mention.
            sendRankEmbedSlash(event, player.getUniqueId(), player.getName(), null);
        }
    }

    private void handleOwnRank(@NotNull MessageReceivedEvent event) {
        String discordId = event.getAuthor().getId();
        UUID uuid = discordManager.getMinecraftUUID(discordId);

        if (uuid == null) {
            event.getMessage().reply("❌ You are not linked! Use `/link` to link your account.").queue();
            return;
        }

        String username = getUsername(uuid);
        sendRankEmbed(event, uuid, username, event.getAuthor());
    }

    private void handleOtherRank(@NotNull MessageReceivedEvent event, @NotNull String[] args) {
        // With any mention in the message, the first mentioned user is used wherever it appears in
        // the text, and args[1] matters only when nobody is mentioned.
        String target = args[1];

        if (!event.getMessage().getMentions().getUsers().isEmpty()) {
            User mentionedUser = event.getMessage().getMentions().getUsers().get(0);
            String discordId = mentionedUser.getId();
            UUID uuid = discordManager.getMinecraftUUID(discordId);

            if (uuid == null) {
                event.getMessage().reply("❌ " + mentionedUser.getAsMention() + " is not linked!").queue();
                return;
            }

            String username = getUsername(uuid);
            sendRankEmbed(event, uuid, username, mentionedUser);

        } else {
            Player player = Bukkit.getPlayer(target);
            if (player == null) {
                event.getMessage().reply("❌ Player `" + target + "` not found or not online!").queue();
                return;
            }
            sendRankEmbed(event, player.getUniqueId(), player.getName(), null);
        }
    }

    private void sendRankEmbedSlash(@NotNull SlashCommandInteractionEvent event, @NotNull UUID uuid, 
                                     String username, @Nullable User discordUser) {
        // A null rank is treated as the player having no ranking, and produces an ephemeral notice
        // instead of an embed.
        Integer rank = plugin.getRankManager().getRank(uuid);

        if (rank == null) {
            event.reply("❌ `" + username + "` is not ranked yet!").setEphemeral(true).queue();
            return;
        }

        EmbedBuilder embed = buildRankEmbed(uuid, username, rank, discordUser);
        event.replyEmbeds(embed.build()).queue();
    }

    /**
     * This is the text-message twin of sendRankEmbedSlash: it replies to the triggering message,
     * and its not-ranked notice is visible to the whole channel.
     */
    private void sendRankEmbed(@NotNull MessageReceivedEvent event, @NotNull UUID uuid, 
                               String username, @Nullable User discordUser) {
        Integer rank = plugin.getRankManager().getRank(uuid);

        if (rank == null) {
            event.getMessage().reply("❌ `" + username + "` is not ranked yet!").queue();
            return;
        }

        EmbedBuilder embed = buildRankEmbed(uuid, username, rank, discordUser);
        event.getMessage().replyEmbeds(embed.build()).queue();
    }

    /**
     * Every figure in the embed is derived from the rank number alone through the health, potion
     * and XP managers; the uuid parameter is not used in building it.
     */
    private EmbedBuilder buildRankEmbed(@NotNull UUID uuid, String username, int rank, @Nullable User discordUser) {
        double hearts = plugin.getHealthManager().calculateHearts(rank);
        double potionMultiplier = plugin.getPotionManager().calculateMultiplier(rank);
        double xpMultiplier = plugin.getXPManager().calculateMultiplier(rank);

        // Extra slots are read from the key inventory.slots.<rank> only for ranks of 10 or below,
        // so rank 4 reads inventory.slots.4. A missing key, or any rank above 10, yields 0, which
        // is shown as None.
        int extraSlots = 0;
        if (rank <= 10) {
            extraSlots = plugin.getConfigManager().getConfig().getInt("inventory.slots." + rank, 0);
        }

        EmbedBuilder embed = new EmbedBuilder();
        embed.setTitle("🏆 Rank Information");
        embed.setColor(getRankColor(rank));
        
        if (discordUser != null) {
            embed.setDescription("**Player:** " + username + " (" + discordUser.getAsMention() + ")");
        } else {
            embed.setDescription("**Player:** " + username);
        }

        int totalRanks = plugin.getConfigManager().getTotalRanks();
        // If the config reports 50 total ranks, rank 3 is shown as "#3 / 50".
        embed.addField("📊 Rank", "#" + rank + " / " + totalRanks, true);
        // %.1f rounds hearts to one decimal, so 7.26 shows as 7.3; the multipliers use two
        // decimals and an x suffix, so 1.5 becomes 1.50x.
        embed.addField("❤️ Hearts", String.format("%.1f", hearts), true);
        embed.addField("⚗️ Potion Duration", String.format("%.2fx", potionMultiplier), true);
        embed.addField("✨ XP Multiplier", String.format("%.2fx", xpMultiplier), true);
        
        if (extraSlots > 0) {
            embed.addField("🎒 Extra Inventory", extraSlots + " slots", true);
        } else {
            embed.addField("🎒 Extra Inventory", "None", true);
        }

        String footerName = plugin.getDiscordConfig().getString("embed-footer-name", "RankedSMPX");
        embed.setFooter(footerName + " • Use /rank in-game for more details");
        embed.setTimestamp(Instant.now());

        return embed;
    }

    // Falls back from the link record to the rank record to the online player
    @NotNull
    private String getUsername(@NotNull UUID uuid) {
        // The link manager's name wins whenever it is non-null. The rank manager's name is
        // accepted only if it is not the literal Unknown, so that placeholder does not block the
        // online-player check.
        String username = discordManager.getLinkManager().getUsername(uuid);
        if (username != null) return username;

        username = plugin.getRankManager().getPlayerName(uuid);
        if (username != null && !username.equals("Unknown")) return username;

        Player player = Bukkit.getPlayer(uuid);
        if (player != null) return player.getName();

        // When no source knows the name the literal Unknown is returned, so callers never receive
        // null.
        return "Unknown";
    }

    /**
     * Ranks 1, 2 and 3 each get their own colour, every other rank of 10 or below shares one
     * colour, and anything above 10 is grey (128, 128, 128).
     */
    private Color getRankColor(int rank) {
        if (rank == 1) return new Color(255, 215, 0);
        if (rank == 2) return new Color(192, 192, 192);
        if (rank == 3) return new Color(205, 127, 50);
        if (rank <= 10) return new Color(0, 255, 255);
        return new Color(128, 128, 128);
    }
}
