/*
 * Exposes each player's standing to LuckPerms as two contexts, rankedsmp:rank and
 * rankedsmp:ranked, so permissions can depend on rank. initialize must run first: it checks config
 * and that LuckPerms is enabled, optionally registers the calculator, and sets hooked.
 * signalUpdate, signalUpdateAll and shutdown do nothing until hooked is true. signalUpdate asks
 * LuckPerms to recompute a player's contexts after a rank change.
 */
package dev.solsavia.rankedsmpx.managers;

import dev.solsavia.rankedsmpx.RankedSMPXPlugin;

import net.luckperms.api.LuckPerms;
import net.luckperms.api.LuckPermsProvider;
import net.luckperms.api.context.ContextCalculator;
import net.luckperms.api.context.ContextConsumer;
import net.luckperms.api.context.ContextSet;
import net.luckperms.api.context.ImmutableContextSet;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;

public class LuckPermsHook {
    private final RankedSMPXPlugin plugin;
    private final RankManager rankManager;
    /**
     * Stays null when luckperms.register-contexts is false, which is why shutdown checks it before
     * unregistering.
     */
    private ContextCalculator<Player> contextCalculator;
    private boolean hooked = false;

    public LuckPermsHook(@NotNull RankedSMPXPlugin plugin, @NotNull RankManager rankManager) {
        this.plugin = plugin;
        this.rankManager = rankManager;
    }

    public void initialize() {
        // luckperms.enabled defaults to false, so the hook stays off unless it is configured.
        if (!this.plugin.getConfig().getBoolean("luckperms.enabled", false)) {
            return;
        }
        if (!Bukkit.getPluginManager().isPluginEnabled("LuckPerms")) {
            return;
        }

        try {
            LuckPerms luckPerms = LuckPermsProvider.get();
            if (luckPerms == null) {
                return;
            }

            if (this.plugin.getConfig().getBoolean("luckperms.register-contexts", true)) {
                this.contextCalculator = new RankedSMPContextCalculator();
                luckPerms.getContextManager().registerCalculator(this.contextCalculator);
            }

            // hooked becomes true even when context registration is turned off, so update signals
            // are still sent.
            this.hooked = true;
            this.plugin.getLogger().info("Successfully hooked into LuckPerms! Registered RankedSMP contexts.");
        } catch (Throwable t) {
            this.plugin.getLogger().warning("Failed to hook into LuckPerms: " + t.getMessage());
        }
    }

    public void signalUpdate(@NotNull Player player) {
        if (!this.hooked || !this.plugin.getConfig().getBoolean("luckperms.sync-on-rank-change", true)) {
            return;
        }
        try {
            LuckPermsProvider.get().getContextManager().signalContextUpdate(player);
        } catch (Throwable ignored) {
        }
    }

    public void signalUpdateAll() {
        if (!this.hooked || !this.plugin.getConfig().getBoolean("luckperms.sync-on-rank-change", true)) {
            return;
        }
        try {
            for (Player player : Bukkit.getOnlinePlayers()) {
                // Each call re-checks hooked and the sync flag, and errors for one player are
                // swallowed inside signalUpdate.
                this.signalUpdate(player);
            }
        } catch (Throwable ignored) {
        }
    }

    public void shutdown() {
        if (!this.hooked) {
            return;
        }
        try {
            if (this.contextCalculator != null) {
                LuckPermsProvider.get()
                        .getContextManager()
                        .unregisterCalculator(this.contextCalculator);
            }
        } catch (Throwable ignored) {
        }
        // Cleared even when unregistering failed, so later signals stop either way.
        this.hooked = false;
    }

    public boolean isHooked() {
        return this.hooked;
    }

    private class RankedSMPContextCalculator implements ContextCalculator<Player> {
        @Override
        public void calculate(@NotNull Player target, @NotNull ContextConsumer consumer) {
            // Every branch emits exactly one value for each of the two keys. A blacklisted player
            // is reported as "blacklisted" whatever their rank, and a null, zero or negative rank
            // reports "unranked".
            if (!plugin.isPluginEnabled()) {
                return;
            }

            boolean isBlacklisted = plugin.getDatabaseManager().isBlacklisted(target.getUniqueId());
            if (isBlacklisted) {
                consumer.accept("rankedsmp:rank", "blacklisted");
                consumer.accept("rankedsmp:ranked", "false");
                return;
            }

            Integer rank = rankManager.getRank(target.getUniqueId());
            if (rank != null && rank > 0) {
                consumer.accept("rankedsmp:rank", String.valueOf(rank)); // e.g. 1, 2, 3
                consumer.accept("rankedsmp:ranked", "true");
            } else {
                consumer.accept("rankedsmp:rank", "unranked");
                consumer.accept("rankedsmp:ranked", "false");
            }
        }

        @Override
        @NotNull
        public ContextSet estimatePotentialContexts() {
            // Lists the values calculate can produce so LuckPerms can offer them; only ranks 1 to
            // 20 are listed, while calculate emits any positive rank.
            ImmutableContextSet.Builder builder = ImmutableContextSet.builder();
            builder.add("rankedsmp:ranked", "true");
            builder.add("rankedsmp:ranked", "false");
            builder.add("rankedsmp:rank", "unranked");
            builder.add("rankedsmp:rank", "blacklisted");
            for (int i = 1; i <= 20; i++) {
                builder.add("rankedsmp:rank", String.valueOf(i));
            }
            return builder.build();
        }
    }
}
