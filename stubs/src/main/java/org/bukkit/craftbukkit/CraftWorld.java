// Stand-in server: a world. Blocks are stone below y=63, grass at 63 and air above unless set; entities are
// the items, displays and lightning spawned in it (players are kept by the server). What players would
// hear and what lands in the world is printed.
package org.bukkit.craftbukkit;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;
import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.craftbukkit.entity.CraftBlockDisplay;
import org.bukkit.craftbukkit.entity.CraftEntity;
import org.bukkit.craftbukkit.entity.CraftItem;
import org.bukkit.craftbukkit.entity.CraftLightningStrike;
import org.bukkit.craftbukkit.entity.CraftPlayer;
import org.bukkit.entity.BlockDisplay;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Item;
import org.bukkit.entity.LightningStrike;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

public final class CraftWorld implements World {
    private final String name;
    private final UUID uid;
    private final Environment environment;
    private final Map<Long, Material> blocks = new ConcurrentHashMap<>();
    private final List<CraftEntity> entities = new CopyOnWriteArrayList<>();
    private Location spawn;

    public CraftWorld(String name, Environment environment) {
        this.name = name;
        this.uid = UUID.nameUUIDFromBytes(("World:" + name).getBytes());
        this.environment = environment;
        this.spawn = new Location(this, 0.5, 64, 0.5);
    }

    private static long key(int x, int y, int z) {
        return ((long) (x & 0x3FFFFFF) << 38) | ((long) (z & 0x3FFFFFF) << 12) | (y & 0xFFF);
    }

    public Material getType(int x, int y, int z) {
        Material set = blocks.get(key(x, y, z));
        if (set != null) return set;
        // Unset blocks follow a fixed layout (stone below 63, grass block at 63, air above),
        // unlike a real world, whose terrain is generated or loaded.
        return y < 63 ? Material.STONE : y == 63 ? Material.GRASS_BLOCK : Material.AIR;
    }

    public void setType(int x, int y, int z, Material type) { blocks.put(key(x, y, z), type); }

    public void addEntity(CraftEntity entity) { entities.add(entity); }

    private net.minecraft.server.level.ServerLevel handle;

    /** The server's own level object, with its game rules and waypoint manager (made on first use). */
    public synchronized net.minecraft.server.level.ServerLevel getHandle() {
        if (handle == null) handle = new net.minecraft.server.level.ServerLevel(this);
        return handle;
    }
    public void removeEntity(CraftEntity entity) { entities.remove(entity); }

    @Override public String getName() { return name; }
    @Override public UUID getUID() { return uid; }
    @Override public Environment getEnvironment() { return environment; }
    @Override public Location getSpawnLocation() { return spawn.clone(); }

    @Override public boolean setSpawnLocation(Location location) {
        spawn = location.clone();
        spawn.setWorld(this);
        return true;
    }

    @Override public Block getBlockAt(int x, int y, int z) { return new CraftBlock(this, x, y, z); }
    @Override public Block getBlockAt(Location l) { return getBlockAt(l.getBlockX(), l.getBlockY(), l.getBlockZ()); }

    @Override public List<Player> getPlayers() {
        List<Player> result = new ArrayList<>();
        for (Player p : Bukkit.getOnlinePlayers()) if (p.getWorld() == this) result.add(p);
        return result;
    }

    @Override public List<Entity> getEntities() {
        List<Entity> result = new ArrayList<>(getPlayers());
        result.addAll(entities);
        return result;
    }

    @Override public Collection<Entity> getNearbyEntities(Location l, double x, double y, double z) {
        List<Entity> result = new ArrayList<>();
        for (Entity e : getEntities()) {
            Location o = e.getLocation();
            if (Math.abs(o.getX() - l.getX()) <= x && Math.abs(o.getY() - l.getY()) <= y && Math.abs(o.getZ() - l.getZ()) <= z) result.add(e);
        }
        return result;
    }

    private static String at(Location l) { return l.getBlockX() + "," + l.getBlockY() + "," + l.getBlockZ(); }

    @Override public Item dropItem(Location location, ItemStack item) {
        CraftItem drop = new CraftItem(location(location), item.clone());
        addEntity(drop);
        ((CraftServer) Bukkit.getServer()).print("[" + name + "] item: " + item.getType() + " x" + item.getAmount() + " at " + at(location));
        return drop;
    }

    /**
     * No random offset is applied here, unlike Bukkit, which scatters a naturally dropped item
     * slightly around the location.
     */
    @Override public Item dropItemNaturally(Location location, ItemStack item) { return dropItem(location, item); }

    private Location location(Location l) {
        Location copy = l.clone();
        copy.setWorld(this);
        return copy;
    }

    @Override public LightningStrike strikeLightning(Location location) { return lightning(location, false); }
    @Override public LightningStrike strikeLightningEffect(Location location) { return lightning(location, true); }

    private LightningStrike lightning(Location location, boolean effect) {
        ((CraftServer) Bukkit.getServer()).print("[" + name + "] lightning at " + at(location));
        // The strike here is only printed. It is not added to the world's entities and neither
        // damages nor ignites anything, unlike Paper, where a non-effect strike does both.
        return new CraftLightningStrike(location(location), effect);
    }

    @Override public <T extends Entity> T spawn(Location location, Class<T> clazz, Consumer<? super T> function) {
        CraftEntity entity;
        if (clazz == BlockDisplay.class) entity = new CraftBlockDisplay(location(location));
        else throw new IllegalArgumentException("Cannot spawn an entity for " + clazz.getName());
        T typed = clazz.cast(entity);
        if (function != null) function.accept(typed);
        addEntity(entity);
        return typed;
    }

    @Override public void playSound(Location location, Sound sound, float volume, float pitch) {
        for (Player p : getPlayers()) {
            if (p instanceof CraftPlayer cp && p.getLocation().distanceSquared(location) <= 256.0 * Math.max(1.0f, volume) * Math.max(1.0f, volume)) {
                cp.see("sound", sound.name());
            }
        }
    }

    /** Particles are counted by type, not printed (they come by the hundred a second). */
    private final Map<Particle, Integer> particles = new ConcurrentHashMap<>();

    private void particle(Particle particle, int count) { particles.merge(particle, Math.max(1, count), Integer::sum); }

    /** How many particles of the type were spawned in this world so far. */
    public int particlesSpawned(Particle particle) { return particles.getOrDefault(particle, 0); }

    @Override public void spawnParticle(Particle particle, Location location, int count) { particle(particle, count); }
    @Override public void spawnParticle(Particle particle, Location location, int count, double ox, double oy, double oz) { particle(particle, count); }
    @Override public void spawnParticle(Particle particle, Location location, int count, double ox, double oy, double oz, double extra) { particle(particle, count); }
    @Override public <T> void spawnParticle(Particle particle, Location location, int count, double ox, double oy, double oz, T data) { particle(particle, count); }
    @Override public <T> void spawnParticle(Particle particle, Location location, int count, double ox, double oy, double oz, double extra, T data) { particle(particle, count); }
    @Override public void spawnParticle(Particle particle, double x, double y, double z, int count, double ox, double oy, double oz, double extra) { particle(particle, count); }

    @Override public String toString() { return "CraftWorld{name=" + name + "}"; }
}
