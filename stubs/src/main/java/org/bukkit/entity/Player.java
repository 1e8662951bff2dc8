// Stand-in for the Paper API: an online player.
package org.bukkit.entity;

import net.kyori.adventure.text.Component;
import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.Sound;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.scoreboard.Scoreboard;

public interface Player extends HumanEntity, OfflinePlayer {
    @Override String getName();

    boolean performCommand(String command);

    boolean isSneaking();

    void playSound(Location location, Sound sound, float volume, float pitch);

    void updateInventory();

    boolean canSee(Player player);

    Component displayName();

    void displayName(Component name);

    Component playerListName();

    void playerListName(Component name);

    int getLevel();

    void setLevel(int level);

    float getExp();

    void setExp(float exp);

    int getTotalExperience();

    void giveExp(int amount);

    int getFoodLevel();

    void setFoodLevel(int level);

    Scoreboard getScoreboard();

    void setScoreboard(Scoreboard scoreboard);

    void kick(Component message);

    void sendTitle(String title, String subtitle, int fadeIn, int stay, int fadeOut);

    PersistentDataContainer getPersistentDataContainer();
}
