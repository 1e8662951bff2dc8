/*
 * Handles player deaths on a ranked server, plus hammer pickups. Each death clears the victim's
 * hierarchy hammer and extra inventory, posts to Discord, and rewrites the death message with rank
 * prefixes. Player kills then pass a chain of guards: plugin enabled, bypass permission, victim
 * ranked, blacklist and cooldown. An unranked killer takes the victim's rank, and a killer with a
 * numerically higher rank swaps ranks with the victim. A lower-numbered killer can instead make
 * the victim drop a physical rank item. Each rank change then refreshes health, tab lists, Discord
 * roles and notifications, cooldown, chat messages and titles, while a separate handler controls
 * who may pick up the hierarchy hammer.
 */
package dev.solsavia.rankedsmpx.listeners;

import dev.solsavia.rankedsmpx.RankedSMPXPlugin;
import dev.solsavia.rankedsmpx.discord.RankNotificationManager;
import dev.solsavia.rankedsmpx.discord.RoleSyncManager;
import dev.solsavia.rankedsmpx.discord.UpdatesManager;
import dev.solsavia.rankedsmpx.managers.ConfigManager;
import dev.solsavia.rankedsmpx.managers.GameManager;
import dev.solsavia.rankedsmpx.managers.MessageManager;
import dev.solsavia.rankedsmpx.managers.RankManager;
import dev.solsavia.rankedsmpx.utils.SchedulerUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Particle;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityPickupItemEvent;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.inventory.ItemStack;
import org.jetbrains.annotations.NotNull;

public class PlayerDeathListener implements Listener {

    /**
     * Source of the optional subsystems (hammer, inventory, Discord, tab, database managers), read
     * through getters on every event; several are null-checked before use.
     */
    private final RankedSMPXPlugin plugin;
    private final RankManager rankManager;
    private final GameManager gameManager;
    private final MessageManager messageManager;
    private final ConfigManager configManager;

    /**
     * All collaborators are supplied by the caller and stored as-is; the listener keeps no state
     * of its own between events.
     */
    public PlayerDeathListener(@NotNull RankedSMPXPlugin plugin,
                               @NotNull RankManager rankManager,
                               @NotNull GameManager gameManager,
                               @NotNull MessageManager messageManager,
                               @NotNull ConfigManager configManager) {
        this.plugin = plugin;
        this.rankManager = rankManager;
        this.gameManager = gameManager;
        this.messageManager = messageManager;
        this.configManager = configManager;
    }

