/*
 * Answers direct messages sent to the bot as part of Discord-Minecraft account linking. After
 * dropping bot authors and non-private channels, it picks one reply embed from the sender's state
 * and text. Already-linked senders are told their linked username, text that upper-cases to six
 * letters or digits goes to the link manager's verifyCode, and anything else gets linking
 * instructions. A successful link also hands a chat message for the Minecraft player to
 * SchedulerUtil.
 */
package dev.solsavia.rankedsmpx.discord;

import dev.solsavia.rankedsmpx.RankedSMPXPlugin;

import java.awt.Color;
import java.util.UUID;
import java.util.regex.Pattern;

import net.dv8tion.jda.api.EmbedBuilder;
import net.dv8tion.jda.api.entities.channel.ChannelType;
import net.dv8tion.jda.api.events.message.MessageReceivedEvent;
import net.dv8tion.jda.api.hooks.ListenerAdapter;

import org.jetbrains.annotations.NotNull;

/**
 * Listens for direct messages to the bot.
 * Handles linking code input via DM.
 * Sends link information when users DM the bot.
 */
public class DirectMessageListener extends ListenerAdapter {

    private final RankedSMPXPlugin plugin;
    private final DiscordManager discordManager;
    /**
     * Anchored at both ends, so the whole trimmed, upper-cased message must be exactly six
     * characters from A-Z or 0-9: "a1b2c3" matches as "A1B2C3", while "12345" or "123 456" falls
     * through to the help embed.
     */
    private static final Pattern CODE_PATTERN = Pattern.compile("^[A-Z0-9]{6}$");

    /**
     * Constructor for direct message listener.
     *
     * @param plugin The main plugin instance
     * @param discordManager The Discord manager instance
     */
    public DirectMessageListener(@NotNull RankedSMPXPlugin plugin, @NotNull DiscordManager discordManager) {
        this.plugin = plugin;
        this.discordManager = discordManager;
    }

