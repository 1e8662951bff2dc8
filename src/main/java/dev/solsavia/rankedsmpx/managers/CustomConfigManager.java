/*
 * Loads custom.yml from the plugin data folder and answers the rank-drop settings from it. When
 * the file is missing, the bundled copy is saved first. Each setting is looked up under
 * "rank-drop", then under "lower-rank-drop", then falls back to a hard-coded default. Physical
 * rank items carry an integer rank in their persistent data container under a plugin-namespaced
 * key, and later checks recognize them by that tag alone. The class also plays the configured
 * claim and swap sounds and builds messages with placeholders, colour and small caps through the
 * plugin's message manager. The constructor loads the config, and the methods that don't
 * null-check it rely on that load.
 */
package dev.solsavia.rankedsmpx.managers;

import dev.solsavia.rankedsmpx.RankedSMPXPlugin;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Sound;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Manages custom.yml (rank-drop feature) for RankedSMPX.
 */
public class CustomConfigManager {

    /**
     * Joined with the plugin namespace at construction; if this name changes, items that already
     * exist no longer pass isRankItem.
     */
    public static final String RANK_ITEM_PDC_KEY = "physical_rank_item";

    private final RankedSMPXPlugin plugin;
    private final NamespacedKey rankItemKey;
    private File customConfigFile;
    private FileConfiguration customConfig;

    public CustomConfigManager(@NotNull RankedSMPXPlugin plugin) {
        this.plugin = plugin;
        this.rankItemKey = new NamespacedKey(plugin, RANK_ITEM_PDC_KEY);
        loadConfig(true);
    }

    /**
     * Each call replaces customConfig with a fresh parse. saveResource runs only when the file is
     * absent, so a user's edits are never overwritten. The log line needs both logLoad and
     * rank-drop to be enabled.
     */
    public void loadConfig(boolean logLoad) {
        customConfigFile = new File(plugin.getDataFolder(), "custom.yml");

        if (!customConfigFile.exists()) {
            plugin.saveResource("custom.yml", false);
        }

        customConfig = YamlConfiguration.loadConfiguration(customConfigFile);

        if (logLoad && isRankDropEnabled()) {
            plugin.getLogger().info("Loaded custom.yml (Rank-Drop feature is ENABLED)");
        }
    }

    /**
     * Passes false, so a reload never logs the enabled notice.
     */
    public void reload() {
        loadConfig(false);
    }

    @NotNull
    public FileConfiguration getConfig() {
        return customConfig;
    }

    public boolean isRankDropEnabled() {
        if (customConfig == null) return false;
        // Falls back to the "lower-rank-drop" section when "rank-drop" is not set
        return customConfig.getBoolean("rank-drop.enabled", customConfig.getBoolean("lower-rank-drop.enabled", false));
    }


    /**
     * Same chained lookup as isRankDropEnabled. For example, a file with only
     * lower-rank-drop.claim-enabled: false yields false, and a file with neither key yields true.
     */
    public boolean isClaimEnabled() {
        if (customConfig == null) return true;
        return customConfig.getBoolean("rank-drop.claim-enabled", customConfig.getBoolean("lower-rank-drop.claim-enabled", true));
    }

    public boolean isBroadcastOnDrop() {
        if (customConfig == null) return true;
        return customConfig.getBoolean("rank-drop.broadcast-on-drop", customConfig.getBoolean("lower-rank-drop.broadcast-on-drop", true));
    }
    
    /**
     * Defaults to 10 when neither key is set or when no config is loaded.
     */
    public int getClaimCooldownSeconds() {
        if (customConfig == null) return 10;
        return customConfig.getInt("rank-drop.claim-cooldown", customConfig.getInt("lower-rank-drop.claim-cooldown", 10));
    }

    @NotNull
    public ItemStack createRankItem(int rank) {
        // The material name goes through the same fallback chain. A name that matchMaterial can't
        // resolve, for example "NOT_AN_ITEM", turns into BLACK_DYE on the next line.
        String matName = customConfig.getString("rank-drop.item.material", customConfig.getString("lower-rank-drop.item.material", "BLACK_DYE"));
        Material mat = Material.matchMaterial(matName);
        if (mat == null) mat = Material.BLACK_DYE;

        ItemStack item = new ItemStack(mat, 1);
        ItemMeta meta = item.getItemMeta();

        // Without meta the item is returned untagged, so isRankItem will reject it.
        if (meta != null) {
            // Set PDC
            meta.getPersistentDataContainer().set(rankItemKey, PersistentDataType.INTEGER, rank);

            // Computed once and trimmed, then reused for the display name and for every lore line.
            String rankPrefix = plugin.getMessageManager().getRankPrefixLegacy(rank, false).trim();

            // Set Display Name
            String rawName = customConfig.getString("rank-drop.item.name", customConfig.getString("lower-rank-drop.item.name", "&#FFAA00✦ &lRᴀɴᴋ {rank} &#FFAA00✦"));
            // For example, "Rank {rank}" with rank 3 becomes "Rank 3" before colorize runs. The
            // display name gets no small caps, unlike the lore.
            rawName = rawName.replace("{rank}", String.valueOf(rank))
                             .replace("{rank_prefix}", rankPrefix);
            meta.setDisplayName(plugin.getMessageManager().colorize(rawName));

            // Set Lore
            List<String> rawLore = customConfig.getStringList("rank-drop.item.lore");
            // The lore falls back when the list is empty rather than through a default value, so
            // an explicit empty list under rank-drop still uses lower-rank-drop's lore.
            if (rawLore.isEmpty()) {
                rawLore = customConfig.getStringList("lower-rank-drop.item.lore");
            }
            List<String> lore = new ArrayList<>();
            for (String line : rawLore) {
                line = line.replace("{rank}", String.valueOf(rank))
                           .replace("{rank_prefix}", rankPrefix);
                lore.add(plugin.getMessageManager().applySmallCaps(plugin.getMessageManager().colorize(line)));
            }
            meta.setLore(lore);

            // Glow effect
            boolean glow = customConfig.getBoolean("rank-drop.item.glow", customConfig.getBoolean("lower-rank-drop.item.glow", true));
            if (glow) {
                // Level 1 with the level-restriction override, combined with HIDE_ENCHANTS, gives
                // the enchant glint without any visible enchant text.
                meta.addEnchant(Enchantment.UNBREAKING, 1, true);
                meta.addItemFlags(ItemFlag.HIDE_ENCHANTS);
            }

            // getItemMeta hands back a copy, so none of the edits above stick until the meta is
            // set back on the item.
            item.setItemMeta(meta);
        }

        return item;
    }