    /**
     * HIGH priority with ignoreCancelled, so this runs after lower-priority handlers and can still
     * overwrite the death message they set.
     */
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onPlayerDeath(PlayerDeathEvent event) {
        Player victim = event.getEntity();
        Player killer = victim.getKiller();

        // Handle hierarchy hammer on death
        if (plugin.getHierarchyHammerManager() != null) {
            // Remove from drops
            event.getDrops().removeIf(item -> plugin.getHierarchyHammerManager().isHierarchyHammer(item));
            // Runs whenever the manager exists, even when the victim carried no hammer; the drop
            // list was filtered just above so the hammer never lands on the ground.
            plugin.getHierarchyHammerManager().removeHammer(victim);
        }

        // Check if killer is using hammer - spawn death effect
        if (killer != null && plugin.getHammerManager() != null) {
            // Uses the hammer manager, not the hierarchy hammer manager, so the skull particle
            // effect and the smashed-by message below are triggered by different item checks.
            ItemStack item = killer.getInventory().getItemInMainHand();
            if (plugin.getHammerManager().isHammer(item)) {
                // Spawn skull-shaped particle effect
                spawnHammerDeathEffect(victim.getLocation());
            }
        }

        // Drop extra inventory on death
        if (plugin.getInventoryManager() != null) {
            // Combat tags are cleared for both sides so neither player stays tagged after the
            // fight ends in a death.
            plugin.getInventoryManager().dropExtraInventory(victim);
            plugin.getInventoryManager().removeCombatTag(victim.getUniqueId());
            if (killer != null) {
                plugin.getInventoryManager().removeCombatTag(killer.getUniqueId());
            }
        }
        
        // Post death to Discord updates channel
        if (plugin.getDiscordManager() != null && plugin.getDiscordManager().isEnabled()) {
            UpdatesManager updatesManager = plugin.getDiscordManager().getUpdatesManager();
            if (updatesManager != null) {
                // Reads the legacy death text before the rank-prefix rewrite below, so Discord
                // receives the unprefixed message; a null message posts nothing.
                String deathMessage = event.getDeathMessage();
                if (deathMessage != null) {
                    updatesManager.postPlayerDeath(victim.getName(), deathMessage);
                }
            }
        }

        // Debug logging is re-read from config at each use, so toggling the flag takes effect
        // without re-registering the listener.
        if (plugin.getConfig().getBoolean("debug.log-death-events", false)) {
            plugin.getLogger().info("Death event: " + victim.getName() + " killed by " +
                (killer != null ? killer.getName() : "environment"));
        }

        // Rewrites the message for environmental deaths too; the killer argument may be null here
        // and addRankToDeathMessage handles that.
        if (plugin.isPluginEnabled() && configManager.getConfig().getBoolean("rank-display.show-on-death", true)) {
            Component deathMessage = event.deathMessage();
            if (deathMessage != null) {
                Component formattedMessage = addRankToDeathMessage(deathMessage, victim, killer);
                event.deathMessage(formattedMessage);
            }
        }

        // Everything below needs a player killer, so deaths by mobs, falls or other causes stop
        // after the message and logging steps above.
        if (killer == null) {
            if (plugin.getConfig().getBoolean("debug.log-death-events", false)) {
                plugin.getLogger().info("No killer - death by environment");
            }
            return;
        }

        // Check death effects configuration
        if (configManager.getConfig().getBoolean("season.death-effects.lightning-on-kill", true)) {
            // strikeLightningEffect is visual only and deals no damage or fire, so the corpse
            // drops are not affected.
            victim.getWorld().strikeLightningEffect(victim.getLocation());
        }

        // Check if using hierarchy hammer (still customize death message)
        boolean hammerKill = false;
        // The hammer message replaces whatever deathMessage was set above, including the
        // rank-prefixed version, and still applies when the plugin is disabled.
        if (killer != null && plugin.getHierarchyHammerManager() != null) {
            ItemStack item = killer.getInventory().getItemInMainHand();
            if (plugin.getHierarchyHammerManager().isHierarchyHammer(item)) {
                // Customize death message for hammer kill
                customizeHammerDeathMessage(event, victim, killer);
                hammerKill = true;
            }
        }

        // From here on only rank logic remains, which is skipped entirely while the plugin is
        // disabled.
        if (!plugin.isPluginEnabled()) {
            return;
        }

        // A killer with this permission never takes or swaps ranks, though the lightning and
        // hammer message have already been applied.
        if (killer.hasPermission("rankedsmp.bypass.steal")) {
            if (plugin.getConfig().getBoolean("debug.log-death-events", false)) {
                plugin.getLogger().info(killer.getName() + " has bypass permission - no rank stealing");
            }
            return;
        }

        // Rank stealing/swapping logic
        Integer victimRank = rankManager.getRank(victim.getUniqueId());
        Integer killerRank = rankManager.getRank(killer.getUniqueId());

        if (plugin.getConfig().getBoolean("debug.log-death-events", false)) {
            plugin.getLogger().info("Ranks - Killer: " + (killerRank != null ? "#" + killerRank : "unranked") +
                ", Victim: " + (victimRank != null ? "#" + victimRank : "unranked"));
        }

        // A null rank means unranked, and an unranked victim has nothing to steal, so neither the
        // steal nor the drop path runs.
        if (victimRank == null) {
            if (plugin.getConfig().getBoolean("debug.log-death-events", false)) {
                plugin.getLogger().info("Victim has no rank - nothing to steal");
            }
            return;
        }

        // Blacklist and cooldown both apply to the killer only; a blacklisted or cooling-down
        // victim can still lose a rank to an eligible killer.
        if (plugin.getDatabaseManager().isBlacklisted(killer.getUniqueId())) {
            if (plugin.getConfig().getBoolean("debug.log-death-events", false)) {
                plugin.getLogger().info(killer.getName() + " is blacklisted - cannot steal ranks");
            }
            return;
        }

        if (rankManager.isOnCooldown(killer.getUniqueId())) {
            if (plugin.getConfig().getBoolean("debug.log-death-events", false)) {
                plugin.getLogger().info(killer.getName() + " is on steal cooldown - cannot steal ranks");
            }
            return;
        }

        // Unranked killer path: for example, unranked Alex kills Steve at #4, Alex becomes #4 and
        // Steve becomes unranked.
        if (killerRank == null) {
            // Rank numbers are expected to start at 1; a zero or negative value is refused and
            // logged rather than copied to the killer.
            if (victimRank <= 0) {
                plugin.getLogger().warning("Prevented unranked player " + killer.getName() +
                    " from stealing invalid rank " + victimRank + " from " + victim.getName());
                return;
            }

            if (plugin.getConfig().getBoolean("debug.log-death-events", false)) {
                plugin.getLogger().info("Unranked player " + killer.getName() +
                    " stealing rank #" + victimRank + " from " + victim.getName());
            }

            // The killer is given the rank before the victim's entry is removed, so the rank
            // number is held by someone at every step.
            rankManager.setRank(killer.getUniqueId(), victimRank);
            rankManager.removeRank(victim.getUniqueId());
            // Health is reapplied to the killer for the new rank; extra inventory is cleared for
            // both players because their ranks changed.
            plugin.getHealthManager().applyHealth(killer);
            plugin.getInventoryManager().removeExtraInventory(killer.getUniqueId());
            plugin.getInventoryManager().removeExtraInventory(victim.getUniqueId());
            
            // Update hammer location
            plugin.getHierarchyHammerManager().updateHammerHolder();
            // Update tab lists
            if (plugin.getTabIntegration() != null) {
                plugin.getTabIntegration().updatePlayer(killer);
                plugin.getTabIntegration().updatePlayer(victim);
            }
            if (plugin.getVanillaTabManager() != null) {
                plugin.getVanillaTabManager().updatePlayer(killer);
                plugin.getVanillaTabManager().updatePlayer(victim);
            }

            // Discord notifications
            if (plugin.getConfig().getBoolean("discord.notifications.notify-on-death", true)) {
                if (plugin.getDiscordManager() != null && plugin.getDiscordManager().isEnabled()) {
                    // Killer (unranked) gained rank
                    RankNotificationManager notificationManager = plugin.getDiscordManager().getNotificationManager();
                    if (notificationManager != null) {
                        // The victim gets the unranked variant of the DM since there is no old
                        // killer rank to hand over.
                        notificationManager.sendRankGainedDM(killer.getUniqueId(), victimRank, "Killed " + victim.getName() + " and stole their rank");
                        // Victim dropped unranked
                        notificationManager.sendRankLostToUnrankedDM(victim.getUniqueId(), victimRank, "Killed by " + killer.getName());
                    }

                    // Update Discord roles
                    RoleSyncManager roleSyncManager = plugin.getDiscordManager().getRoleSyncManager();
                    if (roleSyncManager != null) {
                        roleSyncManager.syncPlayerRole(killer.getUniqueId(), victimRank);
                        roleSyncManager.syncPlayerRole(victim.getUniqueId(), null); // Null = unranked
                    }

                    // Post to Discord updates
                    UpdatesManager updatesManager = plugin.getDiscordManager().getUpdatesManager();
                    if (updatesManager != null) {
                        updatesManager.postRankGained(killer.getName(), victimRank, "Killed " + victim.getName() + " (was unranked)");
                        updatesManager.postRankLostToUnranked(victim.getName(), victimRank, "Killed by " + killer.getName());
                    }

                    // Update Discord leaderboard
                    plugin.getDiscordManager().forceUpdate();
                }
            }

            // A cooldown of 0 or less, which is the default, means the killer can steal again
            // immediately.
            int cooldownSeconds = configManager.getConfig().getInt("season.rank-stealing.cooldown", 0);
            if (cooldownSeconds > 0) {
                rankManager.setCooldown(killer.getUniqueId(), cooldownSeconds);
                if (plugin.getConfig().getBoolean("debug.log-death-events", false)) {
                    plugin.getLogger().info("Set " + cooldownSeconds + "s cooldown for " + killer.getName());
                }
            }

            // Map.of rejects null values, so every placeholder here is a non-null string;
            // "Unranked" stands in for the missing rank number.
            Map<String, String> killerPlaceholders = Map.of(
                    "rank", String.valueOf(victimRank),
                    "old_rank", "Unranked"
            );
            messageManager.sendMessage(killer, "rank.steal.success", killerPlaceholders);

            Map<String, String> victimPlaceholders = Map.of(
                    "rank", "Unranked",
                    "old_rank", String.valueOf(victimRank)
            );
            messageManager.sendMessage(victim, "rank.steal.victim", victimPlaceholders);

            Map<String, String> broadcastPlaceholders = Map.of(
                    "killer", killer.getName(),
                    "victim", victim.getName(),
                    "rank", String.valueOf(victimRank)
            );
            String broadcast = messageManager.getMessage("rank.steal.broadcast", broadcastPlaceholders);
            // Broadcasts the legacy string from MessageManager to every online player and the
            // console.
            Bukkit.broadcastMessage(broadcast);

            // Send titles
            Map<String, String> killerTitlePlaceholders = Map.of("rank", String.valueOf(victimRank));
            String killerTitle = messageManager.getMessage("rank.change.title-gained", killerTitlePlaceholders);
            String killerSubtitle = messageManager.getMessage("rank.change.subtitle-gained");
            messageManager.sendTitle(killer, killerTitle, killerSubtitle, 10, 70, 20);
            
            String victimTitle = messageManager.getMessage("rank.change.title-lost", Map.of("rank", "Unranked"));
            String victimSubtitle = messageManager.getMessage("rank.change.subtitle-lost");
            messageManager.sendTitle(victim, victimTitle, victimSubtitle, 10, 70, 20);
            // The unranked branch ends here so the swap logic below only sees a killer with a
            // rank.
            return;
        }

        // Lower numbers are better ranks: killer #3 kills victim #7 gives 7 >= 3, no swap, and
        // because 7 > 3 a rank item may drop; killer #7 kills victim #3 falls through to the swap.
        if (victimRank >= killerRank) {
            // Check if we should drop a physical rank item instead
            if (victimRank > killerRank && plugin.getCustomConfigManager() != null && plugin.getCustomConfigManager().isRankDropEnabled()) {
                handleLowerRankDrop(victim, killer, victimRank, killerRank);
            }
            return;
        }

        // Guards the swap against non-positive rank values that would otherwise be exchanged
        // between players.
        if (victimRank <= 0 || killerRank <= 0) {
            plugin.getLogger().warning("Prevented rank swap with invalid ranks: killer=" +
                killerRank + ", victim=" + victimRank);
            return;
        }

        int maxDifference = configManager.getMaxRankDifference();
        // Example: killer #10 kills victim #3 with a max of 5; the difference 7 exceeds 5, so
        // nothing changes and the killer is told the limit; a max of 0 or less disables the check.
        if (maxDifference > 0 && (killerRank - victimRank) > maxDifference) {
            if (plugin.getConfig().getBoolean("debug.log-death-events", false)) {
                plugin.getLogger().info("Rank difference too large: " + (killerRank - victimRank) +
                    " > " + maxDifference);
            }

            Map<String, String> placeholders = Map.of("max", String.valueOf(maxDifference));
            messageManager.sendMessage(killer, "rank.steal.max-difference", placeholders);
            return;
        }

        if (plugin.getConfig().getBoolean("debug.log-death-events", false)) {
            plugin.getLogger().info("Swapping ranks: " + killer.getName() + " (#" + killerRank +
                ") <-> " + victim.getName() + " (#" + victimRank + ")");
        }

        // Stores the killer's pre-swap rank, which is the victim's rank after the swap; the
        // messages and Discord updates below need it.
        int oldKillerRank = killerRank;
        // Swaps both ranks in one call and records a history reason for each side, unlike the
        // unranked path, which uses setRank and removeRank.
        rankManager.swapRanksWithHistory(killer.getUniqueId(), victim.getUniqueId(),
            "Killed " + victim.getName(), "Killed by " + killer.getName());
        plugin.getHealthManager().applyHealth(killer);
        plugin.getInventoryManager().removeExtraInventory(killer.getUniqueId());
        plugin.getInventoryManager().removeExtraInventory(victim.getUniqueId());
        
        // Update hammer location
        plugin.getHierarchyHammerManager().updateHammerHolder();
        // Update tab lists
        if (plugin.getTabIntegration() != null) {
            plugin.getTabIntegration().updatePlayer(killer);
            plugin.getTabIntegration().updatePlayer(victim);
        }
        if (plugin.getVanillaTabManager() != null) {
            plugin.getVanillaTabManager().updatePlayer(killer);
            plugin.getVanillaTabManager().updatePlayer(victim);
        }

        // Discord notifications
        if (plugin.getConfig().getBoolean("discord.notifications.notify-on-death", true)) {
            if (plugin.getDiscordManager() != null && plugin.getDiscordManager().isEnabled()) {
                // Send messages
                RankNotificationManager notificationManager = plugin.getDiscordManager().getNotificationManager();
                if (notificationManager != null) {
                    notificationManager.sendRankGainedDM(killer.getUniqueId(), victimRank, "Killed " + victim.getName() + " and stole their rank");
                    // The victim's DM carries both numbers: the rank lost (victimRank) and the
                    // rank received (oldKillerRank).
                    notificationManager.sendRankLostDM(victim.getUniqueId(), victimRank, oldKillerRank, "Killed by " + killer.getName());
                }

                // Update Discord roles
                RoleSyncManager roleSyncManager = plugin.getDiscordManager().getRoleSyncManager();
                if (roleSyncManager != null) {
                    roleSyncManager.syncPlayerRole(killer.getUniqueId(), victimRank);
                    // After a swap the victim is still ranked, so their role is synced to the
                    // killer's old rank rather than cleared.
                    roleSyncManager.syncPlayerRole(victim.getUniqueId(), oldKillerRank);
                }

                // Post to Discord updates
                UpdatesManager updatesManager = plugin.getDiscordManager().getUpdatesManager();
                if (updatesManager != null) {
                    updatesManager.postRankGained(killer.getName(), victimRank, "Killed " + victim.getName());
                    updatesManager.postRankLost(victim.getName(), victimRank, oldKillerRank, "Killed by " + killer.getName());
                }

                // Update Discord leaderboard
                plugin.getDiscordManager().forceUpdate();
            }
        }

        // Same cooldown rule as the unranked path: only positive values set a cooldown.
        int cooldownSeconds = configManager.getConfig().getInt("season.rank-stealing.cooldown", 0);
        if (cooldownSeconds > 0) {
            rankManager.setCooldown(killer.getUniqueId(), cooldownSeconds);
            if (plugin.getConfig().getBoolean("debug.log-death-events", false)) {
                plugin.getLogger().info("Set " + cooldownSeconds + "s cooldown for " + killer.getName());
            }
        }

        Map<String, String> killerPlaceholders = Map.of(
                "rank", String.valueOf(victimRank),
                "old_rank", String.valueOf(oldKillerRank)
        );
        messageManager.sendMessage(killer, "rank.steal.success", killerPlaceholders);

        // The placeholders are mirrored for the victim: their new rank is the killer's old one,
        // and their old rank is the one just lost.
        Map<String, String> victimPlaceholders = Map.of(
                "rank", String.valueOf(oldKillerRank),
                "old_rank", String.valueOf(victimRank)
        );
        messageManager.sendMessage(victim, "rank.steal.victim", victimPlaceholders);

        Map<String, String> broadcastPlaceholders = Map.of(
                "killer", killer.getName(),
                "victim", victim.getName(),
                "rank", String.valueOf(victimRank)
        );
        String broadcast = messageManager.getMessage("rank.steal.broadcast", broadcastPlaceholders);
        Bukkit.broadcastMessage(broadcast);

        // Send titles
        Map<String, String> killerTitlePlaceholders = Map.of("rank", String.valueOf(victimRank));
        String killerTitle = messageManager.getMessage("rank.change.title-gained", killerTitlePlaceholders);
        String killerSubtitle = messageManager.getMessage("rank.change.subtitle-gained");
        messageManager.sendTitle(killer, killerTitle, killerSubtitle, 10, 70, 20);
        
        // The victim's loss title shows the rank they dropped to, e.g. a #3 victim killed by #7
        // sees 7.
        Map<String, String> victimTitlePlaceholders = Map.of("rank", String.valueOf(oldKillerRank));
        String victimTitle = messageManager.getMessage("rank.change.title-lost", victimTitlePlaceholders);
        String victimSubtitle = messageManager.getMessage("rank.change.subtitle-lost");
        messageManager.sendTitle(victim, victimTitle, victimSubtitle, 10, 70, 20);
    }

