/*
 * Lengthens potion effects that ranked players receive by cancelling the incoming effect and
 * re-applying a copy whose duration is scaled by the rank's multiplier. The handler builds the
 * longer copy and schedules it on the player's entity scheduler. While that copy is applied, a
 * "uuid:effect" key in a concurrent set makes the handler skip the event its own addPotionEffect
 * fires. The key is removed one tick after the re-apply attempt, and cleanupPlayer drops every key
 * of a player. Effect names from the server and from the ignored-effects config are normalized to
 * one form, so entries match modern keys and legacy names alike.
 */
package dev.solsavia.rankedsmpx.listeners;

import dev.solsavia.rankedsmpx.RankedSMPXPlugin;
import dev.solsavia.rankedsmpx.managers.PotionManager;
import dev.solsavia.rankedsmpx.utils.SchedulerUtil;

import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.NamespacedKey;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityPotionEffectEvent;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PotionEffectListener implements Listener {
    
    private final RankedSMPXPlugin plugin;
    private final PotionManager potionManager;
    /**
     * Holds "uuid:normalized-effect" keys for effects this listener is re-applying right now; it
     * is concurrent because keys are added in the event handler and removed from scheduled tasks.
     */
    private final Set<String> selfApplyingEffects = ConcurrentHashMap.newKeySet();
    
    public PotionEffectListener(@NotNull RankedSMPXPlugin plugin, @NotNull PotionManager potionManager) {
        this.plugin = plugin;
        this.potionManager = potionManager;
    }
    
    /**
     * Example: a speed effect on a player gives "<uuid>:speed"; the same string is used to add,
     * check and remove the guard, and cleanupPlayer relies on the "uuid:" prefix.
     */
    private String getEffectTrackingKey(@NotNull UUID uuid, @NotNull PotionEffectType type) {
        return uuid.toString() + ":" + getNormalizedEffectKey(type);
    }
    
    @NotNull
    private String getNormalizedEffectKey(@NotNull PotionEffectType type) {
        // Prefers the registry key path, lower-cased and without namespace; the catch covers a
        // getKey that throws, after which the deprecated legacy name is normalized instead.
        try {
            NamespacedKey namespacedKey = type.getKey();
            if (namespacedKey != null) {
                return namespacedKey.getKey().toLowerCase(Locale.ROOT);
            }
        } catch (Throwable ignored) {
        }
        
        @SuppressWarnings("deprecation")
        String legacyName = type.getName();
        if (legacyName != null) {
            return normalizeName(legacyName);
        }
        
        // An empty key means the type could not be named; isIgnoredEffect then treats the effect
        // as not ignored.
        return "";
    }
    
    @NotNull
    private String normalizeName(@NotNull String name) {
        // Trims, lower-cases, strips a "minecraft:" prefix and turns hyphens into underscores,
        // then maps old names to modern keys, e.g. " Minecraft:Fast-Digging " becomes
        // "fast_digging" and then "haste". Unknown names pass through unchanged.
        String normalized = name.trim().toLowerCase(Locale.ROOT);
        
        if (normalized.startsWith("minecraft:")) {
            normalized = normalized.substring("minecraft:".length());
        }
        
        normalized = normalized.replace('-', '_');
        
        normalized = switch (normalized) {
            case "slow" -> "slowness";
            case "fast_digging" -> "haste";
            case "slow_digging" -> "mining_fatigue";
            case "increase_damage" -> "strength";
            case "heal" -> "instant_health";
            case "harm" -> "instant_damage";
            case "jump" -> "jump_boost";
            case "confusion" -> "nausea";
            case "damage_resistance" -> "resistance";
            default -> normalized;
        };
        
        return normalized;
    }
    
    private boolean isIgnoredEffect(@NotNull PotionEffectType type) {
        String normalizedKey = getNormalizedEffectKey(type);
        
        if (normalizedKey.isEmpty()) {
            return false;
        }
        
        // The list is re-read and normalized on every call, so edits to potions.ignored-effects
        // take effect on the next event; null and blank entries are skipped.
        Set<String> ignoredConfig = new HashSet<>();
        for (String raw : plugin.getConfigManager().getConfig().getStringList("potions.ignored-effects")) {
            if (raw == null || raw.isBlank()) {
                continue;
            }
            
            ignoredConfig.add(normalizeName(raw));
        }
        
        return ignoredConfig.contains(normalizedKey);
    }
    
    /**
     * With ignoreCancelled, effects already cancelled by lower-priority handlers are left alone.
     */
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onPotionEffect(EntityPotionEffectEvent event) {
        if (!(event.getEntity() instanceof Player player)) {
            return;
        }
        
        if (!plugin.isPluginEnabled()) {
            return;
        }
        
        // Only additions and changes carry a new effect to lengthen; removals and clears pass
        // through untouched.
        EntityPotionEffectEvent.Action action = event.getAction();
        if (action != EntityPotionEffectEvent.Action.ADDED && 
            action != EntityPotionEffectEvent.Action.CHANGED) {
            return;
        }
        
        PotionEffect newEffect = event.getNewEffect();
        if (newEffect == null) {
            return;
        }
        
        PotionEffectType effectType = newEffect.getType();
        UUID uuid = player.getUniqueId();
        
        String trackingKey = getEffectTrackingKey(uuid, effectType);
        // This is the event fired by the listener's own re-apply; without this check the
        // lengthened effect would be multiplied again on every re-apply.
        if (selfApplyingEffects.contains(trackingKey)) {
            return;
        }
        
        // Effects being restored by the persistence manager are skipped so their saved durations
        // are not multiplied a second time.
        if (plugin.getPotionEffectPersistenceManager() != null && 
            plugin.getPotionEffectPersistenceManager().isRestoring(uuid)) {
            return;
        }
        
        EntityPotionEffectEvent.Cause cause = event.getCause();
        
        // Plugin-caused effects are extended only while potions.extend-custom-effects is true
        // (default true); this key is read from plugin.getConfig(), the other keys from the config
        // manager's config.
        if (cause == EntityPotionEffectEvent.Cause.PLUGIN) {
            boolean extendCustom = plugin.getConfig().getBoolean("potions.extend-custom-effects", true);
            if (!extendCustom) {
                return;
            }
        }
        
        if (cause == EntityPotionEffectEvent.Cause.BEACON || 
            cause == EntityPotionEffectEvent.Cause.CONDUIT) {
            return;
        }
        
        // Players without a rank keep vanilla durations.
        Integer rank = plugin.getRankManager().getRank(uuid);
        if (rank == null) {
            return;
        }
        
        if (effectType.isInstant()) {
            return;
        }
        
        // Non-positive durations are left as they are, since scaling them cannot give a longer
        // effect.
        int baseDuration = newEffect.getDuration();
        if (baseDuration <= 0) {
            return;
        }
        
        if (isIgnoredEffect(effectType)) {
            if (plugin.getConfigManager().getConfig().getBoolean("debug.log-potion-events", false)) {
                plugin.getLogger().info(String.format(
                    "Skipping multiplier for %s (Rank %d): %s is in ignored-effects list",
                    player.getName(), rank, getNormalizedEffectKey(effectType)
                ));
            }
            return;
        }
        
        double multiplier = potionManager.calculateMultiplier(rank);
        
        // Multipliers of 1.0 or less would not lengthen anything, so the original effect is kept.
        if (multiplier <= 1.0) {
            return;
        }
        
        // Example: 3600 ticks × 1.25 = 4500 ticks. The check below catches rounding that gives no
        // gain, e.g. 1 tick × 1.2 rounds back to 1.
        int modifiedDuration = (int) Math.round(baseDuration * multiplier);
        
        if (modifiedDuration <= baseDuration) {
            return;
        }
        
        // Cancelling stops the shorter original; the replacement keeps its amplifier and its
        // ambient, particle and icon flags.
        event.setCancelled(true);
        
        PotionEffect modifiedEffect = new PotionEffect(
            effectType,
            modifiedDuration,
            newEffect.getAmplifier(),
            newEffect.isAmbient(),
            newEffect.hasParticles(),
            newEffect.hasIcon()
        );
        
        // Added before scheduling, so the event raised by addPotionEffect inside the task finds
        // the key and is skipped.
        selfApplyingEffects.add(trackingKey);
        
        SchedulerUtil.runForEntity(plugin, player, () -> {
            try {
                // Offline or dead players get nothing, yet the finally block still clears the
                // guard key.
                if (player.isOnline() && !player.isDead()) {
                    // The true flag forces this effect to replace any existing effect of the same
                    // type.
                    player.addPotionEffect(modifiedEffect, true);
                    
                    if (plugin.getConfigManager().getConfig().getBoolean("debug.log-potion-events", false)) {
                        // Converts ticks to seconds at 20 ticks per second, for the log line only.
                        double baseSeconds = baseDuration / 20.0;
                        double modifiedSeconds = modifiedDuration / 20.0;
                        
                        plugin.getLogger().info(String.format(
                            "Applied potion multiplier to %s (Rank %d, %s, Action: %s): %s effect - %.1fs (%d ticks) * %.2fx = %.1fs (%d ticks)",
                            player.getName(), rank, getCauseDescription(cause), action.name(), getNormalizedEffectKey(effectType),
                            baseSeconds, baseDuration, multiplier, modifiedSeconds, modifiedDuration
                        ));
                    }
                }
            } finally {
                // Removal waits one tick, so events raised by the re-apply still see the key;
                // later natural applications of the same effect are then handled normally.
                SchedulerUtil.runForEntityLater(plugin, player, () -> selfApplyingEffects.remove(trackingKey), 1L);
            }
        });
    }
    
    /**
     * Removes every guard key that starts with this player's UUID and a colon.
     */
    public void cleanupPlayer(@NotNull UUID uuid) {
        String prefix = uuid.toString() + ":";
        selfApplyingEffects.removeIf(key -> key.startsWith(prefix));
    }
    
    /**
     * Gives a readable cause label for debug logs; null gives "Unknown" and unlisted causes fall
     * back to the enum constant name.
     */
    private String getCauseDescription(@Nullable EntityPotionEffectEvent.Cause cause) {
        if (cause == null) {
            return "Unknown";
        }
        
        return switch (cause) {
            case ARROW -> "Tipped Arrow";
            case POTION_SPLASH -> "Splash Potion";
            case POTION_DRINK -> "Drinkable Potion";
            case AREA_EFFECT_CLOUD -> "Lingering Potion Cloud";
            case BEACON -> "Beacon";
            case CONDUIT -> "Conduit";
            case FOOD -> "Food";
            case MILK -> "Milk";
            case COMMAND -> "Command";
            case PLUGIN -> "Plugin";
            case TURTLE_HELMET -> "Turtle Helmet";
            case VILLAGER_TRADE -> "Villager Trade";
            case WITHER_ROSE -> "Wither Rose";
            case ATTACK -> "Attack";
            case AXOLOTL -> "Axolotl";
            case DEATH -> "Death";
            case DOLPHIN -> "Dolphin";
            case EXPIRATION -> "Expiration";
            case ILLUSION -> "Illusion";
            case PATROL_CAPTAIN -> "Patrol Captain";
            case SPIDER_SPAWN -> "Spider Spawn";
            case TOTEM -> "Totem";
            case UNKNOWN -> "Unknown";
            default -> cause.name();
        };
    }
}
