/*
 * Builds and recognises a custom mace weapon, and tracks each player's combat state for it in
 * concurrent maps keyed by player UUID. The first dash starts a "sentencing" phase with fall
 * protection and a dash cooldown. Later dashes in that phase spend dash charges, hits raise a
 * combo counter, and a delayed miss check can end the phase with a longer cooldown. The verdict
 * ends the attacker's phase, zeroes the event damage and, 60 ticks later, lowers the victim's
 * health directly amid particle and block-display debris effects. Expired cooldowns and protection
 * are pruned lazily when they are checked.
 */
package dev.solsavia.rankedsmpx.managers;

import dev.solsavia.rankedsmpx.RankedSMPXPlugin;
import dev.solsavia.rankedsmpx.utils.SchedulerUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import net.kyori.adventure.text.Component;

import org.bukkit.Color;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.BlockDisplay;
import org.bukkit.entity.Display;
import org.bukkit.entity.Player;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.util.Transformation;
import org.bukkit.util.Vector;
import org.jetbrains.annotations.NotNull;
import org.joml.Quaternionf;
import org.joml.Vector3f;

public class HammerManager {
    
    private final RankedSMPXPlugin plugin;
    private final ConfigManager configManager;
    private final MessageManager messageManager;
    
    /**
     * Per-player state keyed by UUID. Timestamps are epoch milliseconds, and the cooldown and
     * protection maps hold end times rather than durations. Concurrent maps are used because both
     * event-driven calls and scheduled task callbacks read and write them.
     */
    private final Map<UUID, Boolean> sentencingActive = new ConcurrentHashMap<>();
    private final Map<UUID, Long> sentencingStartTime = new ConcurrentHashMap<>();
    private final Map<UUID, Integer> dashCharges = new ConcurrentHashMap<>();
    private final Map<UUID, Long> lastHitTime = new ConcurrentHashMap<>();
    private final Map<UUID, Integer> comboHits = new ConcurrentHashMap<>();
    private final Map<UUID, Long> dashCooldowns = new ConcurrentHashMap<>();
    private final Map<UUID, Long> missCooldowns = new ConcurrentHashMap<>();
    private final Map<UUID, Long> dashProtection = new ConcurrentHashMap<>();
    /**
     * Holds at most one running trail task per player. startDashTrail replaces it and
     * resetSentencing cancels it.
     */
    private final Map<UUID, SchedulerUtil.TaskHandle> dashTasks = new ConcurrentHashMap<>();
    /**
     * Marks players whose delayed miss check has been queued but not yet run, so callers can ask
     * isMissScheduled before queuing another.
     */
    private final Set<UUID> missScheduled = Collections.newSetFromMap(new ConcurrentHashMap<>());
    
    /**
     * Public so outside code can read and write it. This class only clears it, in onPlayerLand and
     * resetSentencing.
     */
    public final Map<UUID, Boolean> hasAirDashed = new ConcurrentHashMap<>();

    public HammerManager(@NotNull RankedSMPXPlugin plugin, 
                        @NotNull ConfigManager configManager, 
                        @NotNull MessageManager messageManager) {
        this.plugin = plugin;
        this.configManager = configManager;
        this.messageManager = messageManager;
    }

