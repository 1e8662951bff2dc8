// Stand-in server: an online player. What the player sees is printed as "[Name] kind: text" lines
// (chat, title, actionbar, bossbar, sound, opens, dialog, ...).
package org.bukkit.craftbukkit.entity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import net.kyori.adventure.bossbar.BossBar;
import net.kyori.adventure.dialog.DialogLike;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.title.Title;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.craftbukkit.CraftServer;
import org.bukkit.craftbukkit.Text;
import org.bukkit.craftbukkit.dialog.CraftDialogHost;
import org.bukkit.craftbukkit.inventory.CraftInventory;
import org.bukkit.craftbukkit.inventory.CraftInventoryCrafting;
import org.bukkit.craftbukkit.inventory.CraftInventoryPlayer;
import org.bukkit.craftbukkit.inventory.CraftInventoryView;
import org.bukkit.entity.Player;
import org.bukkit.event.entity.EntityPotionEffectEvent;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryOpenEvent;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.event.player.PlayerChangedWorldEvent;
import org.bukkit.event.player.PlayerRespawnEvent;
import org.bukkit.inventory.EntityEquipment;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.scoreboard.Scoreboard;

/**
 * Keeps the player's state in plain fields and prints what the player would see through see, which
 * writes "[Name] kind: text" lines to the server's output instead of sending them to a client.
 * Events for potion effects, death, respawn, world change and opening and closing inventories go
 * through the server's plugin manager. A cancelled event undoes or skips its change.
 */
public class CraftPlayer extends CraftEntity implements Player {
    private final CraftServer server;
    private final String name;
    private boolean op;
    private boolean playedBefore;
    private long firstPlayed;
    private GameMode gameMode = GameMode.SURVIVAL;
    private double health = 20.0;
    private int foodLevel = 20;
    private float exp;
    private int level;
    private int totalExperience;
    private boolean dead;
    private boolean sneaking;
    private Player killer;
    private int noDamageTicks;
    private final Map<PotionEffectType, PotionEffect> effects = new LinkedHashMap<>();
    private final Map<Attribute, AttributeInstance> attributes = new EnumMap<>(Attribute.class);
    private final Map<String, Boolean> permissions = new HashMap<>();
    private final Map<Material, Long> cooldowns = new EnumMap<>(Material.class);
    private final CraftInventoryPlayer inventory = new CraftInventoryPlayer();
    private final InventoryView craftingView;
    private InventoryView view;
    private ItemStack cursor;
    private Scoreboard scoreboard;
    private final PersistentDataContainer persistentData = new PersistentDataContainer();
    private Component displayName;
    private Component listName;
    private DialogLike dialog;

    public CraftPlayer(CraftServer server, String name, UUID uuid, Location spawn) {
        super(uuid, spawn);
        this.server = server;
        this.name = name;
        this.scoreboard = server.getScoreboardManager().getMainScoreboard();
        this.craftingView = new CraftInventoryView(this, new CraftInventoryCrafting(this, InventoryType.CRAFTING), inventory);
        this.view = craftingView;
    }

    /** Prints what this player sees: "[Name] kind: text". */
    public void see(String kind, String text) { server.print("[" + name + "] " + kind + ": " + text); }

    private net.minecraft.server.level.ServerPlayer handle;

    /** The server's own player object, with the connection (made on first use). */
    public synchronized net.minecraft.server.level.ServerPlayer getHandle() {
        // Made lazily from this player, so the waypoint update in teleport runs only once
        // something has asked for the handle.
        if (handle == null) handle = new net.minecraft.server.level.ServerPlayer(this);
        return handle;
    }

    /** A move also moves this player's waypoint on the locator bars that show it. */
    @Override public boolean teleport(Location target) {
        if (!super.teleport(target)) return false;
        if (handle != null) ((org.bukkit.craftbukkit.CraftWorld) getWorld()).getHandle().getWaypointManager().updatePlayer(handle);
        return true;
    }

