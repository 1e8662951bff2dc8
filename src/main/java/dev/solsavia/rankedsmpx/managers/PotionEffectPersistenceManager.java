/*
 * Stores a player's longer potion effects as a JSON list in the potion_effects table keyed by
 * UUID, and reapplies them later. saveEffects keeps effects lasting at least 200 ticks and upserts
 * them, or deletes the row when none qualify. restoreEffects reads the row, reapplies each effect
 * and then deletes the row, so each save is restored at most once. During reapplication the
 * player's UUID sits in restoringPlayers so other code can tell restored effects from new ones
 * through isRestoring. resolvePotionEffectType turns stored names, including older enum-style
 * names, into current types.
 */
package dev.solsavia.rankedsmpx.managers;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import dev.solsavia.rankedsmpx.RankedSMPXPlugin;
import dev.solsavia.rankedsmpx.database.DatabaseManager;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.NamespacedKey;
import org.bukkit.Registry;
import org.bukkit.entity.Player;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PotionEffectPersistenceManager {

    private final RankedSMPXPlugin plugin;
    private final DatabaseManager databaseManager;
    private final Gson gson;
    /**
     * Concurrent set; a UUID is present only while its effects are being reapplied.
     */
    private final Set<UUID> restoringPlayers = ConcurrentHashMap.newKeySet();

    public PotionEffectPersistenceManager(@NotNull RankedSMPXPlugin plugin,
                                          @NotNull DatabaseManager databaseManager) {
        this.plugin = plugin;
        this.databaseManager = databaseManager;
        this.gson = new Gson();
    }

    public void saveEffects(@NotNull Player player) {
        List<SerializedPotionEffect> effects = new ArrayList<>();

        for (PotionEffect effect : player.getActivePotionEffects()) {
            // Durations are in ticks, so anything under 200 ticks (10 seconds at 20 ticks per
            // second) is not saved.
            if (effect.getDuration() < 200) continue;

            effects.add(new SerializedPotionEffect(
                effect.getType().getKey().asString(),
                effect.getDuration(),
                effect.getAmplifier(),
                effect.isAmbient(),
                effect.hasParticles(),
                effect.hasIcon()
            ));
        }

        if (effects.isEmpty()) {
            // Deleting here keeps an older saved set from being restored after the player's
            // effects have run out.
            deleteEffects(player.getUniqueId());
            return;
        }

        String json = gson.toJson(effects);

        // Both forms overwrite the existing row for a UUID only if uuid carries a unique or
        // primary key constraint.
        String sql = databaseManager.isMySql()
            ? "INSERT INTO potion_effects (uuid, effects, last_updated) VALUES (?, ?, ?) " +
              "ON DUPLICATE KEY UPDATE effects=VALUES(effects), last_updated=VALUES(last_updated)"
            : "INSERT OR REPLACE INTO potion_effects (uuid, effects, last_updated) VALUES (?, ?, ?)";

        databaseManager.executeUpdate(sql,
            player.getUniqueId().toString(),
            json,
            System.currentTimeMillis()
        );

        if (plugin.getConfigManager().getConfig().getBoolean("debug.log-potion-events", false)) {
            plugin.getLogger().info(String.format("Saved %d potion effects for %s",
                effects.size(), player.getName()));
        }
    }

    public void restoreEffects(@NotNull Player player) {
        String sql = "SELECT effects FROM potion_effects WHERE uuid = ?";
        // Set only when a row exists, even if its list is empty or some effects fail, so a bad row
        // is deleted rather than retried on every restore.
        boolean shouldDelete = false;

        try (Connection conn = databaseManager.getConnection()) {

            if (conn == null) {
                plugin.getLogger().warning("Cannot restore potion effects - no database connection");
                return;
            }

            try (PreparedStatement stmt = conn.prepareStatement(sql)) {
                stmt.setString(1, player.getUniqueId().toString());

                ResultSet rs = stmt.executeQuery();

                if (rs.next()) {
                    String json = rs.getString("effects");
                    // Gson maps JSON keys to the field names of SerializedPotionEffect, so
                    // renaming those fields breaks rows that are already stored.
                    List<SerializedPotionEffect> effects = gson.fromJson(json,
                        new TypeToken<List<SerializedPotionEffect>>(){}.getType());

                    if (effects != null && !effects.isEmpty()) {
                        // Added before the loop and removed in finally, so the flag never stays
                        // set after an exception.
                        restoringPlayers.add(player.getUniqueId());
                        try {
                            for (SerializedPotionEffect serialized : effects) {
                                try {
                                    PotionEffectType type = resolvePotionEffectType(serialized.type);
                                    if (type == null) {
                                        plugin.getLogger().warning("Unknown potion effect type: " + serialized.type);
                                        continue;
                                    }
                                    PotionEffect effect = new PotionEffect(
                                        type,
                                        serialized.duration,
                                        serialized.amplifier,
                                        serialized.ambient,
                                        serialized.particles,
                                        serialized.icon
                                    );
                                    // The true flag forces the stored effect over any existing
                                    // effect of the same type.
                                    player.addPotionEffect(effect, true);
                                } catch (Exception e) {
                                    plugin.getLogger().warning("Failed to restore potion effect " + serialized.type +
                                        " for " + player.getName() + ": " + e.getMessage());
                                }
                            }

                            if (plugin.getConfigManager().getConfig().getBoolean("debug.log-potion-events", false)) {
                                // The count is the number of stored entries, including any that
                                // were skipped as unknown.
                                plugin.getLogger().info(String.format("Restored %d potion effects for %s",
                                    effects.size(), player.getName()));
                            }
                        } finally {
                            restoringPlayers.remove(player.getUniqueId());
                        }
                    }
                    shouldDelete = true;
                }

                rs.close();
            }
        } catch (SQLException e) {
            plugin.getLogger().warning("Failed to restore potion effects for " + player.getName() + ": " + e.getMessage());
        }

        // Runs after the try block, so the delete happens only once the read connection has been
        // closed.
        if (shouldDelete) {
            deleteEffects(player.getUniqueId());
        }
    }

    public boolean isRestoring(@NotNull UUID uuid) {
        return restoringPlayers.contains(uuid);
    }

    public void deleteEffects(@NotNull UUID uuid) {
        String sql = "DELETE FROM potion_effects WHERE uuid = ?";
        databaseManager.executeUpdate(sql, uuid.toString());
    }

    @Nullable
    public PotionEffectType resolvePotionEffectType(@Nullable String storedType) {
        if (storedType == null || storedType.isBlank()) {
            return null;
        }

        // Example: " Speed" trims and lower-cases to "speed", which becomes the key
        // "minecraft:speed".
        String normalized = storedType.trim().toLowerCase(Locale.ROOT);
        String keyName = normalized.startsWith("minecraft:") ? normalized : "minecraft:" + normalized;
        NamespacedKey key = NamespacedKey.fromString(keyName);

        if (key != null) {
            try {
                // The registry lookup comes first; if it throws or finds nothing, getByKey is
                // tried next.
                Object type = Registry.MOB_EFFECT.get(key);
                if (type instanceof PotionEffectType) {
                    return (PotionEffectType) type;
                }
            } catch (Throwable ignored) {
                // Fallback below
            }

            try {
                PotionEffectType type = PotionEffectType.getByKey(key);
                if (type != null) {
                    return type;
                }
            } catch (Throwable ignored) {
            }
        }

        // Example: "minecraft:increase_damage" strips to "increase_damage", and the switch maps
        // "INCREASE_DAMAGE" to "STRENGTH".
        String rawName = normalized.startsWith("minecraft:")
            ? normalized.substring("minecraft:".length())
            : normalized;

        String legacyName = switch (rawName.toUpperCase(Locale.ROOT).replace('-', '_')) {
            case "SLOW" -> "SLOWNESS";
            case "FAST_DIGGING" -> "HASTE";
            case "SLOW_DIGGING" -> "MINING_FATIGUE";
            case "INCREASE_DAMAGE" -> "STRENGTH";
            case "HEAL" -> "INSTANT_HEALTH";
            case "HARM" -> "INSTANT_DAMAGE";
            case "JUMP" -> "JUMP_BOOST";
            case "CONFUSION" -> "NAUSEA";
            case "DAMAGE_RESISTANCE" -> "RESISTANCE";
            default -> rawName.toUpperCase(Locale.ROOT).replace('-', '_');
        };

        PotionEffectType type = PotionEffectType.getByName(legacyName);
        if (type != null) {
            return type;
        }

        // For mapped names this retries the original enum name, such as "SLOW", when the newer
        // name was not found; otherwise it repeats the lookup above.
        return PotionEffectType.getByName(rawName.toUpperCase(Locale.ROOT).replace('-', '_'));
    }

    /**
     * Plain holder that Gson writes and reads; each field name is a JSON key in the stored list.
     */
    private static class SerializedPotionEffect {
        String type;
        int duration;
        int amplifier;
        boolean ambient;
        boolean particles;
        boolean icon;

        SerializedPotionEffect(String type, int duration, int amplifier,
                              boolean ambient, boolean particles, boolean icon) {
            this.type = type;
            this.duration = duration;
            this.amplifier = amplifier;
            this.ambient = ambient;
            this.particles = particles;
            this.icon = icon;
        }
    }
}
