package dev.solsavia.rankedsmpx.discord;

import dev.solsavia.rankedsmpx.RankedSMPXPlugin;
import dev.solsavia.rankedsmpx.utils.SchedulerUtil;

import java.awt.Color;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.dv8tion.jda.api.JDA;
import net.dv8tion.jda.api.entities.Guild;
import net.dv8tion.jda.api.entities.Member;
import net.dv8tion.jda.api.entities.Role;

import org.bukkit.configuration.ConfigurationSection;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Keeps Discord roles in one guild in step with player ranks. There is one role per rank from 1 to
 * totalRanks, plus an optional Unranked role. The role IDs are cached here and persisted to
 * discord.yml.
 */
public class RoleSyncManager {
    
    private final RankedSMPXPlugin plugin;
    private final DiscordManager discordManager;
    private final JDA jda;
    private final Guild guild;
    
    /**
     * Maps rank number to role ID. It is concurrent because async tasks and JDA callbacks read and
     * write it. The loaders only ever put non-empty IDs here.
     */
    private final Map<Integer, String> rankRoleIds = new ConcurrentHashMap<>();
    private String unrankedRoleId;
    private String modRoleId; // Role given to moderators
    /**
     * Holds the Discord IDs of members with an update in flight. A second request for the same
     * member is dropped while the first is pending; the first checks the rank again at its end.
     */
    private final Set<String> pendingUpdates = ConcurrentHashMap.newKeySet();
    /**
     * Volatile so that the flag set by shutdown() is seen by scheduler threads and JDA callback
     * threads.
     */
    private volatile boolean isShuttingDown = false;
    
    public RoleSyncManager(@NotNull RankedSMPXPlugin plugin, @NotNull DiscordManager discordManager, 
                           @NotNull JDA jda, @NotNull Guild guild) {
        this.plugin = plugin;
        this.discordManager = discordManager;
        this.jda = jda;
        this.guild = guild;
    }
    
    /**
     * Initialize role sync system
     */
    public void initialize() {
        if (!plugin.getDiscordConfig().getBoolean("role-sync.enabled", false)) {
            plugin.getLogger().info("Discord role sync is disabled in config");
            return;
        }
        
        plugin.getLogger().info("Initializing Discord role sync...");
        
        // Load role IDs from config
        loadRoleIdsFromConfig();
        
        // Create roles if needed (async to avoid blocking)
        SchedulerUtil.runAsync(plugin, () -> {
            try {
                // createOrFindRoles blocks on complete() calls, so it runs off the main thread.
                // syncAllRanks follows it so that member updates find the role IDs already cached.
                // If role setup throws, no bulk sync happens.
                createOrFindRoles();
                plugin.getLogger().info("Discord role sync initialized successfully!");
                
                // Sync existing players
                syncAllRanks();
                
            } catch (Exception e) {
                plugin.getLogger().warning("Failed to initialize role sync: " + e.getMessage());
                e.printStackTrace();
            }
        });
    }
    
    /**
     * Create or find all rank roles in Discord
     */
    private void createOrFindRoles() {
        // Auto-create defaults to true when the key is absent, while role sync itself defaults to
        // off.
        boolean autoCreate = plugin.getDiscordConfig().getBoolean("role-sync.auto-create-roles", true);
        int totalRanks = plugin.getConfigManager().getTotalRanks();
        
        // Create or find the Unranked role
        createOrFindUnrankedRole(autoCreate);
        
        // Create rank roles dynamically based on totalRanks
        for (int rank = 1; rank <= totalRanks; rank++) {
            // Each rank is handled in order and blocks until done. A failure for one rank is
            // logged inside and does not stop the later ranks. A totalRanks of zero or less
            // creates no rank roles.
            createOrFindRankRole(rank, autoCreate);
        }
        
        // Save role IDs to config
        saveRoleIdsToConfig();
    }
    