    @NotNull
    public ItemStack createHammer() {
        ItemStack hammer = new ItemStack(Material.MACE);
        ItemMeta meta = hammer.getItemMeta();
        
        // Without meta no tag, name or model can be attached, so a barrier is returned and the
        // caller never gets an untagged mace.
        if (meta == null) {
            plugin.getLogger().severe("Failed to get ItemMeta for hammer! Returning barrier as fallback.");
            return new ItemStack(Material.BARRIER);
        }
        
        String name = configManager.getConfig().getString("hierarchy-hammer.name", 
            "§x§f§2§b§c§4§5§lʜ§x§f§2§b§f§4§b§lɪ§x§f§2§c§1§5§1§lᴇ§x§f§2§c§4§5§6§lʀ§x§f§2§c§6§5§c§lᴀ§x§f§2§c§9§6§2§lʀ§x§f§2§c§c§6§8§lᴄ§x§f§2§c§e§6§e§lʜ§x§f§2§d§1§7§3§lʏ §x§f§2§d§6§7§f§lʜ§x§f§2§d§9§8§5§lᴀ§x§f§2§d§b§8§b§lᴍ§x§f§2§d§e§9§0§lᴍ§x§f§2§e§0§9§6§lᴇ§x§f§2§e§3§9§c§lʀ");
        meta.displayName(messageManager.legacyToComponent(name));
        
        List<String> lore = configManager.getConfig().getStringList("hierarchy-hammer.lore");
        List<String> coloredLore = new ArrayList<>();
        for (String line : lore) {
            coloredLore.add(messageManager.colorize(line));
        }
        meta.setLore(coloredLore);
        
        // This persistent tag is the main test isHammer uses. The key string must match the one
        // built there, or created hammers stop being recognised.
        NamespacedKey key = new NamespacedKey(plugin, "judgement_hammer");
        meta.getPersistentDataContainer().set(key, PersistentDataType.BYTE, (byte) 1);
        
        // custom-model-data wins, model-id is the fallback, and 0 means none. Only positive values
        // are applied, so a config of 0 or a negative number leaves the item's default model.
        int customModelData = configManager.getConfig().getInt("hierarchy-hammer.custom-model-data", 
            configManager.getConfig().getInt("hierarchy-hammer.model-id", 0));
        if (customModelData > 0) {
            meta.setCustomModelData(customModelData);
        }
        
        String itemModel = configManager.getConfig().getString("hierarchy-hammer.item-model", "");
        // The item-model value is lowercased and parsed as a namespaced key, and fromString
        // returns null for an unparsable string. Any Throwable, including linkage errors from the
        // server API, is swallowed so that the hammer is still created without the custom model.
        if (itemModel != null && !itemModel.isBlank()) {
            try {
                NamespacedKey modelKey = NamespacedKey.fromString(itemModel.toLowerCase());
                if (modelKey != null) {
                    meta.setItemModel(modelKey);
                }
            } catch (Throwable ignored) {}
        }
        
        // The enchant level ignores the vanilla cap because of the true flag. The flags hide the
        // enchant and unbreakable lines from the tooltip.
        meta.addEnchant(Enchantment.KNOCKBACK, 2, true);
        meta.addItemFlags(ItemFlag.HIDE_ENCHANTS);
        meta.setUnbreakable(true);
        meta.addItemFlags(ItemFlag.HIDE_UNBREAKABLE);
        
        hammer.setItemMeta(meta);
        return hammer;
    }

    /**
     * Two tests in order: the persistent tag first, then an exact Component match against the
     * configured name, converted the same way as in createHammer. A mace with the right name but
     * no tag therefore still counts, while a renamed tagged mace also counts.
     */
    public boolean isHammer(@NotNull ItemStack item) {
        if (item.getType() != Material.MACE) return false;
        
        ItemMeta meta = item.getItemMeta();
        if (meta == null) return false;
        
        NamespacedKey key = new NamespacedKey(plugin, "judgement_hammer");
        if (meta.getPersistentDataContainer().has(key, PersistentDataType.BYTE)) {
            return true;
        }
        
        if (!meta.hasDisplayName()) return false;
        
        String name = configManager.getConfig().getString("hierarchy-hammer.name", 
            "§x§f§2§b§c§4§5§lʜ§x§f§2§b§f§4§b§lɪ§x§f§2§c§1§5§1§lᴇ§x§f§2§c§4§5§6§lʀ§x§f§2§c§6§5§c§lᴀ§x§f§2§c§9§6§2§lʀ§x§f§2§c§c§6§8§lᴄ§x§f§2§c§e§6§e§lʜ§x§f§2§d§1§7§3§lʏ §x§f§2§d§6§7§f§lʜ§x§f§2§d§9§8§5§lᴀ§x§f§2§d§b§8§b§lᴍ§x§f§2§d§e§9§0§lᴍ§x§f§2§e§0§9§6§lᴇ§x§f§2§e§3§9§c§lʀ");
        Component expectedName = messageManager.legacyToComponent(name);
        Component actualName = meta.displayName();
        return actualName != null && actualName.equals(expectedName);
    }