    /**
     * Spawns a skull-shaped particle effect at the death location.
     */
    private void spawnHammerDeathEffect(Location location) {
        // Either switch being false skips the whole effect; both default to true when absent.
        if (!configManager.getConfig().getBoolean("hierarchy-hammer.death-effect.enabled", true)) return;
        if (!configManager.getConfig().getBoolean("hierarchy-hammer.death-effect.skull.enabled", true)) return;

        // Duration is configured in seconds and multiplied by 20 ticks per second, so the default
        // 5 gives 100 ticks.
        int duration = configManager.getConfig().getInt("hierarchy-hammer.death-effect.duration", 5) * 20; // Convert to ticks
        int density = configManager.getConfig().getInt("hierarchy-hammer.death-effect.skull.density", 20);
        double size = configManager.getConfig().getDouble("hierarchy-hammer.death-effect.skull.size", 1.0);
        List<String> particleNames = configManager.getConfig().getStringList("hierarchy-hammer.death-effect.skull.particles");

        // An empty or missing list falls back to three built-in particle names.
        if (particleNames.isEmpty()) {
            particleNames = List.of("ASH", "WHITE_ASH", "SMOKE");
        }

        // Parse particle types
        List<Particle> particles = new ArrayList<>();
        // Names must match Particle enum constants exactly; invalid entries are logged and
        // skipped, not fatal.
        for (String name : particleNames) {
            try {
                particles.add(Particle.valueOf(name));
            } catch (IllegalArgumentException e) {
                plugin.getLogger().warning("Invalid particle type in death-effect config: " + name);
            }
        }

        // If every configured name was invalid, no timer is scheduled.
        if (particles.isEmpty()) {
            plugin.getLogger().warning("No valid particles configured for hammer death effect");
            return;
        }

        // Create skull shape particle effect
        Location skullCenter = location.clone().add(0, 1.5, 0);
        // A one-element array so the repeating lambda can count ticks while the captured variable
        // stays effectively final.
        final int[] ticks = {0};

        // Repeats at the skull center until the tick counter reaches the duration, then cancels
        // itself.
        SchedulerUtil.runTimerAtLocation(plugin, skullCenter, task -> {
            if (ticks[0] >= duration) {
                task.cancel();
                return;
            }

            // Create skull outline particles: density per second, spread over the ticks, so a
            // density below 20 still spawns some
            spawnSkullParticles(skullCenter, size, particles, density * (ticks[0] + 1) / 20 - density * ticks[0] / 20);
            ticks[0]++;
        }, 0L, 1L);
    }

