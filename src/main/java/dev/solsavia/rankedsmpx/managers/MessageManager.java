package dev.solsavia.rankedsmpx.managers;

import dev.solsavia.rankedsmpx.RankedSMPXPlugin;

import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.MiniMessage;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;
import net.kyori.adventure.title.Title;

import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Messages from messages.yml with {name} placeholders, colour codes ('&' and '&#RRGGBB'), the
 * optional small-caps style (small-caps-messages in config.yml) and the rank prefixes of the tab
 * styles (tab-integration.* in config.yml).
 */
public class MessageManager {

    private static final Pattern HEX = Pattern.compile("&#([0-9a-fA-F]{6})");
    private static final String CODES = "0123456789abcdefklmnorx";
    private static final String SMALL_CAPS = "ᴀʙᴄᴅᴇꜰɢʜɪᴊᴋʟᴍɴᴏᴘǫʀꜱᴛᴜᴠᴡxʏᴢ";
    // Reads section-sign codes including the §x§R§R§G§G§B§B hex form that colorize writes.
    private static final LegacyComponentSerializer LEGACY = LegacyComponentSerializer.builder()
            .character('§').hexColors().useUnusualXRepeatedCharacterHexFormat().build();

    private final RankedSMPXPlugin plugin;
    private FileConfiguration messages;

    public MessageManager(@NotNull RankedSMPXPlugin plugin) {
        this.plugin = plugin;
        reload();
    }

    /** Re-reads messages.yml, writing the shipped copy first when the data folder has none. */
    public void reload() {
        File file = new File(plugin.getDataFolder(), "messages.yml");
        if (!file.exists()) {
            plugin.saveResource("messages.yml", false);
        }
        messages = YamlConfiguration.loadConfiguration(file);
        // Keys missing from an older file fall back to the shipped defaults.
        InputStream defaults = plugin.getResource("messages.yml");
        if (defaults != null) {
            messages.setDefaults(YamlConfiguration.loadConfiguration(new InputStreamReader(defaults, StandardCharsets.UTF_8)));
        }
    }

    @NotNull
    public String getPrefix() {
        return applySmallCaps(messages.getString("prefix", "&8[&6RankedSMP&8] &r"));
    }

    @NotNull
    public Component getPrefixComponent() {
        return legacyToComponent(getPrefix());
    }

    @NotNull
    public String getMessage(@NotNull String key) {
        return getMessage(key, Map.of());
    }

    /** The message coloured and styled, with each {name} replaced by its value. */
    @NotNull
    public String getMessage(@NotNull String key, @NotNull Map<String, String> placeholders) {
        String text = messages.getString(key);
        if (text == null) {
            return colorize("&cMissing message: " + key);
        }
        // Small caps go on the template only, so names and other values keep their letters.
        text = applySmallCaps(text);
        for (Map.Entry<String, String> entry : placeholders.entrySet()) {
            text = text.replace("{" + entry.getKey() + "}", entry.getValue());
        }
        return colorize(text);
    }

    public void sendMessage(@NotNull CommandSender sender, @NotNull String key) {
        sendMessage(sender, key, Map.of());
    }

    public void sendMessage(@NotNull CommandSender sender, @NotNull String key, @NotNull Map<String, String> placeholders) {
        sender.sendMessage(getPrefix() + getMessage(key, placeholders));
    }

    /** Sends literal text (with '&' codes) after the prefix. */
    public void sendPrefixedMessage(@NotNull CommandSender sender, @NotNull String text) {
        sender.sendMessage(getPrefix() + applySmallCaps(text));
    }

    /** Sends literal text (with '&' codes) without the prefix. */
    public void sendLegacyMessage(@NotNull CommandSender sender, @NotNull String text) {
        sender.sendMessage(applySmallCaps(text));
    }

    public void sendActionBar(@NotNull Player player, @NotNull String text) {
        player.sendActionBar(legacyToComponent(applySmallCaps(text)));
    }