    /**
     * Gate order matters: the dash cooldown is checked first, then the miss cooldown, then whether
     * sentencing is already active. Inside an active phase a dash spends one charge and becomes a
     * mini dash without touching the cooldown. Otherwise a new phase starts and all per-phase maps
     * are reset.
     */
    public void performDash(@NotNull Player player) {
        UUID uuid = player.getUniqueId();
        long now = System.currentTimeMillis();
        
        Long cooldownEnd = dashCooldowns.get(uuid);
        if (cooldownEnd != null && now < cooldownEnd) {
            long remainingMs = cooldownEnd - now;
            // Rounded up so the bar never shows 0s while still blocked. For example, 1500 ms left
            // gives ceil(1.5) = 2s.
            int remainingSeconds = (int) Math.ceil(remainingMs / 1000.0);
            plugin.getMessageManager().sendActionBar(player, "§cDash on cooldown: §e" + remainingSeconds + "s");
            return;
        }
        
        // Returns silently here; the miss cooldown already showed its own message and item
        // cooldown when it was applied.
        if (isOnMissCooldown(player)) return;
        
        if (sentencingActive.getOrDefault(uuid, false)) {
            int charges = dashCharges.getOrDefault(uuid, 0);
            if (charges <= 0) {
                plugin.getMessageManager().sendActionBar(player, "§cNo dash charges! Land smash attacks to earn charges.");
                return;
            }
            
            dashCharges.put(uuid, charges - 1);
            performMiniDash(player);
            return;
        }
        
        sentencingActive.put(uuid, true);
        sentencingStartTime.put(uuid, now);
        lastHitTime.put(uuid, now);
        comboHits.put(uuid, 0);
        // Charges start at zero each phase and are earned only through addDashCharge. The first
        // mini dash therefore needs at least one landed hit first.
        dashCharges.put(uuid, 0);
        dashProtection.put(uuid, now + 5000); // 5s fall protection
        
        int cooldownSeconds = configManager.getConfig().getInt("hierarchy-hammer.dash-cooldown", 5);
        if (cooldownSeconds > 0) {
            // Milliseconds for the real gate and ticks (seconds × 20) for the client's item
            // cooldown overlay. The default 5 gives 5000 ms and 100 ticks.
            dashCooldowns.put(uuid, now + (cooldownSeconds * 1000L));
            player.setCooldown(Material.MACE, cooldownSeconds * 20); // Visual cooldown
        }
        
        player.getWorld().playSound(player.getLocation(), Sound.ENTITY_BREEZE_DEFLECT, 0.75f, 0.7f);
        
        // The look direction is scaled by 2.2 and then its Y is overwritten with a fixed 0.75. The
        // launch height is the same whether the player looks up or down, and only the horizontal
        // push follows the view.
        player.setVelocity(player.getEyeLocation().getDirection().multiply(2.2).setY(0.75));
        
        startDashTrail(player);
    }
    
    /**
     * Refreshes lastHitTime so a pending miss check treats the dash as recent activity. It also
     * renews the 5 s fall protection and draws a circle at the feet before restarting the trail.
     */
    public void performMiniDash(@NotNull Player player) {
        UUID uuid = player.getUniqueId();
        lastHitTime.put(uuid, System.currentTimeMillis());
        dashProtection.put(uuid, System.currentTimeMillis() + 5000);
        
        Location loc = player.getLocation();
        player.getWorld().playSound(loc, Sound.ENTITY_BREEZE_DEFLECT, 0.75f, 0.7f);
        
        player.setVelocity(player.getEyeLocation().getDirection().multiply(2.2).setY(0.75));
        
        spawnRotatingCircle(loc.clone().add(0, 0.1, 0), 0);
        startDashTrail(player);
    }
    
