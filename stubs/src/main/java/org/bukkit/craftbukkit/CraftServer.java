// Stand-in server: the Paper server the plug-ins run in. Players, offline players (remembered in
// usercache.json once they joined), worlds, scoreboards, plug-ins, events, commands, the scheduler and the
// printed output ("[Alice] chat: ...", "[broadcast] ...", "[console] ...", log lines).
package org.bukkit.craftbukkit;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;
import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.boss.BarColor;
import org.bukkit.boss.BarStyle;
import org.bukkit.boss.BossBar;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.craftbukkit.command.CommandMap;
import org.bukkit.craftbukkit.entity.CraftPlayer;
import org.bukkit.craftbukkit.inventory.CraftInventory;
import org.bukkit.craftbukkit.plugin.CraftPluginManager;
import org.bukkit.craftbukkit.plugin.PluginLoader;
import org.bukkit.craftbukkit.scheduler.CraftScheduler;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.plugin.Plugin;
import org.bukkit.scoreboard.ScoreboardManager;

public final class CraftServer implements Server {
    private final File folder;
    private final PrintStream out;
    private final Logger logger;
    private final CraftScheduler scheduler;
    private final CraftPluginManager pluginManager;
    private final PluginLoader pluginLoader;
    private final CommandMap commandMap;
    private final ScoreboardManager scoreboardManager = new ScoreboardManager();
    private final CraftConsoleCommandSender console = new CraftConsoleCommandSender(this);
    private final List<World> worlds = new CopyOnWriteArrayList<>();
    private final List<BossBar> bossBars = new CopyOnWriteArrayList<>();
    private final Map<UUID, CraftPlayer> online = new LinkedHashMap<>();
    private final Map<UUID, CraftPlayer> playerObjects = new LinkedHashMap<>();
    private final Map<UUID, CraftOfflinePlayer> known = new LinkedHashMap<>();

    /** A server on the given folder (plugins/ and usercache.json live there), printing to out. */
    public CraftServer(File folder, PrintStream out) {
        this.folder = folder;
        this.out = out;
        this.logger = ServerLog.create(this, null);
        this.pluginManager = new CraftPluginManager(this);
        this.pluginLoader = new PluginLoader(this);
        this.commandMap = new CommandMap(this);
        // Three fixed worlds are made in memory here, unlike Paper, which loads its worlds from
        // disk.
        worlds.add(new CraftWorld("world", World.Environment.NORMAL));
        worlds.add(new CraftWorld("world_nether", World.Environment.NETHER));
        worlds.add(new CraftWorld("world_the_end", World.Environment.THE_END));
        loadUserCache();
        Bukkit.setServer(this);
        this.scheduler = new CraftScheduler(logger, this::tick);
    }

    private void tick() {
        for (CraftPlayer p : getOnlinePlayers()) p.tick();
    }

    // ---- output ----

    /** Prints one line to the server's output. */
    public void print(String line) {
        synchronized (out) {
            out.println(line);
            out.flush();
        }
    }

    public Logger createLogger(String pluginName) { return ServerLog.create(this, pluginName); }

    // ---- plumbing for the host ----

    public File getFolder() { return folder; }
    public File getPluginsFolder() { return new File(folder, "plugins"); }
    public CommandMap getCommandMap() { return commandMap; }
    public PluginLoader getPluginLoader() { return pluginLoader; }
    @Override public CraftScheduler getScheduler() { return scheduler; }
    @Override public CraftPluginManager getPluginManager() { return pluginManager; }

    /** Loads the built-in plug-ins, plugins/*.jar and the extra jars or classes folders, then enables them all in that order. */
    public void loadAndEnablePlugins(List<PluginLoader.BuiltIn> builtIns, List<File> extra) {
        for (Plugin p : pluginLoader.loadAll(getPluginsFolder(), builtIns, extra)) pluginManager.enablePlugin(p);
    }

    /** Disables the plug-ins (players stay online meanwhile), forgets the players and stops the main thread. */
    public void shutdown() {
        try {
            scheduler.callSync(() -> {
                pluginManager.disablePlugins();
                synchronized (this) {
                    for (CraftPlayer p : online.values()) remember(p);
                    online.clear();
                }
                saveUserCache();
                return null;
            });
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Error while stopping", e);
        }
        scheduler.shutdown();
    }

    // ---- players ----