    /**
     * Create or find Unranked role
     */
    private void createOrFindUnrankedRole(boolean autoCreate) {
        String roleName = plugin.getDiscordConfig().getString("role-sync.unranked-role", "Unranked");
        
        // A cached ID is preferred. If that role no longer exists in the guild, the ID is dropped
        // and the lookup falls back to the name.
        if (unrankedRoleId != null && !unrankedRoleId.isEmpty()) {
            Role role = guild.getRoleById(unrankedRoleId);
            if (role != null) {
                plugin.getLogger().info("Found existing Unranked role: " + role.getName());
                return;
            }
            // Role ID invalid, reset it
            unrankedRoleId = null;
        }
        
        // Try to find by name
        List<Role> existingRoles = guild.getRolesByName(roleName, true);
        // Name matching ignores case. When several roles share the name, the first one returned is
        // used.
        if (!existingRoles.isEmpty()) {
            Role role = existingRoles.get(0);
            unrankedRoleId = role.getId();
            plugin.getLogger().info("Found existing Unranked role: " + role.getName());
            return;
        }
        
        // The ID stays null here, so players with no rank receive no role.
        if (!autoCreate) {
            plugin.getLogger().warning("Unranked role not found and auto-create is disabled. " +
                    "Please create role manually: " + roleName);
            return;
        }
        
        try {
            plugin.getLogger().info("Creating Unranked role: " + roleName);
            
            // Get color from config
            String colorHex = plugin.getDiscordConfig().getString("role-sync.colors.unranked", "#696969");
            Color color = parseColor(colorHex);
            
            // complete() waits for Discord's answer on this thread. The new role's ID is then
            // found again by name rather than taken from the result.
            guild.createRole()
                    .setName(roleName)
                    .setColor(color)
                    .setMentionable(false)
                    .setHoisted(false)
                    .complete();
            
            // Get the created role
            List<Role> roles = guild.getRolesByName(roleName, true);
            if (!roles.isEmpty()) {
                unrankedRoleId = roles.get(0).getId();
                plugin.getLogger().info("✓ Created Unranked role");
            }
        } catch (Exception e) {
            plugin.getLogger().warning("Failed to create Unranked role: " + e.getMessage());
            e.printStackTrace();
        }
    }
    
    /**
     * Create or find the role for a rank
     */
    private void createOrFindRankRole(int rank, boolean autoCreate) {
        // Rank roles are identified by this exact text, e.g. "Rank #3". Renaming a role in Discord
        // means a new one is found or created.
        String roleName = "Rank #" + rank;
        
        // Try to get existing role ID from config
        if (rankRoleIds.containsKey(rank)) {
            String roleId = rankRoleIds.get(rank);
            if (roleId != null && !roleId.isEmpty()) {
                // A stale ID is removed so that the name lookup below can replace it.
                Role role = guild.getRoleById(roleId);
                if (role != null) {
                    plugin.getLogger().info("Found existing role: " + role.getName());
                    return;
                }
                // Role ID invalid, remove from cache
                rankRoleIds.remove(rank);
            }
        }
        
        // Try to find by name
        List<Role> existingRoles = guild.getRolesByName(roleName, true);
        if (!existingRoles.isEmpty()) {
            Role role = existingRoles.get(0);
            rankRoleIds.put(rank, role.getId());
            plugin.getLogger().info("Found existing role: " + role.getName());
            return;
        }
        
        if (!autoCreate) {
            plugin.getLogger().warning("Rank role not found and auto-create is disabled. " +
                    "Please create role manually: " + roleName);
            return;
        }
        
        // Create new role
        try {
            plugin.getLogger().info("Creating rank role: " + roleName);
            
            Color roleColor = getRankColorFromConfig(rank);
            
            guild.createRole()
                    .setName(roleName)
                    .setColor(roleColor)
                    .setMentionable(false)
                    .setHoisted(false) // Don't show in separate section
                    .complete();
            
            // Get the created role
            List<Role> roles = guild.getRolesByName(roleName, true);
            if (!roles.isEmpty()) {
                rankRoleIds.put(rank, roles.get(0).getId());
                plugin.getLogger().info("✓ Created rank role: " + roleName);
            }
            
        } catch (Exception e) {
            plugin.getLogger().warning("Failed to create role " + roleName + ": " + e.getMessage());
            e.printStackTrace();
        }
    }
    