    /**
     * Cancels any earlier trail first, so a mini dash restarts the effect instead of stacking a
     * second timer. One-element arrays act as mutable counters captured by the per-tick lambda.
     */
    public void startDashTrail(@NotNull Player player) {
        UUID uuid = player.getUniqueId();
        
        SchedulerUtil.TaskHandle old = dashTasks.remove(uuid);
        if (old != null) old.cancel();
        
        double[] angle = {0};
        int[] ticks = {0};
        int[] circleCount = {0};
        Location[] lastCircleLoc = {null};
        
        SchedulerUtil.TaskHandle task = SchedulerUtil.runTimerForEntity(plugin, player, t -> {
            // The ticks > 5 guard keeps the task alive during the first ticks after launch, when
            // the player may still be on the ground.
            if (player.isOnGround() && ticks[0] > 5) {
                t.cancel();
                dashTasks.remove(uuid);
                return;
            }
            
            Location currentLoc = player.getLocation();
            World world = player.getWorld();
            
            if (world == null || !player.isOnline()) {
                t.cancel();
                dashTasks.remove(uuid);
                return;
            }
            
            world.spawnParticle(Particle.DUST, currentLoc.clone().add(0, 1, 0), 3, 0.2, 0.2, 0.2,
                    new Particle.DustOptions(Color.fromRGB(242, 188, 69), 1.2f));
            
            // Adds a new circle on ticks 0, 3, 6 and 9 only, capped at four. From then on only the
            // last recorded one is redrawn.
            if (ticks[0] % 3 == 0 && circleCount[0] < 4) {
                lastCircleLoc[0] = currentLoc.clone();
                circleCount[0]++;
                spawnRotatingCircle(lastCircleLoc[0], angle[0]);
            }
            
            // Keeps redrawing the newest circle with the current angle while the player is within
            // 3 blocks of it, which makes it appear to spin. Once the player flies farther away it
            // fades out.
            if (lastCircleLoc[0] != null) {
                double dist = lastCircleLoc[0].distance(currentLoc);
                if (dist < 3.0) {
                    spawnRotatingCircle(lastCircleLoc[0], angle[0]);
                }
            }
            
            // Each tick advances π/16, half the π/8 spacing of the circle's points, so the ring
            // shifts by half a gap per tick.
            angle[0] += Math.PI / 16;
            ticks[0]++;
            
        }, 0, 1);
        
        dashTasks.put(uuid, task);
    }
    
    /**
     * Draws 16 dust points on a ring of radius 0.8, 0.1 above the centre, spaced π/8 (22.5°) apart
     * and starting at the given angle.
     */
    public void spawnRotatingCircle(@NotNull Location center, double angle) {
        World world = center.getWorld();
        if (world == null) return;
        
        for (int i = 0; i < 16; i++) {
            double offsetAngle = angle + (i * Math.PI / 8);
            Location pLoc = center.clone().add(
                Math.cos(offsetAngle) * 0.8,
                0.1,
                Math.sin(offsetAngle) * 0.8
            );
            world.spawnParticle(Particle.DUST, pLoc, 1, 0, 0, 0, 0,
                    new Particle.DustOptions(Color.fromRGB(242, 188, 69), 1.0f));
        }
    }
    
    /**
     * Checks 10 ticks later. No miss is applied if sentencing has ended, the player is still
     * airborne, a hit landed in the last 1000 ms, or the hits went past the combo length.
     */
    public void scheduleMissCheck(@NotNull Player player) {
        UUID uuid = player.getUniqueId();
        // Added before scheduling and removed first thing in the callback. That way the flag is
        // cleared even when one of the early returns below skips the miss.
        missScheduled.add(uuid);
        
        SchedulerUtil.runForEntityLater(plugin, player, () -> {
            missScheduled.remove(uuid);
            
            if (!isSentencingActive(uuid)) return;
            if (!player.isOnGround()) return;
            if (System.currentTimeMillis() - getLastHitTime(uuid) < 1000) return;
            if (getComboHits(uuid) > getComboRequired()) return;
            
            applyMissCooldown(player);
        }, 10L);
    }
    
    public void applyMissCooldown(@NotNull Player player) {
        UUID uuid = player.getUniqueId();
        
        // The same end time goes into both maps, so a miss blocks dashing through either check.
        // The default 10 gives 10000 ms and an item cooldown of 200 ticks.
        int missCooldownSec = configManager.getConfig().getInt("hierarchy-hammer.miss-cooldown", 10);
        dashCooldowns.put(uuid, System.currentTimeMillis() + (missCooldownSec * 1000L));
        missCooldowns.put(uuid, System.currentTimeMillis() + (missCooldownSec * 1000L));
        
        // Ending the phase also cancels the trail and drops charges and combo. Cooldowns and fall
        // protection are kept.
        resetSentencing(uuid);
        
        World world = player.getWorld();
        if (world != null) {
            world.playSound(player.getLocation(), Sound.BLOCK_ANVIL_LAND, 0.5f, 1.1f);
        }
        
        plugin.getMessageManager().sendActionBar(player, "§6You missed, now on cooldown for §e" + missCooldownSec + "s");
        player.setCooldown(Material.MACE, missCooldownSec * 20);
    }
    
