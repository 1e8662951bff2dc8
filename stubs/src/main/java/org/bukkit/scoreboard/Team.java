// Stand-in for the Paper API: a scoreboard team with prefix, suffix, colour and entries (player names).
package org.bukkit.scoreboard;

import java.util.LinkedHashSet;
import java.util.Set;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

public class Team {
    private final Scoreboard scoreboard;
    private final String name;
    private final Set<String> entries = new LinkedHashSet<>();
    private Component prefix = Component.empty();
    private Component suffix = Component.empty();
    private NamedTextColor color;
    private boolean registered = true;

    Team(Scoreboard scoreboard, String name) {
        this.scoreboard = scoreboard;
        this.name = name;
    }

    private void check() {
        if (!registered) throw new IllegalStateException("Unregistered scoreboard component");
    }

    public String getName() { return name; }
    public Scoreboard getScoreboard() { return registered ? scoreboard : null; }
    public String getPrefix() { check(); return LegacyComponentSerializer.legacySection().serialize(prefix); }
    public void setPrefix(String prefix) { check(); this.prefix = LegacyComponentSerializer.legacySection().deserialize(prefix == null ? "" : prefix); }
    public String getSuffix() { check(); return LegacyComponentSerializer.legacySection().serialize(suffix); }
    public void setSuffix(String suffix) { check(); this.suffix = LegacyComponentSerializer.legacySection().deserialize(suffix == null ? "" : suffix); }
    public Component prefix() { check(); return prefix; }
    public void prefix(Component prefix) { check(); this.prefix = prefix == null ? Component.empty() : prefix; }
    public Component suffix() { check(); return suffix; }
    public void suffix(Component suffix) { check(); this.suffix = suffix == null ? Component.empty() : suffix; }
    public NamedTextColor color() { check(); return color; }
    public void color(NamedTextColor color) { check(); this.color = color; }
    public boolean hasColor() { return color != null; }

    public synchronized void addEntry(String entry) {
        check();
        scoreboard.leaveOthers(this, entry);
        entries.add(entry);
    }

    /**
     * Unlike the other members, removeEntry and hasEntry skip check(); in Bukkit both throw
     * IllegalStateException on an unregistered team.
     */
    public synchronized boolean removeEntry(String entry) { return entries.remove(entry); }
    public synchronized boolean hasEntry(String entry) { return entries.contains(entry); }
    public synchronized Set<String> getEntries() { check(); return new LinkedHashSet<>(entries); }
    public synchronized int getSize() { check(); return entries.size(); }

    public void unregister() {
        check();
        scoreboard.unregister(this);
        registered = false;
    }
}