    /**
     * Bot-authored messages are dropped first, which includes this bot's own embed replies
     * arriving in the same DM channel; without that check each reply would come back as a new
     * incoming message.
     */
    @Override
    public void onMessageReceived(@NotNull MessageReceivedEvent event) {
        // Ignore bot messages
        if (event.getAuthor().isBot()) {
            return;
        }

        // Only process DMs (not server messages)
        if (!event.isFromType(ChannelType.PRIVATE)) {
            return;
        }

        // Trimming lets a code with stray spaces or a trailing newline pass the anchored pattern;
        // raw content keeps markdown, so a code wrapped in backticks does not match.
        String message = event.getMessage().getContentRaw().trim();
        String discordId = event.getAuthor().getId();

        // Check if user is already linked
        UUID linkedUuid = discordManager.getLinkManager().getMinecraftUUID(discordId);
        // This check runs before code parsing, so a linked user who sends a code gets this embed.
        // On a cache miss getMinecraftUUID queries the database, so each DM from an unlinked user
        // costs a lookup.
        if (linkedUuid != null) {
            // User is already linked - send info message
            String username = discordManager.getLinkManager().getUsername(linkedUuid);
            
            EmbedBuilder embed = new EmbedBuilder();
            embed.setTitle("ℹ️ Already Linked");
            embed.setDescription("Your Discord account is already linked to **" + username + "**");
            embed.setColor(Color.BLUE);
            embed.addField("Want to unlink?", "Use `/unlink` in the Discord server", false);
            embed.setTimestamp(java.time.Instant.now());
            // The footer text is read from the Discord config on every reply, defaulting to
            // RankedSMPX; the null icon URL leaves the footer as text only.
            embed.setFooter(plugin.getDiscordConfig().getString("embed-footer-name", "RankedSMPX"), null);
            
            // queue() sends without blocking the listener, and the result is not awaited here.
            event.getChannel().sendMessageEmbeds(embed.build()).queue();
            return;
        }

        // Check if message matches linking code pattern
        if (CODE_PATTERN.matcher(message.toUpperCase()).matches()) {
            // Try to verify the code
            boolean success = discordManager.getLinkManager().verifyCode(discordId, message.toUpperCase());
            
            // verifyCode returns true only after linkAccounts has written the row and filled the
            // caches, so the two lookups below are answered from cache.
            if (success) {
                // Successfully linked!
                UUID uuid = discordManager.getLinkManager().getMinecraftUUID(discordId);
                String username = discordManager.getLinkManager().getUsername(uuid);
                
                EmbedBuilder embed = new EmbedBuilder();
                embed.setTitle("✅ Account Linked Successfully!");
                embed.setDescription("Your Discord account has been linked to **" + username + "**");
                embed.setColor(new Color(0, 255, 0));
                embed.addField("Benefits", "• Receive rank change notifications\n• Appear on the leaderboard with your Discord tag\n• Access Discord-exclusive features", false);
                embed.setTimestamp(java.time.Instant.now());
                embed.setFooter(plugin.getDiscordConfig().getString("embed-footer-name", "RankedSMPX"), null);
                
                event.getChannel().sendMessageEmbeds(embed.build()).queue();
                
                // Notify Minecraft player if they're online
                dev.solsavia.rankedsmpx.utils.SchedulerUtil.run(plugin, () -> {
                    // Bukkit.getPlayer returns null for players who are not online, so the
                    // confirmation only reaches someone on the server now; it is not saved for
                    // later.
                    org.bukkit.entity.Player player = org.bukkit.Bukkit.getPlayer(uuid);
                    if (player != null && player.isOnline()) {
                        player.sendMessage(net.kyori.adventure.text.Component.text()
                                .append(net.kyori.adventure.text.Component.text("✓ ", net.kyori.adventure.text.format.NamedTextColor.GREEN))
                                .append(net.kyori.adventure.text.Component.text("Successfully linked your Discord account!", net.kyori.adventure.text.format.NamedTextColor.YELLOW))
                                .build());
                    }
                });
                
            } else {
                // Invalid code
                EmbedBuilder embed = new EmbedBuilder();
                // Reached when verifyCode finds no pending code equal to the text, finds an
                // expired one (which it removes), or the database write fails; all three cases get
                // this same reply.
                embed.setTitle("❌ Invalid Code");
                embed.setDescription("The code you provided is invalid or expired.");
                embed.setColor(new Color(255, 0, 0));
                embed.addField("How to get a code", "1. Join the Minecraft server\n2. Use the command `/linkdiscord`\n3. Copy the 6-digit code\n4. Send it here or use `/link <code>`", false);
                // The ten minutes is fixed text; generateCode takes the real lifetime from
                // linking.code-expiration in the Discord config, with 10 as its default.
                embed.addField("Note", "Codes expire after 10 minutes", false);
                embed.setTimestamp(java.time.Instant.now());
                embed.setFooter(plugin.getDiscordConfig().getString("embed-footer-name", "RankedSMPX"), null);
                
                event.getChannel().sendMessageEmbeds(embed.build()).queue();
            }
        } else {
            // Not a code - send help message
            EmbedBuilder embed = new EmbedBuilder();
            embed.setTitle("🔗 Link Your Account");
            embed.setDescription("To link your Minecraft account to Discord:");
            embed.setColor(Color.CYAN);
            embed.addField("Step 1", "Join the Minecraft server", false);
            embed.addField("Step 2", "Use the command `/linkdiscord` in-game", false);
            embed.addField("Step 3", "Copy the 6-digit code you receive", false);
            embed.addField("Step 4", "Send the code here or use `/link <code>`", false);
            embed.addField("Example", "If your code is `ABC123`, just send:\n`ABC123`", false);
            embed.setTimestamp(java.time.Instant.now());
            embed.setFooter(plugin.getDiscordConfig().getString("embed-footer-name", "RankedSMPX"), null);
            
            event.getChannel().sendMessageEmbeds(embed.build()).queue();
        }
    }
}