    public void executeVerdict(@NotNull Player attacker, @NotNull Player victim, 
                              @NotNull EntityDamageByEntityEvent event) {
        // The vanilla hit deals nothing; the real damage is applied directly to health after the
        // 60-tick delay below.
        event.setDamage(0);
        
        Location victimLoc = victim.getLocation().clone();
        World world = victimLoc.getWorld();
        if (world == null) return;
        
        double baseDamage = configManager.getConfig().getDouble("hierarchy-hammer.verdict-damage", 40.0);
        PotionEffect resistance = victim.getPotionEffect(PotionEffectType.RESISTANCE);
        if (resistance != null) {
            // Each resistance level removes 20%. Amplifier 1 (level 2) gives 40 × (1 − 0.4) = 24.
            // Amplifier 4 or more reaches or exceeds 100%, and max clamps the result to 0.
            double resistanceReduction = 0.2 * (resistance.getAmplifier() + 1);
            baseDamage = Math.max(0, baseDamage * (1 - resistanceReduction));
        }
        
        // Copied to a final local so the delayed lambda can capture it. The damage is fixed at hit
        // time, not recomputed when it lands.
        double finalDamage = baseDamage;
        
        // Sixty ticks of levitation match the 60-tick delay below, so the victim rises for the
        // whole wait and is then frozen in place.
        victim.addPotionEffect(new PotionEffect(PotionEffectType.LEVITATION, 60, 0, false, false));
        
        world.playSound(victimLoc, Sound.BLOCK_ANVIL_LAND, 1.0f, 0.6f);
        world.playSound(victimLoc, Sound.ITEM_TRIDENT_THUNDER, 0.8f, 1.2f);
        
        SchedulerUtil.runForEntityLater(plugin, victim, () -> {
            if (!victim.isOnline()) return;
            
            victim.removePotionEffect(PotionEffectType.LEVITATION);
            // Gravity off and zero velocity hold the victim in the air while the effects play.
            // Gravity is turned back on at the end of this callback.
            victim.setGravity(false);
            victim.setVelocity(new Vector(0, 0, 0));
            
            Location raisedLoc = victim.getLocation();
            World raisedWorld = raisedLoc.getWorld();
            if (raisedWorld == null) return;
            
            spawnVerdictTerrainDebris(raisedLoc);
            
            raisedWorld.spawnParticle(Particle.EXPLOSION_EMITTER, raisedLoc, 2, 0, 0, 0, 0);
            raisedWorld.spawnParticle(Particle.GUST_EMITTER_LARGE, raisedLoc, 2, 0, 0, 0, 0);
            raisedWorld.playSound(raisedLoc, Sound.BLOCK_ANVIL_LAND, 1.0f, 1.0f);
            raisedWorld.playSound(raisedLoc, Sound.ENTITY_ENDER_DRAGON_AMBIENT, 0.4f, 1.0f);
            
            // A Fibonacci sphere spreads 48 directions evenly. With count 0, spawnParticle treats
            // dx, dy, dz as a direction and 0.8 as its speed, so sparks burst outward.
            for (int j = 0; j < 48; j++) {
                double phi = Math.acos(1 - 2.0 * (j + 0.5) / 48);
                double theta = Math.PI * (1 + Math.sqrt(5)) * j;
                double dx = Math.sin(phi) * Math.cos(theta);
                double dy = Math.cos(phi);
                double dz = Math.sin(phi) * Math.sin(theta);
                raisedWorld.spawnParticle(Particle.ELECTRIC_SPARK,
                    raisedLoc.getX(), raisedLoc.getY() + 0.5, raisedLoc.getZ(),
                    0, dx, dy, dz, 0.8);
            }
            
            // A twisting cone of 10 rings by 8 points. Height runs 0 to 1.8, radius 0.5 + 0.8h
            // widens from 0.5 to 1.94, and each ring is rotated 0.5 rad from the one below.
            for (int level = 0; level < 10; level++) {
                double h = (level / 10.0) * 2.0;
                double r = 0.5 + h * 0.8;
                for (int p = 0; p < 8; p++) {
                    double ang = (level * 0.5) + (p * Math.PI * 2 / 8);
                    raisedWorld.spawnParticle(Particle.DUST,
                        raisedLoc.clone().add(Math.cos(ang) * r, h, Math.sin(ang) * r),
                        1, 0, 0, 0, 0,
                        new Particle.DustOptions(Color.fromRGB(242, 188, 69), 1.5f));
                }
            }
            
            victim.setNoDamageTicks(0);
            // Health is set directly rather than through a damage call, and clamped so it never
            // goes below 0.
            victim.setHealth(Math.max(0, victim.getHealth() - finalDamage));
            
            for (int i = 0; i < 36; i++) {
                double circleAngle = (2 * Math.PI * i / 36);
                raisedWorld.spawnParticle(Particle.TRIAL_SPAWNER_DETECTION,
                    raisedLoc.getX() + (2.5 * Math.cos(circleAngle)),
                    raisedLoc.getY(),
                    raisedLoc.getZ() + (2.5 * Math.sin(circleAngle)),
                    1, 0, 0, 0, 0);
            }
            
            if (victim.isOnline()) {
                victim.setGravity(true);
            }
            
        }, 60L);
        
        UUID uuid = attacker.getUniqueId();
        // The attacker's phase ends at once, not after the 60-tick animation, and the verdict
        // cooldown replaces any dash cooldown. The default 30 gives 30000 ms and 600 ticks.
        resetSentencing(uuid);
        
        int verdictCooldownSec = configManager.getConfig().getInt("hierarchy-hammer.verdict-cooldown", 30);
        dashCooldowns.put(uuid, System.currentTimeMillis() + (verdictCooldownSec * 1000L));
        attacker.setCooldown(Material.MACE, verdictCooldownSec * 20);
    }
    