    /** Called by the server as the player logs in. */
    public void login(boolean playedBefore, long firstPlayed) {
        this.playedBefore = playedBefore;
        this.firstPlayed = firstPlayed;
    }

    /** Once per tick while online: potion effects run down and expire. */
    public void tick() {
        for (PotionEffect effect : new ArrayList<>(effects.values())) {
            if (effect.getDuration() < 0) continue;
            if (effect.getDuration() <= 1) {
                EntityPotionEffectEvent event = new EntityPotionEffectEvent(this, effect, null, EntityPotionEffectEvent.Cause.EXPIRATION, EntityPotionEffectEvent.Action.REMOVED, false);
                server.getPluginManager().callEvent(event);
                if (!event.isCancelled()) effects.remove(effect.getType());
            } else {
                effects.put(effect.getType(), effect.withDuration(effect.getDuration() - 1));
            }
        }
    }

    // ---- what the player sees ----

    @Override public void sendMessage(String message) { see("chat", Text.plain(message)); }
    @Override public void sendMessage(Component message) { see("chat", Text.plain(message)); }
    @Override public void sendActionBar(Component message) { see("actionbar", Text.plain(message)); }
    @Override public void showTitle(Title title) { see("title", Text.plain(title.title()) + " / " + Text.plain(title.subtitle())); }
    @Override public void sendTitle(String title, String subtitle, int fadeIn, int stay, int fadeOut) { see("title", Text.plain(title) + " / " + Text.plain(subtitle)); }
    /**
     * Prints the bar once, when it is shown; a server keeps it on screen and sends later changes
     * to its name or progress.
     */
    @Override public void showBossBar(BossBar bar) { see("bossbar", Text.plain(bar.name()) + " (" + Math.round(bar.progress() * 100) + "%)"); }
    @Override public void playSound(net.kyori.adventure.sound.Sound sound) { see("sound", sound.name().asString()); }
    @Override public void playSound(Location location, Sound sound, float volume, float pitch) { see("sound", sound.name()); }

    /**
     * Only the dialog's title line is printed, where a server sends the whole dialog to the
     * client; CraftDialogHost.describe gives the remaining lines.
     */
    @Override public void showDialog(DialogLike dialog) {
        this.dialog = dialog;
        server.print(CraftDialogHost.describe(name, dialog).get(0));
    }

    /**
     * Only forgets the dialog; nothing is printed and no event fires.
     */
    @Override public void closeDialog() { this.dialog = null; }

    /** The dialog last shown and not closed, or null. */
    public DialogLike getOpenDialog() { return dialog; }

    // ---- identity, permissions, commands ----

    @Override public String getName() { return name; }
    @Override public CraftServer getServer() { return server; }
    @Override public boolean isOnline() { return server.getPlayer(getUniqueId()) == this; }
    @Override public boolean hasPlayedBefore() { return playedBefore; }
    @Override public Player getPlayer() { return isOnline() ? this : null; }
    @Override public long getFirstPlayed() { return firstPlayed; }
    @Override public long getLastSeen() { return System.currentTimeMillis(); }
    @Override public boolean isOp() { return op; }

    @Override public void setOp(boolean value) {
        op = value;
        server.setOp(getUniqueId(), name, value);
    }

    /** What was set for the player, else the plugin.yml default (ops have what is undeclared or "op"). */
    @Override public boolean hasPermission(String permission) {
        Boolean set = permissions.get(permission.toLowerCase());
        return set != null ? set : server.permissionDefault(permission.toLowerCase(), op);
    }

    /** Sets (true/false) or unsets (null) a permission for this player. */
    public void setPermission(String permission, Boolean value) {
        if (value == null) permissions.remove(permission.toLowerCase());
        else permissions.put(permission.toLowerCase(), value);
    }

    @Override public boolean performCommand(String command) { return server.dispatchCommand(this, command); }

    @Override public void kick(Component message) {
        see("kicked", Text.plain(message));
        if (isOnline()) server.quit(this);
    }