    /** Times are in ticks, as in Bukkit's sendTitle. */
    public void sendTitle(@NotNull Player player, @NotNull String title, @NotNull String subtitle,
                          int fadeIn, int stay, int fadeOut) {
        player.showTitle(Title.title(legacyToComponent(title), legacyToComponent(subtitle),
                Title.Times.times(Duration.ofMillis(fadeIn * 50L), Duration.ofMillis(stay * 50L),
                        Duration.ofMillis(fadeOut * 50L))));
    }

    /** Turns '&#RRGGBB' into §x§R§R§G§G§B§B and '&' colour codes into '§' codes. */
    @NotNull
    public String colorize(@Nullable String text) {
        if (text == null) {
            return "";
        }
        Matcher matcher = HEX.matcher(text);
        StringBuilder hex = new StringBuilder();
        while (matcher.find()) {
            StringBuilder replacement = new StringBuilder("§x");
            for (char c : matcher.group(1).toCharArray()) {
                replacement.append('§').append(c);
            }
            matcher.appendReplacement(hex, replacement.toString());
        }
        matcher.appendTail(hex);
        char[] chars = hex.toString().toCharArray();
        for (int i = 0; i < chars.length - 1; i++) {
            if (chars[i] == '&' && CODES.indexOf(Character.toLowerCase(chars[i + 1])) >= 0) {
                chars[i] = '§';
                chars[i + 1] = Character.toLowerCase(chars[i + 1]);
            }
        }
        return new String(chars);
    }

    @NotNull
    public Component legacyToComponent(@Nullable String text) {
        return LEGACY.deserialize(colorize(text));
    }

    /**
     * Colourises the text and, when small-caps-messages is on, writes its lower-case letters in
     * small caps. Colour codes and {placeholders} are left as they are.
     */
    @NotNull
    public String applySmallCaps(@Nullable String text) {
        String colored = colorize(text);
        if (!plugin.getConfig().getBoolean("small-caps-messages", true)) {
            return colored;
        }
        StringBuilder out = new StringBuilder(colored.length());
        boolean inPlaceholder = false;
        for (int i = 0; i < colored.length(); i++) {
            char c = colored.charAt(i);
            if (c == '§' && i + 1 < colored.length()) {
                out.append(c).append(colored.charAt(++i));
                continue;
            }
            inPlaceholder = c == '{' || (inPlaceholder && c != '}');
            out.append(!inPlaceholder && c >= 'a' && c <= 'z' ? SMALL_CAPS.charAt(c - 'a') : c);
        }
        return out.toString();
    }

    @NotNull
    public Component applySmallCapsComponent(@NotNull String text) {
        return legacyToComponent(applySmallCaps(text));
    }

    /** The raw ('&' codes) tab prefix of a rank; unranked and blacklisted players share one. */
    @NotNull
    public String getRankPrefixLegacy(@Nullable Integer rank, boolean blacklisted) {
        return rankStyle("prefix", rank, blacklisted, "&e[&7UNRANKED&e] &r", "&e[#" + rank + "] &r");
    }

    @NotNull
    public String getRankSuffixLegacy(@Nullable Integer rank, boolean blacklisted) {
        return rankStyle("suffix", rank, blacklisted, "", "");
    }

    @NotNull
    public String getRankPrefixMiniMessage(@Nullable Integer rank, boolean blacklisted) {
        return MiniMessage.miniMessage().serialize(legacyToComponent(getRankPrefixLegacy(rank, blacklisted)));
    }

    // tab-integration.rank-<kind>es.<rank>, or tab-integration.unranked-<kind> without a rank.
    private String rankStyle(String kind, Integer rank, boolean blacklisted, String unrankedDefault, String rankDefault) {
        FileConfiguration config = plugin.getConfig();
        if (rank == null || rank <= 0 || blacklisted) {
            return config.getString("tab-integration.unranked-" + kind, unrankedDefault);
        }
        return config.getString("tab-integration.rank-" + kind + "es." + rank, rankDefault);
    }
}