    public void spawnVerdictTerrainDebris(@NotNull Location impactLoc) {
        World world = impactLoc.getWorld();
        if (world == null) return;
        
        List<Material> blockTypes = new ArrayList<>();
        // Starts one block below the impact point.
        Location groundLoc = impactLoc.clone();
        groundLoc.setY(impactLoc.getY() - 1);
        // After the levitation the impact hangs in the air (about 3 blocks up), so the layer
        // sampled is the first solid one below it, up to 8 blocks down.
        for (int down = 0; down < 8 && !groundLoc.getBlock().getType().isSolid(); down++) {
            groundLoc.subtract(0, 1, 0);
        }
        
        // Samples the 5×5 layer at the found ground level. Duplicates are kept, so common
        // materials are picked more often as debris.
        for (int x = -2; x <= 2; x++) {
            for (int z = -2; z <= 2; z++) {
                Block block = groundLoc.clone().add(x, 0, z).getBlock();
                if (block.getType() != Material.AIR && block.getType().isSolid()) {
                    blockTypes.add(block.getType());
                }
            }
        }
        
        // Used when none of the 25 sampled blocks is solid, for example over a void or liquid.
        if (blockTypes.isEmpty()) {
            blockTypes.add(Material.STONE);
            blockTypes.add(Material.COBBLESTONE);
            blockTypes.add(Material.DIRT);
        }
        
        world.playSound(impactLoc, Sound.ENTITY_GENERIC_EXPLODE, 2.0f, 0.8f);
        world.playSound(impactLoc, Sound.ENTITY_WITHER_BREAK_BLOCK, 1.5f, 0.5f);
        
        int totalBlocks = 24;
        // 24 pieces at 15° steps around the impact. Each gets its own velocity vector, which its
        // timer mutates in place.
        for (int i = 0; i < totalBlocks; i++) {
            double angle = (2 * Math.PI * i / totalBlocks);
            Material blockType = blockTypes.get((int)(Math.random() * blockTypes.size()));
            Location spawnLoc = impactLoc.clone().add(0, 0.2, 0);
            
            // A unit horizontal direction plus an upward part of 1.1 to 1.5 is normalized and then
            // scaled to 0.65–0.95 blocks per tick. Every piece flies outward and steeply upward.
            Vector direction = new Vector(
                Math.cos(angle),
                1.1 + Math.random() * 0.4,
                Math.sin(angle)
            );
            direction.normalize().multiply(0.65 + Math.random() * 0.3);
            
            BlockDisplay blockDisplay = world.spawn(spawnLoc, BlockDisplay.class, display -> {
                display.setBlock(blockType.createBlockData());
                display.setBrightness(new Display.Brightness(15, 15));
                // A one-tick teleport duration interpolates between the per-tick teleports so the
                // flight looks smooth.
                display.setTeleportDuration(1);
            });
            
            int blockIndex = i;
            // Integer division staggers the break sounds: pieces 0–3 play at once, and piece 23
            // plays 5 ticks later.
            SchedulerUtil.runLater(plugin, () -> {
                if (blockDisplay.isValid()) {
                    world.playSound(blockDisplay.getLocation(), Sound.BLOCK_STONE_BREAK, 0.8f, 0.7f + (float)(Math.random() * 0.4));
                }
            }, blockIndex / 4);
            
            // Animate the debris flight, spin and shrink tick by tick
            int maxTicks = 55;
            AtomicInteger tickCounter = new AtomicInteger(0);
            
            SchedulerUtil.runTimerForEntity(plugin, blockDisplay, t -> {
                // Each piece lives at most 55 ticks and removes itself when its time runs out. The
                // timer also stops if the display has already gone.
                if (!blockDisplay.isValid() || tickCounter.get() >= maxTicks) {
                    if (blockDisplay.isValid()) {
                        blockDisplay.remove();
                    }
                    t.cancel();
                    return;
                }
                
                int currentTick = tickCounter.getAndIncrement();
                double progress = currentTick / (double) maxTicks;
                
                // Constant downward acceleration of 0.045 blocks per tick squared gives each piece
                // a parabolic arc.
                direction.setY(direction.getY() - 0.045);
                
                Location newLoc = blockDisplay.getLocation().add(direction);
                blockDisplay.teleport(newLoc);
                
                // The rotation is rebuilt from the tick count on each tick rather than
                // accumulated, so the spin rate stays fixed.
                Quaternionf rotation = new Quaternionf();
                rotation.rotateXYZ(
                    (float)(currentTick * 0.25),
                    (float)(currentTick * 0.20),
                    (float)(currentTick * 0.15)
                );
                
                float scale = 1.0f;
                // Full size until 55% of the lifetime, then shrinks quadratically. At tick 54,
                // progress ≈ 0.982, fade ≈ 0.96 and scale ≈ 1 − 0.92 = 0.08.
                if (progress <= 0.55) {
                    scale = 1.0f;
                } else {
                    float fadeProgress = (float)((progress - 0.55) / 0.45);
                    scale = Math.max(0.0f, 1.0f - (fadeProgress * fadeProgress));
                }
                
                Vector3f scaleVec = new Vector3f(scale, scale, scale);
                blockDisplay.setTransformation(new Transformation(
                    new Vector3f(0, 0, 0), rotation, scaleVec, new Quaternionf()));
                
                if (currentTick % 3 == 0) {
                    blockDisplay.getWorld().spawnParticle(Particle.BLOCK,
                        blockDisplay.getLocation(), 2, 0.1, 0.1, 0.1, 0.02, blockType.createBlockData());
                }
            }, 0, 1);
        }
    }