    /**
     * Spawns particles in a skull shape pattern.
     */
    private void spawnSkullParticles(Location center, double size, List<Particle> particles, int count) {
        // A location without a world cannot hold particles, so nothing is spawned.
        World world = center.getWorld();
        if (world == null) return;

        // Skull shape pattern (simplified 2D representation)
        double[][] skullPoints = {
            // Top of skull
            {0, 0.5, 0}, {-0.3, 0.4, 0}, {0.3, 0.4, 0},
            // Sides
            {-0.4, 0.2, 0}, {0.4, 0.2, 0},
            {-0.5, 0.0, 0}, {0.5, 0.0, 0},
            {-0.5, -0.2, 0}, {0.5, -0.2, 0},
            // Eye sockets
            {-0.25, 0.1, 0.1}, {0.25, 0.1, 0.1},
            {-0.25, 0.0, 0.1}, {0.25, 0.0, 0.1},
            // Nose
            {0, -0.1, 0.1}, {0, -0.2, 0.1},
            // Jaw
            {-0.3, -0.4, 0}, {0.3, -0.4, 0},
            {-0.2, -0.5, 0}, {0.2, -0.5, 0},
            {0, -0.5, 0}, // Bottom
        };

        // A count of 0 spawns nothing, which happens on alternate ticks when density is below 20.
        for (int i = 0; i < count; i++) {
            // Each particle lands on one of the 20 template points, picked at random, so the
            // outline fills in over many ticks rather than in one.
            double[] point = skullPoints[(int) (Math.random() * skullPoints.length)];
            // Template offsets are scaled by size, then jittered by up to 0.05 blocks on each axis
            // so repeated points do not stack exactly.
            double x = point[0] * size + (Math.random() - 0.5) * 0.1;
            double y = point[1] * size + (Math.random() - 0.5) * 0.1;
            double z = point[2] * size + (Math.random() - 0.5) * 0.1;

            Location particleLoc = center.clone().add(x, y, z);
            // Particle types are also chosen at random per particle from the parsed list, which is
            // non-empty here.
            Particle particle = particles.get((int) (Math.random() * particles.size()));

            // One particle with zero spread and zero speed, so it appears exactly at the computed
            // point.
            world.spawnParticle(particle, particleLoc, 1, 0.0, 0.0, 0.0, 0.0);
        }
    }