    /**
     * Sync a player's rank to Discord role
     */
    public void syncPlayerRole(@NotNull UUID uuid, @Nullable Integer rank) {
        // Does nothing when sync is off, during shutdown, or when the player has no linked Discord
        // account.
        if (!plugin.getDiscordConfig().getBoolean("role-sync.enabled", false)) {
            return;
        }
        
        // Don't queue updates if shutting down
        if (isShuttingDown) {
            return;
        }
        
        // Check if player has linked Discord
        String discordId = plugin.getDiscordManager().getLinkManager().getDiscordId(uuid);
        if (discordId == null) {
            return; // Player not linked
        }
        
        // Prevent duplicate updates
        String updateKey = discordId;
        // Set.add returns false when the key is already present. This keeps one update per member
        // in flight, so two never work from the same stale view of the member's roles.
        if (!pendingUpdates.add(updateKey)) {
            return; // Already queued
        }
        
        // Run async to avoid blocking
        SchedulerUtil.runAsync(plugin, () -> {
            // Check shutdown state again inside async
            if (isShuttingDown) {
                // The key is released on every early exit. Otherwise later updates for the same
                // member would be dropped for good.
                pendingUpdates.remove(updateKey);
                return;
            }
            
            try {
                // Get member from Discord
                guild.retrieveMemberById(discordId).queue(
                    member -> {
                        // Shutdown is checked again because member retrieval completes later on a
                        // JDA thread.
                        if (isShuttingDown) {
                            pendingUpdates.remove(updateKey);
                            return;
                        }
                        
                        // On success the key is released 20 ticks (one second at 20 ticks per
                        // second) after the role change is queued. A request for the same member
                        // arriving in that window is dropped, so the rank is checked again then.
                        // Creating a missing role blocks, which JDA refuses on its callback
                        // threads, so the update runs on an async task.
                        SchedulerUtil.runAsync(plugin, () -> {
                            try {
                                // updateMemberRoles only queues the role change. A failure of the
                                // queued request is handled in its own callback, not in the catch
                                // below.
                                updateMemberRoles(member, rank);
                            } catch (Exception e) {
                                plugin.getLogger().warning("Error updating roles for " + member.getEffectiveName() + ": " + e.getMessage());
                            } finally {
                                // Remove from pending after update completes - wait 1 second to
                                // ensure completion - then sync again if the rank changed meanwhile
                                SchedulerUtil.runLater(plugin, () -> {
                                    pendingUpdates.remove(updateKey);
                                    Integer current = plugin.getRankManager().getRank(uuid);
                                    if (!Objects.equals(current, rank)) {
                                        syncPlayerRole(uuid, current);
                                    }
                                }, 20L);
                            }
                        });
                    },
                    error -> {
                        // Errors are classified by text in the message. One containing "10007" is
                        // logged at info level, and interrupt errors are not logged at all.
                        if (String.valueOf(error.getMessage()).contains("10007")) {
                            // Unknown Member - player not in server
                            plugin.getLogger().info("Player " + discordId + " is not in the Discord server");
                        } else if (!String.valueOf(error.getMessage()).contains("interrupt")) {
                            // Only log if not an interrupt exception
                            plugin.getLogger().warning("Failed to retrieve Discord member " + discordId + ": " + error.getMessage());
                        }
                        pendingUpdates.remove(updateKey);
                    }
                );
            } catch (Exception e) {
                // Interrupts are expected while shutting down and are kept out of the log.
                if (!String.valueOf(e.getMessage()).contains("interrupt")) {
                    plugin.getLogger().warning("Failed to sync role for " + discordId + ": " + e.getMessage());
                }
                pendingUpdates.remove(updateKey);
            }
        });
    }
    