    @Override public Component displayName() { return displayName != null ? displayName : Component.text(name); }
    @Override public void displayName(Component name) { this.displayName = name; }
    @Override public Component playerListName() { return listName != null ? listName : Component.text(name); }
    @Override public void playerListName(Component name) { this.listName = name; }
    @Override public Scoreboard getScoreboard() { return scoreboard; }
    @Override public void setScoreboard(Scoreboard scoreboard) { this.scoreboard = scoreboard; }
    @Override public PersistentDataContainer getPersistentDataContainer() { return persistentData; }
    /**
     * Always true, unlike on a server, where a player hidden from this one is not seen.
     */
    @Override public boolean canSee(Player player) { return true; }

    // ---- the body ----

    @Override protected void moved(World from) {
        server.getPluginManager().callEvent(new PlayerChangedWorldEvent(this, from));
    }

    @Override public void remove() { }
    @Override public boolean isValid() { return isOnline() && !dead; }
    @Override public boolean isDead() { return dead; }

    /** Marks the player dead (health 0) or alive again (full health), firing no event. */
    public void setDead(boolean dead) {
        this.dead = dead;
        health = dead ? 0 : getMaxHealth();
    }

    /** The player who gets the credit if this one dies (set by a hit, cleared on respawn). */
    public void setKiller(Player killer) { this.killer = killer; }

    /**
     * The player dies, as on a server: PlayerDeathEvent with the inventory as drops and the death message
     * ("Name was slain by Killer", "... using [item name]" when the killer's weapon is named, else "Name died").
     * Unless cancelled, the message is broadcast, an open inventory closed, the inventory cleared (unless kept)
     * and the drops dropped, the effects cleared (Cause.DEATH) and the levels lost (unless kept). The console has
     * no death screen, so the player respawns at once: PlayerRespawnEvent, then moved there with full health.
     */
    public void die() {
        if (dead) return;
        setDead(true);
        List<ItemStack> drops = new ArrayList<>();
        for (ItemStack item : inventory.getContents()) if (item != null) drops.add(item);
        String how = name + " died";
        if (killer != null) {
            ItemStack weapon = killer.getInventory().getItemInMainHand();
            boolean named = weapon.hasItemMeta() && weapon.getItemMeta().hasDisplayName();
            how = name + " was slain by " + killer.getName() + (named ? " using [" + Text.plain(weapon.getItemMeta().displayName()) + "]" : "");
        }
        PlayerDeathEvent event = new PlayerDeathEvent(this, drops, Math.min(level * 7, 100), Component.text(how));
        server.getPluginManager().callEvent(event);
        if (event.isCancelled()) {
            setDead(false);
            return;
        }
        if (event.deathMessage() != null) server.broadcast(event.deathMessage());
        closeInventory();
        if (!event.getKeepInventory()) inventory.clear();
        for (ItemStack item : event.getDrops()) {
            if (item != null && !item.getType().isAir()) getWorld().dropItemNaturally(getLocation(), item);
        }
        for (PotionEffect effect : new ArrayList<>(effects.values())) {
            EntityPotionEffectEvent cleared = new EntityPotionEffectEvent(this, effect, null, EntityPotionEffectEvent.Cause.DEATH, EntityPotionEffectEvent.Action.CLEARED, false);
            server.getPluginManager().callEvent(cleared);
            if (!cleared.isCancelled()) effects.remove(effect.getType());
        }
        if (!event.getKeepLevel()) {
            level = event.getNewLevel();
            exp = 0;
            totalExperience = event.getNewExp();
        }
        setDead(false);
        foodLevel = 20;
        killer = null;
        // Respawn always starts at the first world's spawn, and the event is told it is neither a
        // bed nor an anchor spawn; a server would consult the player's bed or respawn anchor.
        PlayerRespawnEvent respawn = new PlayerRespawnEvent(this, server.getWorlds().get(0).getSpawnLocation(), false, false);
        server.getPluginManager().callEvent(respawn);
        Location at = respawn.getRespawnLocation();
        teleport(at);
        see("respawns", at.getWorld().getName() + " at " + at.getBlockX() + "," + at.getBlockY() + "," + at.getBlockZ());
    }
    @Override public Player getKiller() { return killer; }