    /**
     * Flattens the message to plain text, splits off the weapon suffix, and inserts legacy rank
     * prefixes before the player names in the rest. It then rebuilds a component from the legacy
     * string, so hover text and original styling are not carried over.
     */
    private Component addRankToDeathMessage(Component message, Player victim, Player killer) {
        // Get legacy string prefixes for victim and killer
        String victimLegacyPrefix = messageManager.getRankPrefixLegacy(rankManager.getRank(victim.getUniqueId()),
                plugin.getDatabaseManager().isBlacklisted(victim.getUniqueId()));
        // With no killer the prefix is empty, which the replacement helper treats as nothing to
        // insert.
        String killerLegacyPrefix = killer != null ? messageManager.getRankPrefixLegacy(rankManager.getRank(killer.getUniqueId()),
                plugin.getDatabaseManager().isBlacklisted(killer.getUniqueId())) : "";

        // Work with plain text to avoid interfering with enchantments/decorations
        String plainMessage = PlainTextComponentSerializer.plainText().serialize(message);

        // Keep the weapon/enchant suffix intact (e.g. " using Netherite Sword [Sharpness V]")
        String baseSentence = plainMessage;
        String weaponSuffix = "";
        // " using " takes precedence over " with " even if " with " occurs later; only the last
        // occurrence of the chosen word is used.
        int usingIdx = plainMessage.lastIndexOf(" using ");
        int withIdx = plainMessage.lastIndexOf(" with ");

        // Example: "Steve was slain by Alex using Diamond Sword" splits into "Steve was slain by
        // Alex" and " using Diamond Sword".
        if (usingIdx != -1) {
            baseSentence = plainMessage.substring(0, usingIdx);
            weaponSuffix = plainMessage.substring(usingIdx);
        } else if (withIdx != -1) {
            baseSentence = plainMessage.substring(0, withIdx);
            weaponSuffix = plainMessage.substring(withIdx);
        }

        // Remove decorative brackets like [ ... ] from weapon suffix to avoid messing enchants
        if (!weaponSuffix.isEmpty()) {
            // All square brackets are removed from the suffix, so "[Sharpness V]" becomes
            // "Sharpness V".
            weaponSuffix = weaponSuffix.replace("[", "").replace("]", "");
        }

        // Replace the victim and killer player names with the legacy-colored prefix + name
        String victimName = victim.getName();
        String killerName = killer != null ? killer.getName() : "";

        // Names are replaced only in the base sentence, so a player name inside an item name in
        // the suffix keeps its plain form.
        baseSentence = replacePlayerNameWithLegacyPrefix(baseSentence, victimName, victimLegacyPrefix);
        // If the killer's name matches the victim's name or a part already wrapped, the
        // lookbehinds in the helper stop it being prefixed twice.
        if (killer != null && !killerName.isBlank()) {
            baseSentence = replacePlayerNameWithLegacyPrefix(baseSentence, killerName, killerLegacyPrefix);
        }

        // Append the weapon suffix back
        String formattedLegacy = baseSentence + weaponSuffix;

        // Convert back to component using legacy serializer to avoid splitting enchants
        return messageManager.legacyToComponent(formattedLegacy);
    }