    /**
     * Update member's roles based on rank
     */
    private void updateMemberRoles(@NotNull Member member, @Nullable Integer rank) {
        // Don't update if shutting down
        if (isShuttingDown) {
            return;
        }
        
        // All rank roles and the Unranked role the member holds are removed, except the target
        // role, and at most one target role is added. Both changes go in a single request.
        List<Role> rolesToAdd = new ArrayList<>();
        List<Role> rolesToRemove = new ArrayList<>();
        
        // Remove all rank roles
        for (String roleId : rankRoleIds.values()) {
            if (roleId != null && !roleId.isEmpty()) {
                Role role = guild.getRoleById(roleId);
                if (role != null && member.getRoles().contains(role)) {
                    rolesToRemove.add(role);
                }
            }
        }
        
        // Remove Unranked role if present (check for null/empty)
        if (unrankedRoleId != null && !unrankedRoleId.isEmpty()) {
            Role unrankedRole = guild.getRoleById(unrankedRoleId);
            if (unrankedRole != null && member.getRoles().contains(unrankedRole)) {
                rolesToRemove.add(unrankedRole);
            }
        }
        
        // Add appropriate role
        if (rank == null) {
            // Unranked - only add if valid ID exists
            if (unrankedRoleId != null && !unrankedRoleId.isEmpty()) {
                Role unrankedRole = guild.getRoleById(unrankedRoleId);
                if (unrankedRole != null) {
                    rolesToAdd.add(unrankedRole);
                } else {
                    plugin.getLogger().warning("Unranked role not found! ID: " + unrankedRoleId);
                }
            }
            // If no Unranked role configured, player has no rank roles (which is fine)
        } else {
            // Ranked - try to get or create the rank role
            String roleId = rankRoleIds.get(rank);
            // When the rank role cannot be resolved, createOrFindRankRole blocks to find or create
            // the role and caches the ID, and that role is added in this same change. If it still
            // cannot be had, this call removes the old roles but adds none.
            if (roleId != null && !roleId.isEmpty()) {
                Role rankRole = guild.getRoleById(roleId);
                if (rankRole != null) {
                    rolesToAdd.add(rankRole);
                } else {
                    plugin.getLogger().warning("Rank role not found! Rank: " + rank + ", ID: " + roleId);
                    // Try to create it
                    boolean autoCreate = plugin.getDiscordConfig().getBoolean("role-sync.auto-create-roles", true);
                    createOrFindRankRole(rank, autoCreate);
                    Optional.ofNullable(rankRoleIds.get(rank)).map(guild::getRoleById).ifPresent(rolesToAdd::add);
                }
            } else {
                plugin.getLogger().warning("Rank role ID missing for rank: " + rank + " - creating role");
                // Try to create it
                boolean autoCreate = plugin.getDiscordConfig().getBoolean("role-sync.auto-create-roles", true);
                createOrFindRankRole(rank, autoCreate);
                Optional.ofNullable(rankRoleIds.get(rank)).map(guild::getRoleById).ifPresent(rolesToAdd::add);
            }
        }
        // A role the member keeps is not removed: JDA removes a role named in both lists.
        rolesToRemove.removeAll(rolesToAdd);
        
        // Apply changes
        try {
            // No request is sent when nothing changes, e.g. an unranked player with no Unranked
            // role and no rank roles held.
            if (!rolesToRemove.isEmpty() || !rolesToAdd.isEmpty()) {
                guild.modifyMemberRoles(member, rolesToAdd, rolesToRemove).queue(
                    success -> {
                        // Only the first added role is named in the log.
                        String roleInfo = !rolesToAdd.isEmpty() ? rolesToAdd.get(0).getName() : "removed rank roles";
                        plugin.getLogger().info("✓ Updated " + member.getEffectiveName() + " to " + roleInfo);
                    },
                    error -> {
                        String errorMsg = String.valueOf(error.getMessage());
                        // The numeric codes are matched as text anywhere in the error message.
                        if (errorMsg.contains("50013")) {
                            plugin.getLogger().severe("✗ Missing Permissions! Bot needs 'Manage Roles' permission and must be above rank roles in the role hierarchy!");
                        } else if (errorMsg.contains("50001")) {
                            plugin.getLogger().warning("✗ Bot lacks access to modify roles for " + member.getEffectiveName());
                        } else if (errorMsg.contains("10011")) {
                            // This runs the whole find-or-create pass and saves the IDs again, on
                            // an async task since its blocking calls are refused on JDA's callback
                            // threads. The failed member update is not retried here.
                            plugin.getLogger().warning("✗ Role not found - may have been deleted. Recreating roles...");
                            // Force recreation of roles
                            SchedulerUtil.runAsync(plugin, this::createOrFindRoles);
                        } else if (!errorMsg.contains("interrupt")) {
                            plugin.getLogger().warning("✗ Failed to update roles for " + member.getEffectiveName() + ": " + errorMsg);
                        }
                    }
                );
            }
        } catch (Exception e) {
            if (!String.valueOf(e.getMessage()).contains("interrupt")) {
                plugin.getLogger().severe("Exception while modifying roles: " + e.getMessage());
            }
        }
    }
    
    /**
     * Sync all players' ranks to Discord
     */
    public void syncAllRanks() {
        if (!plugin.getDiscordConfig().getBoolean("role-sync.enabled", false)) {
            return;
        }
        
        plugin.getLogger().info("Syncing all player ranks to Discord roles...");
        
        Map<UUID, Integer> allRanks = plugin.getRankManager().getAllRanks();
        // The delay grows by 10 ticks per player: 0, 10, 20 and so on. With 50 players the last
        // sync runs at 490 ticks, and the logged ETA is 500 / 20 = 25 seconds, rounded down by
        // integer division.
        long delayTicks = 0;
        
        for (Map.Entry<UUID, Integer> entry : allRanks.entrySet()) {
            UUID uuid = entry.getKey();
            Integer rank = entry.getValue();
            
            // Stagger updates to avoid rate limiting (10 ticks = 0.5 seconds per player)
            SchedulerUtil.runLater(plugin, () -> syncPlayerRole(uuid, rank), delayTicks);
            delayTicks += 10;
        }
        
        plugin.getLogger().info("Queued " + allRanks.size() + " player ranks for sync (ETA: " + (delayTicks / 20) + " seconds)");
    }
    