    private double getMaxHealth() { return getAttribute(Attribute.MAX_HEALTH).getValue(); }

    @Override public double getHealth() { return Math.min(health, getMaxHealth()); }

    @Override public void setHealth(double health) {
        if (health < 0 || health > getMaxHealth()) throw new IllegalArgumentException("Health value (" + health + ") must be between 0 and " + getMaxHealth());
        this.health = health;
        if (health == 0) die();
    }

    /**
     * Creates a missing attribute on first request, so this never returns null, unlike a server,
     * which gives null for an attribute the player does not have.
     */
    @Override public AttributeInstance getAttribute(Attribute attribute) { return attributes.computeIfAbsent(attribute, AttributeInstance::new); }
    @Override public int getFoodLevel() { return foodLevel; }
    @Override public void setFoodLevel(int level) { this.foodLevel = level; }
    @Override public GameMode getGameMode() { return gameMode; }
    @Override public void setGameMode(GameMode mode) { this.gameMode = mode; }
    @Override public Location getEyeLocation() { return getLocation().add(0, 1.62, 0); }
    @Override public boolean isSneaking() { return sneaking; }
    public void setSneaking(boolean sneaking) { this.sneaking = sneaking; }
    /**
     * Swimming, sleeping, gliding and invisibility are fixed at false here, whatever happens to
     * the player.
     */
    @Override public boolean isSwimming() { return false; }
    @Override public boolean isSleeping() { return false; }
    @Override public boolean isGliding() { return false; }
    @Override public boolean isInvisible() { return false; }
    @Override public int getNoDamageTicks() { return noDamageTicks; }
    @Override public void setNoDamageTicks(int ticks) { this.noDamageTicks = ticks; }

    // ---- potion effects ----

    @Override public boolean addPotionEffect(PotionEffect effect) { return addPotionEffect(effect, EntityPotionEffectEvent.Cause.PLUGIN); }
    @Override public boolean addPotionEffect(PotionEffect effect, boolean force) { return addPotionEffect(effect); }

    /**
     * As vanilla: a new effect is ADDED; over an existing one it is CHANGED, and replaces it only when stronger
     * or, at the same amplifier, longer (the event's override flag). False when the event was cancelled.
     */
    public boolean addPotionEffect(PotionEffect effect, EntityPotionEffectEvent.Cause cause) {
        PotionEffect old = effects.get(effect.getType());
        boolean override = old != null && (effect.getAmplifier() > old.getAmplifier()
                || effect.getAmplifier() == old.getAmplifier() && (old.getDuration() >= 0 && (effect.getDuration() < 0 || effect.getDuration() > old.getDuration())));
        EntityPotionEffectEvent event = new EntityPotionEffectEvent(this, old, effect, cause,
                old == null ? EntityPotionEffectEvent.Action.ADDED : EntityPotionEffectEvent.Action.CHANGED, override);
        server.getPluginManager().callEvent(event);
        if (event.isCancelled()) return false;
        if (old == null || event.isOverride()) {
            effects.put(effect.getType(), effect);
            see("effect", effect.getType().getKey().getKey() + " " + (effect.getDuration() < 0 ? "infinite"
                    : effect.getDuration() + " ticks (" + effect.getDuration() / 20.0 + " s)") + ", amplifier " + effect.getAmplifier());
        }
        return true;
    }

    @Override public void removePotionEffect(PotionEffectType type) {
        PotionEffect old = effects.get(type);
        if (old == null) return;
        EntityPotionEffectEvent event = new EntityPotionEffectEvent(this, old, null, EntityPotionEffectEvent.Cause.PLUGIN, EntityPotionEffectEvent.Action.REMOVED, false);
        server.getPluginManager().callEvent(event);
        if (!event.isCancelled()) effects.remove(type);
    }