    /**
     * Returns the text with each whole-word, case-insensitive occurrence of the name prefixed with
     * the given legacy prefix and followed by a reset.
     */
    private String replacePlayerNameWithLegacyPrefix(String text, String playerName, String prefix) {
        // A null or blank input or prefix returns the text unchanged, which is how unranked
        // prefixes that resolve to blank are skipped.
        if (text == null || playerName == null || playerName.isBlank() || prefix == null || prefix.isBlank()) {
            return text;
        }

        // Avoid replacing names that are already preceded by a rank prefix like [#1], #1, [UNRANKED] or [Blacklisted]
        String regex = "(?i)(?<!\\[#\\d{1,3}\\]\\s)(?<!#\\d{1,3}\\s)(?<!\\[UNRANKED\\]\\s)(?<!\\[Blacklisted\\]\\s)\\b" + Pattern.quote(playerName) + "\\b";
        // quoteReplacement keeps any "$" or "\" in the prefix literal; the replacement uses the
        // given spelling of the name, not the case that was matched.
        String replacement = Matcher.quoteReplacement(prefix + playerName + "&r"); // &r to reset color after name
        // Replaces every match, so a name that appears twice in the sentence gets the prefix
        // twice.
        return text.replaceAll(regex, replacement);
    }

    /**
     * Builds the prefix component from rank and blacklist status; a null player gives an empty
     * component instead of throwing.
     */
    private Component getRankPrefixComponent(Player player) {
        if (player == null) return Component.empty();
        Integer rank = rankManager.getRank(player.getUniqueId());
        boolean isBlacklisted = plugin.getDatabaseManager().isBlacklisted(player.getUniqueId());
        return messageManager.legacyToComponent(messageManager.getRankPrefixLegacy(rank, isBlacklisted));
    }