    /**
     * Identification rests only on the integer tag under rankItemKey. Material, name and lore are
     * ignored, so a renamed rank item still counts.
     */
    public boolean isRankItem(@Nullable ItemStack item) {
        if (item == null || item.getType().isAir() || !item.hasItemMeta()) {
            return false;
        }
        ItemMeta meta = item.getItemMeta();
        if (meta == null) return false;
        return meta.getPersistentDataContainer().has(rankItemKey, PersistentDataType.INTEGER);
    }

    @Nullable
    public Integer getRankFromItem(@Nullable ItemStack item) {
        if (!isRankItem(item)) return null;
        // Reached only when isRankItem passed, so item is non-null here.
        ItemMeta meta = item.getItemMeta();
        if (meta == null) return null;
        return meta.getPersistentDataContainer().get(rankItemKey, PersistentDataType.INTEGER);
    }

    public void playActionSound(@NotNull Player player, boolean isSwap) {
        String sub = isSwap ? "swap" : "claim";
        // Chooses the whole subsection at once. If rank-drop.sounds.swap exists, none of its keys
        // fall back to lower-rank-drop. The defaults are enabled true and volume 1.0, with pitch
        // 1.0 for a swap and 1.2 for a claim.
        String path = customConfig.contains("rank-drop.sounds." + sub) ? "rank-drop.sounds." + sub : "lower-rank-drop.sounds." + sub;

        if (!customConfig.getBoolean(path + ".enabled", true)) {
            return;
        }
        String soundName = customConfig.getString(path + ".sound", isSwap ? "ITEM_ARMOR_EQUIP_NETHERITE" : "ENTITY_PLAYER_LEVELUP");
        float volume = (float) customConfig.getDouble(path + ".volume", 1.0);
        float pitch = (float) customConfig.getDouble(path + ".pitch", isSwap ? 1.0 : 1.2);

        try {
            // The name is upper-cased first. An unknown name throws IllegalArgumentException,
            // which is caught, so no sound plays.
            Sound sound = Sound.valueOf(soundName.toUpperCase());
            player.playSound(player.getLocation(), sound, volume, pitch);
        } catch (IllegalArgumentException ignored) {
            // Invalid sound in config
        }
    }

    /**
     * Returns "" when the message is missing or blank, so callers can test for emptiness. {prefix}
     * is replaced only when present, using a built-in fallback if the message manager returns
     * null.
     */
    public String getMessage(String key, @Nullable Map<String, String> placeholders) {
        String raw = customConfig.getString("rank-drop.messages." + key, customConfig.getString("lower-rank-drop.messages." + key, ""));
        if (raw == null || raw.isBlank()) {
            return "";
        }

        if (raw.contains("{prefix}")) {
            String prefix = plugin.getMessageManager().getPrefix();
            raw = raw.replace("{prefix}", prefix != null ? prefix : "&bRankedSMPX &8» &r");
        }

        // Add automatic _prefix placeholders for any {key} whose value is a rank number
        Map<String, String> allPlaceholders = new HashMap<>();
        
        // Caller placeholders are copied first. Then each value that parses as an int adds a
        // "<key>_prefix" entry, unless the caller already supplied one. For example, {"rank": "5"}
        // adds "rank_prefix" with rank 5's trimmed prefix, while {"player": "Steve"} adds nothing.
        if (placeholders != null) {
            allPlaceholders.putAll(placeholders);

            for (Map.Entry<String, String> entry : placeholders.entrySet()) {
                try {
                    int rankNum = Integer.parseInt(entry.getValue());
                    String prefixKey = entry.getKey() + "_prefix";
                    if (!allPlaceholders.containsKey(prefixKey)) {
                        allPlaceholders.put(prefixKey, plugin.getMessageManager().getRankPrefixLegacy(rankNum, false).trim());
                    }
                } catch (NumberFormatException e) {
                    // Not a rank value
                }
            }
        }

        for (Map.Entry<String, String> entry : allPlaceholders.entrySet()) {
            raw = raw.replace("{" + entry.getKey() + "}", entry.getValue());
        }
        // Colour and small caps run after substitution, so placeholder values are styled too.
        return plugin.getMessageManager().applySmallCaps(plugin.getMessageManager().colorize(raw));
    }

    public String getMessage(String key) {
        return getMessage(key, null);
    }
}