    /**
     * Load role IDs from config
     */
    private void loadRoleIdsFromConfig() {
        // Load Unranked role ID
        String unrankedId = plugin.getDiscordConfig().getString("role-sync.unranked-role-id", "");
        // An empty value leaves the field as it was instead of clearing it.
        if (unrankedId != null && !unrankedId.isEmpty()) {
            unrankedRoleId = unrankedId;
        }
        
        // Load Mod role ID
        String modId = plugin.getDiscordConfig().getString("role-sync.mod-role-id", "");
        if (modId != null && !modId.isEmpty()) {
            modRoleId = modId;
        }
        
        // Load rank role IDs
        ConfigurationSection roleIdsSection = plugin.getDiscordConfig().getConfigurationSection("role-sync.rank-role-ids");
        if (roleIdsSection != null) {
            // Only direct children are read. Key "3" maps to rank 3, and non-numeric keys are
            // logged and skipped.
            for (String key : roleIdsSection.getKeys(false)) {
                try {
                    int rank = Integer.parseInt(key);
                    String roleId = roleIdsSection.getString(key);
                    if (roleId != null && !roleId.isEmpty()) {
                        rankRoleIds.put(rank, roleId);
                    }
                } catch (NumberFormatException e) {
                    plugin.getLogger().warning("Invalid rank in config: " + key);
                }
            }
        }
    }
    
    /**
     * Save role IDs to config
     */
    private void saveRoleIdsToConfig() {
        // Save Unranked role ID
        if (unrankedRoleId != null) {
            // A null ID leaves the existing entry untouched. Ranks dropped from the map likewise
            // keep their old keys in the file, since only present entries are written.
            plugin.getDiscordConfig().set("role-sync.unranked-role-id", unrankedRoleId);
        }
        
        // Save rank role IDs
        for (Map.Entry<Integer, String> entry : rankRoleIds.entrySet()) {
            plugin.getDiscordConfig().set("role-sync.rank-role-ids." + entry.getKey(), entry.getValue());
        }
        
        plugin.saveDiscordConfig();
        plugin.getLogger().info("Saved role IDs to discord.yml");
    }
    
    /**
     * Get role color from config
     */
    private Color getRankColorFromConfig(int rank) {
        String colorHex;
        
        // Colour bands are rank 1, ranks 2–3, ranks 4–10, and everything else. "Everything else"
        // includes 0 and negative ranks.
        if (rank == 1) {
            colorHex = plugin.getDiscordConfig().getString("role-sync.colors.rank-1", "#FFD700");
        } else if (rank >= 2 && rank <= 3) {
            colorHex = plugin.getDiscordConfig().getString("role-sync.colors.rank-2-3", "#C0C0C0");
        } else if (rank >= 4 && rank <= 10) {
            colorHex = plugin.getDiscordConfig().getString("role-sync.colors.rank-4-10", "#CD7F32");
        } else {
            colorHex = plugin.getDiscordConfig().getString("role-sync.colors.rank-11-plus", "#808080");
        }
        
        return parseColor(colorHex);
    }
    
    /**
     * Parse color from hex string
     */
    private Color parseColor(String hex) {
        try {
            // Works with or without a leading "#", e.g. "#FFD700" gives 0xFFD700. Null input,
            // non-hex text, or values beyond int range are caught and give gray (128, 128, 128).
            if (hex.startsWith("#")) {
                hex = hex.substring(1);
            }
            int rgb = Integer.parseInt(hex, 16);
            return new Color(rgb);
        } catch (Exception e) {
            plugin.getLogger().warning("Invalid color hex: " + hex + ", using default gray");
            return new Color(128, 128, 128);
        }
    }
    