    /** The offline-mode UUID of a name, as a server without authentication gives it. */
    public static UUID offlineUuid(String name) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    /** A player logs in (main thread): PlayerJoinEvent, then the join message is broadcast. */
    public CraftPlayer join(String name, boolean op) {
        UUID uuid = offlineUuid(name);
        CraftPlayer player;
        synchronized (this) {
            if (online.containsKey(uuid)) throw new IllegalStateException(name + " is already online");
            player = playerObjects.computeIfAbsent(uuid, id -> new CraftPlayer(this, name, id, worlds.get(0).getSpawnLocation()));
            CraftOfflinePlayer record = known.get(uuid);
            player.login(record != null, record != null ? record.getFirstPlayed() : System.currentTimeMillis());
            if (op || isOp(uuid)) player.setOp(true);
            online.put(uuid, player);
            remember(player);
        }
        PlayerJoinEvent event = new PlayerJoinEvent(player, Component.text(name + " joined the game", NamedTextColor.YELLOW));
        pluginManager.callEvent(event);
        if (event.joinMessage() != null) broadcast(event.joinMessage());
        saveUserCache();
        return player;
    }

    /** A player leaves (main thread): the open inventory is closed, PlayerQuitEvent, the quit message is broadcast. */
    public void quit(CraftPlayer player) {
        player.closeInventory();
        PlayerQuitEvent event = new PlayerQuitEvent(player, Component.text(player.getName() + " left the game", NamedTextColor.YELLOW));
        pluginManager.callEvent(event);
        // The client's boss bars go with its connection: a bar reaches the player's next session only once added again.
        for (BossBar bar : bossBars) bar.disconnect(player);
        synchronized (this) {
            online.remove(player.getUniqueId());
            remember(player);
        }
        if (event.quitMessage() != null) broadcast(event.quitMessage());
        saveUserCache();
    }

    private synchronized void remember(CraftPlayer p) {
        CraftOfflinePlayer record = known.get(p.getUniqueId());
        long first = record != null ? record.getFirstPlayed() : p.getFirstPlayed();
        known.put(p.getUniqueId(), new CraftOfflinePlayer(this, p.getName(), p.getUniqueId(), first, System.currentTimeMillis(), p.isOp()));
    }

    public synchronized boolean isOp(UUID uuid) {
        CraftOfflinePlayer record = known.get(uuid);
        return record != null && record.op;
    }

    /** Sets op for a player who may be offline. */
    public synchronized void setOp(UUID uuid, String name, boolean value) {
        CraftOfflinePlayer record = known.get(uuid);
        if (record != null) known.put(uuid, new CraftOfflinePlayer(this, record.getName(), uuid, record.getFirstPlayed(), record.getLastSeen(), value));
        CraftPlayer p = playerObjects.get(uuid);
        if (p != null && p.isOp() != value) p.setOp(value);
    }

    @Override public synchronized List<CraftPlayer> getOnlinePlayers() { return new ArrayList<>(online.values()); }

    @Override public Player getPlayer(String name) {
        Player exact = getPlayerExact(name);
        if (exact != null) return exact;
        String lower = name.toLowerCase(Locale.ROOT);
        Player found = null;
        int delta = Integer.MAX_VALUE;
        for (Player p : getOnlinePlayers()) {
            if (p.getName().toLowerCase(Locale.ROOT).startsWith(lower)) {
                int d = Math.abs(p.getName().length() - lower.length());
                if (d < delta) {
                    found = p;
                    delta = d;
                }
            }
        }
        return found;
    }

    @Override public Player getPlayerExact(String name) {
        for (Player p : getOnlinePlayers()) if (p.getName().equalsIgnoreCase(name)) return p;
        return null;
    }

    @Override public synchronized Player getPlayer(UUID id) { return online.get(id); }

    @Override public OfflinePlayer getOfflinePlayer(String name) {
        OfflinePlayer cached = getOfflinePlayerIfCached(name);
        return cached != null ? cached : new CraftOfflinePlayer(this, name, offlineUuid(name), 0, 0, false);
    }

    @Override public synchronized OfflinePlayer getOfflinePlayer(UUID id) {
        if (online.containsKey(id)) return online.get(id);
        return known.containsKey(id) ? known.get(id) : new CraftOfflinePlayer(this, null, id, 0, 0, false);
    }

    @Override public synchronized OfflinePlayer getOfflinePlayerIfCached(String name) {
        Player p = getPlayerExact(name);
        if (p != null) return p;
        for (CraftOfflinePlayer o : known.values()) if (o.getName().equalsIgnoreCase(name)) return o;
        return null;
    }

    @Override public synchronized OfflinePlayer[] getOfflinePlayers() { return known.values().toArray(new OfflinePlayer[0]); }

    private File userCacheFile() { return new File(folder, "usercache.json"); }

    private synchronized void loadUserCache() {
        File file = userCacheFile();
        if (!file.exists()) return;
        try {
            List<Map<String, Object>> entries = new Gson().fromJson(Files.readString(file.toPath()), new TypeToken<List<Map<String, Object>>>() { }.getType());
            for (Map<String, Object> e : entries) {
                UUID uuid = UUID.fromString((String) e.get("uuid"));
                known.put(uuid, new CraftOfflinePlayer(this, (String) e.get("name"), uuid, ((Number) e.get("firstPlayed")).longValue(),
                        ((Number) e.get("lastSeen")).longValue(), Boolean.TRUE.equals(e.get("op"))));
            }
        } catch (IOException | RuntimeException e) {
            logger.log(Level.WARNING, "Could not read " + file, e);
        }
    }