    @Override public boolean hasPotionEffect(PotionEffectType type) { return effects.containsKey(type); }
    @Override public PotionEffect getPotionEffect(PotionEffectType type) { return effects.get(type); }
    @Override public Collection<PotionEffect> getActivePotionEffects() { return new ArrayList<>(effects.values()); }

    // ---- experience ----

    /** Experience needed to go from the current level to the next (vanilla formula). */
    public int getExpToLevel() { return level >= 30 ? 112 + (level - 30) * 9 : level >= 15 ? 37 + (level - 15) * 5 : 7 + level * 2; }

    @Override public void giveExp(int amount) {
        exp += (float) amount / getExpToLevel();
        totalExperience = Math.max(0, totalExperience + amount);
        while (exp < 0 && level > 0) {
            float missing = exp * getExpToLevel();
            level--;
            exp = 1.0f + missing / getExpToLevel();
        }
        if (exp < 0) exp = 0;
        while (exp >= 1.0f) {
            exp = (exp - 1.0f) * getExpToLevel();
            level++;
            exp /= getExpToLevel();
        }
    }

    @Override public int getLevel() { return level; }
    @Override public void setLevel(int level) { this.level = level; }
    @Override public float getExp() { return exp; }
    @Override public void setExp(float exp) { this.exp = exp; }
    @Override public int getTotalExperience() { return totalExperience; }

    // ---- inventory ----

    @Override public PlayerInventory getInventory() { return inventory; }
    @Override public EntityEquipment getEquipment() { return inventory; }
    @Override public InventoryView getOpenInventory() { return view; }
    @Override public ItemStack getItemOnCursor() { return cursor != null ? cursor : new ItemStack(Material.AIR); }
    @Override public void setItemOnCursor(ItemStack item) { this.cursor = item == null || item.getType().isAir() ? null : item; }
    /**
     * Does nothing; a server would resend the inventory to the client, and here there is no
     * client.
     */
    @Override public void updateInventory() { }

    /** Opens a view of the inventory (closing the one open before): InventoryOpenEvent, then "[Name] opens: title (N slots)". */
    @Override public InventoryView openInventory(Inventory top) {
        if (view != craftingView) closeInventory();
        InventoryView opened = new CraftInventoryView(this, top, inventory);
        InventoryOpenEvent event = new InventoryOpenEvent(opened);
        server.getPluginManager().callEvent(event);
        if (event.isCancelled()) return null;
        view = opened;
        if (top instanceof CraftInventory c) c.onOpen(this);
        see("opens", Text.plain(opened.getTitle()) + " (" + top.getSize() + " slots)");
        return opened;
    }

    /**
     * Closes the open view, if any: InventoryCloseEvent, then "[Name] closes: title". An item on the cursor goes
     * back into the inventory (to the ground when it is full), also when only the own inventory was open.
     */
    @Override public void closeInventory() {
        if (view == craftingView) {
            returnCursor();
            return;
        }
        InventoryView closing = view;
        server.getPluginManager().callEvent(new InventoryCloseEvent(closing));
        returnCursor();
        if (closing.getTopInventory() instanceof CraftInventory c) c.onClose(this);
        if (view == closing) view = craftingView;
        see("closes", Text.plain(closing.getTitle()));
    }

    private void returnCursor() {
        if (cursor == null) return;
        for (ItemStack left : inventory.addItem(cursor).values()) getWorld().dropItemNaturally(getLocation(), left);
        cursor = null;
    }

    @Override public void setCooldown(Material material, int ticks) { cooldowns.put(material, server.getScheduler().getCurrentTick() + ticks); }

    @Override public int getCooldown(Material material) {
        Long until = cooldowns.get(material);
        return until == null ? 0 : (int) Math.max(0, until - server.getScheduler().getCurrentTick());
    }

    @Override public String toString() { return "CraftPlayer{name=" + name + "}"; }
}