    /**
     * Clears everything tied to one sentencing phase and cancels the trail task. The dash and miss
     * cooldowns and fall protection stay in place and expire on their own.
     */
    public void resetSentencing(@NotNull UUID uuid) {
        sentencingActive.remove(uuid);
        sentencingStartTime.remove(uuid);
        dashCharges.remove(uuid);
        lastHitTime.remove(uuid);
        comboHits.remove(uuid);
        missScheduled.remove(uuid);
        hasAirDashed.remove(uuid);
        
        SchedulerUtil.TaskHandle task = dashTasks.remove(uuid);
        if (task != null) task.cancel();
    }
    
    public boolean isSentencingActive(@NotNull UUID uuid) {
        return sentencingActive.getOrDefault(uuid, false);
    }
    
    public long getSentencingStartTime(@NotNull UUID uuid) {
        return sentencingStartTime.getOrDefault(uuid, 0L);
    }
    
    public long getLastHitTime(@NotNull UUID uuid) {
        return lastHitTime.getOrDefault(uuid, 0L);
    }
    
    public void setLastHitTime(@NotNull UUID uuid, long time) {
        lastHitTime.put(uuid, time);
    }
    
    public int getDashCharges(@NotNull UUID uuid) {
        return dashCharges.getOrDefault(uuid, 0);
    }
    