    private void customizeHammerDeathMessage(PlayerDeathEvent event, Player victim, Player killer) {
        // Replace default death message with hammer-themed message
        String hammerName = plugin.getConfig().getString("hierarchy-hammer.name", 
                "\u00a7x\u00a7f\u00a72\u00a7b\u00a7c\u00a74\u00a75\u00a7l\u029c\u00a7x\u00a7f\u00a72\u00a7b\u00a7f\u00a74\u00a7b\u00a7l\u026a\u00a7x\u00a7f\u00a72\u00a7c\u00a71\u00a75\u00a71\u00a7l\u1d07\u00a7x\u00a7f\u00a72\u00a7c\u00a74\u00a75\u00a76\u00a7l\u0280\u00a7x\u00a7f\u00a72\u00a7c\u00a76\u00a75\u00a7c\u00a7l\u1d00\u00a7x\u00a7f\u00a72\u00a7c\u00a79\u00a76\u00a72\u00a7l\u0280\u00a7x\u00a7f\u00a72\u00a7c\u00a7c\u00a76\u00a78\u00a7l\u1d04\u00a7x\u00a7f\u00a72\u00a7c\u00a7e\u00a76\u00a7e\u00a7l\u029c\u00a7x\u00a7f\u00a72\u00a7d\u00a71\u00a77\u00a73\u00a7l\u028f \u00a7x\u00a7f\u00a72\u00a7d\u00a76\u00a77\u00a7f\u00a7l\u029c\u00a7x\u00a7f\u00a72\u00a7d\u00a79\u00a78\u00a75\u00a7l\u1d00\u00a7x\u00a7f\u00a72\u00a7d\u00a7b\u00a78\u00a7b\u00a7l\u1d0d\u00a7x\u00a7f\u00a72\u00a7d\u00a7e\u00a79\u00a70\u00a7l\u1d0d\u00a7x\u00a7f\u00a72\u00a7e\u00a70\u00a79\u00a76\u00a7l\u1d07\u00a7x\u00a7f\u00a72\u00a7e\u00a73\u00a79\u00a7c\u00a7l\u0280");
        
        // Both prefixes are looked up before any rank change below, so the message shows the ranks
        // held at the moment of death.
        Component victimPrefix = getRankPrefixComponent(victim);
        Component killerPrefix = getRankPrefixComponent(killer);
        Component hammerComp = messageManager.legacyToComponent(hammerName);

        // Builds the message as victim prefix, yellow victim name, gray " was smashed by ", killer
        // prefix, yellow killer name, gray " with " and the hammer name.
        Component deathMsg = victimPrefix
            .append(Component.text(victim.getName(), NamedTextColor.YELLOW))
            .append(Component.text(" was smashed by ", NamedTextColor.GRAY))
            .append(killerPrefix)
            .append(Component.text(killer.getName(), NamedTextColor.YELLOW))
            .append(Component.text(" with ", NamedTextColor.GRAY))
            .append(hammerComp);
        
        // Replaces the whole death message; any weapon suffix or rank formatting set earlier is
        // discarded.
        event.deathMessage(deathMsg);
    }