    /**
     * Get Discord role color based on rank
     */
    private Color getRankColor(int rank) {
        if (rank == 1) return new Color(255, 215, 0);      // Gold
        if (rank == 2) return new Color(192, 192, 192);    // Silver
        if (rank == 3) return new Color(205, 127, 50);     // Bronze
        if (rank <= 10) return new Color(0, 255, 255);     // Cyan
        return new Color(100, 149, 237);                   // Blue
    }
    
    /**
     * Shutdown role sync manager
     */
    public void shutdown() {
        // Only new work is stopped. Requests already queued with JDA still run, and their
        // callbacks check this flag. Delayed key removals after the clear have no effect.
        isShuttingDown = true;
        pendingUpdates.clear();
        plugin.getLogger().info("Role sync shutdown - cancelled pending operations");
    }
    
    /**
     * Give mod role to a player
     */
    public void giveModRole(@NotNull UUID uuid) {
        // The mod role is only used by configured ID; it is never looked up by name or created.
        // Unlike rank sync, repeated calls are not collapsed.
        if (!plugin.getDiscordConfig().getBoolean("role-sync.enabled", false)) {
            return;
        }
        
        // Check if mod role ID is configured
        if (modRoleId == null || modRoleId.isEmpty()) {
            plugin.getLogger().warning("Mod role ID not configured in discord.yml");
            return;
        }
        
        // Check if player has linked Discord
        String discordId = plugin.getDiscordManager().getLinkManager().getDiscordId(uuid);
        if (discordId == null) {
            return;
        }
        
        // Run async
        SchedulerUtil.runAsync(plugin, () -> {
            try {
                Role modRole = guild.getRoleById(modRoleId);
                if (modRole == null) {
                    plugin.getLogger().warning("Mod role not found: " + modRoleId);
                    return;
                }
                
                guild.retrieveMemberById(discordId).queue(
                    member -> {
                        // No request is sent when the member already has the role.
                        if (!member.getRoles().contains(modRole)) {
                            guild.addRoleToMember(member, modRole).queue(
                                success -> plugin.getLogger().info("✓ Gave mod role to " + member.getEffectiveName()),
                                error -> plugin.getLogger().warning("Failed to give mod role: " + error.getMessage())
                            );
                        }
                    },
                    error -> {
                        plugin.getLogger().warning("Failed to retrieve member for mod role: " + error.getMessage());
                    }
                );
            } catch (Exception e) {
                plugin.getLogger().warning("Failed to give mod role: " + e.getMessage());
            }
        });
    }
    
    /**
     * Remove mod role from a player
     */
    public void removeModRole(@NotNull UUID uuid) {
        if (!plugin.getDiscordConfig().getBoolean("role-sync.enabled", false)) {
            return;
        }
        
        // Check if mod role ID is configured
        if (modRoleId == null || modRoleId.isEmpty()) {
            plugin.getLogger().warning("Mod role ID not configured in discord.yml");
            return;
        }
        
        // Check if player has linked Discord
        String discordId = plugin.getDiscordManager().getLinkManager().getDiscordId(uuid);
        if (discordId == null) {
            return;
        }
        
        // Run async
        SchedulerUtil.runAsync(plugin, () -> {
            try {
                Role modRole = guild.getRoleById(modRoleId);
                if (modRole == null) {
                    plugin.getLogger().warning("Mod role not found: " + modRoleId);
                    return;
                }
                
                guild.retrieveMemberById(discordId).queue(
                    member -> {
                        // No request is sent when the member does not have the role.
                        if (member.getRoles().contains(modRole)) {
                            guild.removeRoleFromMember(member, modRole).queue(
                                success -> plugin.getLogger().info("✓ Removed mod role from " + member.getEffectiveName()),
                                error -> plugin.getLogger().warning("Failed to remove mod role: " + error.getMessage())
                            );
                        }
                    },
                    error -> {
                        plugin.getLogger().warning("Failed to retrieve member for mod role removal: " + error.getMessage());
                    }
                );
            } catch (Exception e) {
                plugin.getLogger().warning("Failed to remove mod role: " + e.getMessage());
            }
        });
    }
    
    /**
     * Get rank number from Discord role ID
     */
    @Nullable
    public Integer getRankFromRoleId(@NotNull String roleId) {
        // This is a linear scan over the cached rank roles. It returns null when the ID belongs to
        // no rank, including the Unranked role.
        for (Map.Entry<Integer, String> entry : rankRoleIds.entrySet()) {
            if (entry.getValue().equals(roleId)) {
                return entry.getKey();
            }
        }
        return null;
    }
}