    private synchronized void saveUserCache() {
        List<Map<String, Object>> entries = new ArrayList<>();
        for (CraftOfflinePlayer o : known.values()) {
            Map<String, Object> e = new LinkedHashMap<>();
            e.put("name", o.getName());
            e.put("uuid", o.getUniqueId().toString());
            e.put("firstPlayed", o.getFirstPlayed());
            e.put("lastSeen", o.getLastSeen());
            e.put("op", o.op);
            entries.add(e);
        }
        try {
            folder.mkdirs();
            Files.writeString(userCacheFile().toPath(), new GsonBuilder().setPrettyPrinting().create().toJson(entries));
        } catch (IOException e) {
            logger.log(Level.WARNING, "Could not save " + userCacheFile(), e);
        }
    }

    // ---- permissions ----

    /** Whether a permission nobody set explicitly is granted: plugin.yml "default" (true, false, op, not op); op when undeclared. */
    public boolean permissionDefault(String permission, boolean op) {
        for (Plugin p : pluginManager.getPlugins()) {
            Map<String, Object> entry = p.getDescription().getPermissionEntries().get(permission);
            if (entry != null && entry.get("default") != null) {
                String def = entry.get("default").toString().toLowerCase(Locale.ROOT);
                // Only "not op", "notop" and "!op" deny ops here. Bukkit also reads "!operator",
                // "notoperator", "!admin" and "notadmin" as not-op, which fall to the op branch in
                // this stub. Bukkit rejects an unknown value rather than treating it as op. The
                // first plug-in that declares the permission with a default decides the result.
                return switch (def) {
                    case "true" -> true;
                    case "false" -> false;
                    case "not op", "notop", "!op" -> !op;
                    default -> op;
                };
            }
        }
        return op;
    }

    // ---- the rest of the Server ----

    @Override public String getName() { return "Paper"; }
    @Override public String getVersion() { return "stand-in (MC: 1.21.8)"; }
    @Override public String getBukkitVersion() { return "1.21.8-R0.1-SNAPSHOT"; }
    /**
     * Fixed at 20 here, unlike Paper, which takes the player limit from its server configuration.
     */
    @Override public int getMaxPlayers() { return 20; }

    @Override public int broadcastMessage(String message) {
        // The message is printed once and never sent to any player. The return value is simply the
        // online count. Paper instead delivers it to the console and to each player holding the
        // broadcast permission, and counts those recipients.
        print("[broadcast] " + Text.plain(message));
        return getOnlinePlayers().size();
    }

    @Override public int broadcast(Component message) {
        // As with broadcastMessage, the message is only printed, and the online count is returned
        // whether or not any player would receive it.
        print("[broadcast] " + Text.plain(message));
        return getOnlinePlayers().size();
    }

    @Override public ScoreboardManager getScoreboardManager() { return scoreboardManager; }
    @Override public List<World> getWorlds() { return new ArrayList<>(worlds); }

    @Override public World getWorld(String name) {
        for (World w : worlds) if (w.getName().equalsIgnoreCase(name)) return w;
        return null;
    }

    @Override public World getWorld(UUID uid) {
        for (World w : worlds) if (w.getUID().equals(uid)) return w;
        return null;
    }

    @Override public Inventory createInventory(InventoryHolder owner, int size) { return new CraftInventory(owner, size, null); }
    @Override public Inventory createInventory(InventoryHolder owner, int size, String title) { return new CraftInventory(owner, size, title); }
    @Override public Inventory createInventory(InventoryHolder owner, int size, Component title) { return new CraftInventory(owner, size, LegacyComponentSerializer.legacySection().serialize(title)); }
    @Override public Inventory createInventory(InventoryHolder owner, InventoryType type, String title) { return new CraftInventory(owner, type, type.getDefaultSize(), title); }
    @Override public BossBar createBossBar(String title, BarColor color, BarStyle style) {
        BossBar bar = new BossBar(title, color, style);
        bossBars.add(bar);
        return bar;
    }
    @Override public Logger getLogger() { return logger; }
    @Override public ConsoleCommandSender getConsoleSender() { return console; }
    @Override public boolean dispatchCommand(CommandSender sender, String commandLine) { return commandMap.dispatch(sender, commandLine); }
    @Override public PluginCommand getPluginCommand(String name) { return commandMap.getDeclared(name); }
    @Override public boolean isPrimaryThread() { return scheduler != null && scheduler.isMainThread(); }
}
