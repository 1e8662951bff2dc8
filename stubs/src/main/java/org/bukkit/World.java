// Stand-in for the Paper API: a world with blocks, entities, sounds and particles.
package org.bukkit;

import java.util.Collection;
import java.util.List;
import java.util.UUID;
import java.util.function.Consumer;
import org.bukkit.block.Block;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Item;
import org.bukkit.entity.LightningStrike;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

public interface World {
    String getName();
    UUID getUID();
    Environment getEnvironment();
    Location getSpawnLocation();
    boolean setSpawnLocation(Location location);
    Block getBlockAt(int x, int y, int z);
    Block getBlockAt(Location location);
    List<Player> getPlayers();
    List<Entity> getEntities();
    Collection<Entity> getNearbyEntities(Location location, double x, double y, double z);
    Item dropItem(Location location, ItemStack item);
    Item dropItemNaturally(Location location, ItemStack item);
    LightningStrike strikeLightning(Location location);
    LightningStrike strikeLightningEffect(Location location);
    <T extends Entity> T spawn(Location location, Class<T> clazz, Consumer<? super T> function);
    void playSound(Location location, Sound sound, float volume, float pitch);
    void spawnParticle(Particle particle, Location location, int count);
    void spawnParticle(Particle particle, Location location, int count, double offsetX, double offsetY, double offsetZ);
    void spawnParticle(Particle particle, Location location, int count, double offsetX, double offsetY, double offsetZ, double extra);
    <T> void spawnParticle(Particle particle, Location location, int count, double offsetX, double offsetY, double offsetZ, T data);
    <T> void spawnParticle(Particle particle, Location location, int count, double offsetX, double offsetY, double offsetZ, double extra, T data);
    void spawnParticle(Particle particle, double x, double y, double z, int count, double offsetX, double offsetY, double offsetZ, double extra);

    enum Environment { NORMAL, NETHER, THE_END, CUSTOM }
}
