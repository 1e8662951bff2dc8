// Stand-in for the Paper API: a boss bar shown to some players. What a player sees is printed
// ("[Alice] bossbar: <title> (<percent>%)") when the bar is shown to them and when its title changes,
// and "[Alice] bossbar: gone: <title>" when it is taken from them.
package org.bukkit.boss;

import java.util.ArrayList;
import java.util.List;
import org.bukkit.craftbukkit.Text;
import org.bukkit.craftbukkit.entity.CraftPlayer;
import org.bukkit.entity.Player;

public class BossBar {
    private final List<Player> players = new ArrayList<>();
    private String title;
    private BarColor color;
    private BarStyle style;
    private double progress = 1.0;
    private boolean visible = true;

    public BossBar(String title, BarColor color, BarStyle style) {
        this.title = title;
        this.color = color;
        this.style = style;
    }

    private void show(Player player) {
        if (visible && player instanceof CraftPlayer cp) cp.see("bossbar", Text.plain(title) + " (" + Math.round(progress * 100) + "%)");
    }

    public String getTitle() { return title; }

    public void setTitle(String title) {
        boolean changed = !java.util.Objects.equals(this.title, title);
        this.title = title;
        if (changed) for (Player p : getPlayers()) show(p);
    }

    public BarColor getColor() { return color; }
    public void setColor(BarColor color) { this.color = color; }
    public BarStyle getStyle() { return style; }
    public void setStyle(BarStyle style) { this.style = style; }
    public double getProgress() { return progress; }

    public void setProgress(double progress) {
        if (progress < 0.0 || progress > 1.0) throw new IllegalArgumentException("Progress must be between 0.0 and 1.0 (" + progress + ")");
        this.progress = progress;
    }

    public synchronized void addPlayer(Player player) {
        if (!players.contains(player)) {
            players.add(player);
            show(player);
        }
    }

    public synchronized void removePlayer(Player player) {
        if (players.remove(player) && visible && player instanceof CraftPlayer cp) cp.see("bossbar", "gone: " + Text.plain(title));
    }
    public synchronized void removeAll() { players.clear(); }
    /** Stand-in only (the server calls it at quit): the player's connection is gone, so nothing is shown to them. */
    public synchronized void disconnect(Player player) { players.remove(player); }
    public synchronized List<Player> getPlayers() { return new ArrayList<>(players); }
    public boolean isVisible() { return visible; }
    public void setVisible(boolean visible) { this.visible = visible; }
}
