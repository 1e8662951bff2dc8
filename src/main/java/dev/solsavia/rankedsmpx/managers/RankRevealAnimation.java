package dev.solsavia.rankedsmpx.managers;

import dev.solsavia.rankedsmpx.RankedSMPXPlugin;
import dev.solsavia.rankedsmpx.utils.SchedulerUtil;

import java.util.concurrent.ThreadLocalRandom;

import org.bukkit.Sound;
import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;

/**
 * The season-start reveal: for about 100 ticks random rank numbers roll past in the title, slowing
 * down with a tick sound each, then the player's own rank lands with a fanfare.
 */
public class RankRevealAnimation {

    // The first run is on the next tick, so the rank lands 99 ticks after the call: just before
    // GameManager updates the tab lists and broadcasts, 100 ticks after it starts the reveal.
    private static final int DURATION_TICKS = 98;

    private final RankedSMPXPlugin plugin;

    public RankRevealAnimation(@NotNull RankedSMPXPlugin plugin) {
        this.plugin = plugin;
    }

    public void startAnimation(@NotNull Player player, int rank) {
        MessageManager messages = plugin.getMessageManager();
        int totalRanks = Math.max(1, plugin.getConfigManager().getTotalRanks());
        int[] tick = {0};
        int[] nextRoll = {0};

        SchedulerUtil.runTimerForEntity(plugin, player, task -> {
            if (!player.isOnline()) {
                task.cancel();
                return;
            }
            if (tick[0] >= DURATION_TICKS) {
                messages.sendTitle(player, messages.applySmallCaps("&6&lRANK #" + rank),
                        messages.applySmallCaps("&7Your rank has been revealed!"), 0, 60, 20);
                player.playSound(player.getLocation(), Sound.UI_TOAST_CHALLENGE_COMPLETE, 1.0f, 1.0f);
                task.cancel();
                return;
            }
            // Rolls every 2 ticks at first and every 5 near the end, with a rising pitch.
            if (tick[0] == nextRoll[0]) {
                int shown = ThreadLocalRandom.current().nextInt(1, totalRanks + 1);
                messages.sendTitle(player, messages.colorize("&e#" + shown),
                        messages.applySmallCaps("&7Revealing your rank..."), 0, 10, 0);
                player.playSound(player.getLocation(), Sound.BLOCK_NOTE_BLOCK_HAT, 1.0f,
                        0.5f + tick[0] / (float) DURATION_TICKS);
                nextRoll[0] += 2 + tick[0] / 25;
            }
            tick[0]++;
        }, 0L, 1L);
    }
}