    /**
     * merge stores 1 when the player has no entry yet, otherwise adds one.
     */
    public void addDashCharge(@NotNull UUID uuid) {
        dashCharges.merge(uuid, 1, Integer::sum);
    }
    
    public boolean isMissScheduled(@NotNull UUID uuid) {
        return missScheduled.contains(uuid);
    }
    
    public void onPlayerLand(@NotNull Player player) {
        hasAirDashed.remove(player.getUniqueId());
    }
    
    public void registerHit(@NotNull Player player) {
        UUID uuid = player.getUniqueId();
        long now = System.currentTimeMillis();
        
        // Counts up from the current value with no upper cap, so hits past the required number
        // keep counting.
        int hits = comboHits.getOrDefault(uuid, 0) + 1;
        comboHits.put(uuid, hits);
        lastHitTime.put(uuid, now);
        
        plugin.getMessageManager().sendActionBar(player, "§6" + hits + " §7/ §e" + getComboRequired());
    }
    
    public void registerMiss(@NotNull Player player) {
        applyMissCooldown(player);
    }
    
    /**
     * Lazy expiry: an entry is removed the first time it is read after its end time, so the map
     * never needs a cleanup task.
     */
    public boolean isOnMissCooldown(@NotNull Player player) {
        Long cooldownUntil = missCooldowns.get(player.getUniqueId());
        if (cooldownUntil == null) return false;
        
        if (System.currentTimeMillis() >= cooldownUntil) {
            missCooldowns.remove(player.getUniqueId());
            return false;
        }
        
        return true;
    }
    
    public boolean isOnDashCooldown(@NotNull Player player) {
        Long cooldownUntil = dashCooldowns.get(player.getUniqueId());
        if (cooldownUntil == null) return false;
        
        if (System.currentTimeMillis() >= cooldownUntil) {
            dashCooldowns.remove(player.getUniqueId());
            return false;
        }
        
        return true;
    }
    
    @Deprecated
    public boolean isOnCooldown(@NotNull Player player) {
        // True if either the miss or the dash end time is still ahead. Both checks run their own
        // expiry cleanup.
        return isOnMissCooldown(player) || isOnDashCooldown(player);
    }
    
    public boolean hasFallProtection(@NotNull UUID uuid) {
        Long protectionUntil = dashProtection.get(uuid);
        if (protectionUntil == null) return false;
        
        if (System.currentTimeMillis() >= protectionUntil) {
            dashProtection.remove(uuid);
            return false;
        }
        
        return true;
    }
    
    public int getComboHits(@NotNull UUID uuid) {
        return comboHits.getOrDefault(uuid, 0);
    }
    
    public void setComboHits(@NotNull UUID uuid, int hits) {
        comboHits.put(uuid, hits);
    }
    
    /**
     * Unlike resetSentencing, this keeps the phase, charges and cooldowns active. It only zeroes
     * the combo and drops lastHitTime, which then reads as 0.
     */
    public void resetCombo(@NotNull UUID uuid) {
        comboHits.put(uuid, 0);
        lastHitTime.remove(uuid);
    }

    /**
     * With the default of 3, a third hit makes the combo ready.
     */
    public boolean isComboReady(@NotNull UUID uuid) {
        return comboHits.getOrDefault(uuid, 0) >= getComboRequired();
    }

    /** Hits that make the combo ready (hierarchy-hammer.combo-required, 3 when absent). */
    public int getComboRequired() {
        return configManager.getConfig().getInt("hierarchy-hammer.combo-required", 3);
    }

    public double getComboDamageMultiplier() {
        return configManager.getConfig().getDouble("hierarchy-hammer.combo-damage-multiplier", 2.0);
    }
}