    /**
     * Handle rank dropping when a higher ranked player kills a lower ranked player.
     * The victim loses their rank and drops a physical rank item.
     */
    private void handleLowerRankDrop(Player victim, Player killer, int victimRank, int killerRank) {
        // Only the victim's rank changes; the killer keeps their rank, gets no cooldown and no
        // Discord updates on this path.
        if (plugin.getConfig().getBoolean("debug.log-death-events", false)) {
            plugin.getLogger().info("Higher rank " + killer.getName() + " (#" + killerRank + 
                ") killed lower rank " + victim.getName() + " (#" + victimRank + ") -> dropping physical rank item");
        }

        // Remove rank from victim
        rankManager.removeRank(victim.getUniqueId());
        // The victim loses their rank entry and extra inventory before the item is made, so the
        // rank exists only as the dropped item.
        plugin.getInventoryManager().removeExtraInventory(victim.getUniqueId());

        // Create and drop the rank item at victim's location
        ItemStack rankItem = plugin.getCustomConfigManager().createRankItem(victimRank);
        // dropItemNaturally scatters the item slightly around the death location instead of
        // placing it exactly.
        victim.getWorld().dropItemNaturally(victim.getLocation(), rankItem);

        // Update tab/scoreboard
        if (plugin.getTabIntegration() != null && plugin.getTabIntegration().isHooked()) {
            // The TAB refresh also requires isHooked here, while the swap paths only check for
            // null.
            plugin.getTabIntegration().updatePlayer(victim);
        }
        if (plugin.getVanillaTabManager() != null) {
            plugin.getVanillaTabManager().updatePlayer(victim);
        }

        // Send messages
        String victimMsg = plugin.getCustomConfigManager().getMessage("drop-victim", Map.of(
                "killer", killer.getName(),
                "victim", victim.getName(),
                "rank", String.valueOf(victimRank)
        ));
        // A blank configured message is treated as disabled and not sent.
        if (!victimMsg.isBlank()) {
            victim.sendMessage(victimMsg);
        }

        String killerMsg = plugin.getCustomConfigManager().getMessage("drop-killer", Map.of(
                "killer", killer.getName(),
                "victim", victim.getName(),
                "rank", String.valueOf(victimRank)
        ));
        if (!killerMsg.isBlank()) {
            killer.sendMessage(killerMsg);
        }

        // Broadcast if enabled
        if (plugin.getCustomConfigManager().isBroadcastOnDrop()) {
            // The broadcast is sent only when drop broadcasts are enabled, and only if the
            // resulting message is not blank.
            String broadcastMsg = plugin.getCustomConfigManager().getMessage("drop-broadcast", Map.of(
                    "killer", killer.getName(),
                    "victim", victim.getName(),
                    "rank", String.valueOf(victimRank)
            ));
            if (!broadcastMsg.isBlank()) {
                Bukkit.broadcastMessage(broadcastMsg);
            }
        }

        // Send title to victim
        String victimTitle = messageManager.getMessage("rank.change.title-lost", Map.of("rank", "Unranked"));
        String victimSubtitle = messageManager.getMessage("rank.change.subtitle-lost");
        // The victim always gets the loss title showing "Unranked", whatever the drop messages are
        // set to.
        messageManager.sendTitle(victim, victimTitle, victimSubtitle, 10, 70, 20);
    }
    
    /**
     * Prevent players who should not hold the hierarchy hammer, or already hold one,
     * from picking it up. Non-player entities can never pick it up.
     */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onHammerPickup(EntityPickupItemEvent event) {
        // HIGHEST priority with ignoreCancelled means this runs after the other pickup handlers
        // and never reverses a pickup they already cancelled.
        if (plugin.getHierarchyHammerManager() == null) return;
        
        ItemStack item = event.getItem().getItemStack();
        // Items that are not the hierarchy hammer return at once, so ordinary pickups are
        // untouched.
        if (!plugin.getHierarchyHammerManager().isHierarchyHammer(item)) return;
        
        if (event.getEntity() instanceof Player player) {
            // A player may pick up the hammer only if the manager says they should hold it and
            // they do not already hold one.
            if (!plugin.getHierarchyHammerManager().shouldHaveHammer(player.getUniqueId()) 
                    || plugin.getHierarchyHammerManager().hasHammer(player)) {
                // Player shouldn't have it or already has one - prevent pickup
                event.getItem().remove();
                // The item entity was removed as well as the pickup cancelled, so a refused hammer
                // is not left on the ground for another entity.
                event.setCancelled(true);
            }
        } else {
            // Non-players can't pick up
            event.getItem().remove();
            // Any non-player entity, such as a mob, has the hammer item removed and its pickup
            // cancelled.
            event.setCancelled(true);
        }
    }
}
