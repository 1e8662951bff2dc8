// Stand-in server: the console. Each line is a verb (join, quit, wait, stop, ... : what players or the world
// do), "<name>: /command" or "<name>: chat text" (a player acts), or else a console command. Lines run on the
// main thread, except wait, which lets the server tick on. Before plugins/*.jar the server gets the stand-ins
// for third-party plug-ins that the start options name (STAND_INS; papi and luckperms unless told). Tests use
// it in-process:
//   ConsoleHost host = ConsoleHost.startCapturing(folder, pluginJarOrClassesDir);
//   (or startCapturing(folder, Set.of("papi", "tab"), pluginJarOrClassesDir))
//   host.handle("join Alice op"); host.handle("Alice: /rsmp start"); host.handle("wait 20");
//   String out = host.takeOutput(); host.stop();
package org.bukkit.craftbukkit;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import net.kyori.adventure.text.Component;
import me.clip.placeholderapi.PlaceholderAPIPlugin;
import me.neznamy.tab.standin.TabStandInPlugin;
import org.bukkit.craftbukkit.entity.CraftPlayer;
import org.bukkit.craftbukkit.plugin.PluginLoader.BuiltIn;
import standin.luckperms.LuckPermsStandIn;

public final class ConsoleHost {
    /** A console verb: args are the words after the verb's name. Runs on the main thread. */
    @FunctionalInterface
    public interface Verb {
        void run(ConsoleHost host, String[] args) throws Exception;
    }

    /** The stand-in plug-ins by start option, in the order they are enabled. */
    public static final Map<String, BuiltIn> STAND_INS = new LinkedHashMap<>();
    public static final Set<String> DEFAULT_STAND_INS = Set.of("papi", "luckperms");

    static {
        STAND_INS.put("papi", new BuiltIn("PlaceholderAPI", "2.11.6 (stand-in)", PlaceholderAPIPlugin.class));
        STAND_INS.put("luckperms", new BuiltIn("LuckPerms", "5.4 (stand-in)", LuckPermsStandIn.class));
        STAND_INS.put("tab", new BuiltIn("TAB", "5.0 (stand-in)", TabStandInPlugin.class));
    }

    private static final Pattern PLAYER_LINE = Pattern.compile("^([A-Za-z0-9_]{1,16}): ?(.*)$");
    private final CraftServer server;
    private final ByteArrayOutputStream captured;
    private final Map<String, Verb> verbs = new LinkedHashMap<>();
    private volatile boolean stopped;

    private ConsoleHost(CraftServer server, ByteArrayOutputStream captured) {
        this.server = server;
        this.captured = captured;
        registerVerbs();
    }

    /** The verbs the console knows; another set of verbs is added with one line here (as PlayVerbs.register(this)). */
    private void registerVerbs() {
        verb("join", (host, a) -> server.join(need(a, 0, "join <name> [op]"), a.length > 1 && a[1].equalsIgnoreCase("op")));
        verb("quit", (host, a) -> server.quit(player(need(a, 0, "quit <name>"))));
        PlayVerbs.register(this);
    }

    /** Starts a server on the folder (loading plugins/*.jar and the extra jars or classes folders), printing to out. */
    public static ConsoleHost start(File folder, PrintStream out, File... extraPlugins) {
        return start(folder, out, DEFAULT_STAND_INS, extraPlugins);
    }

    /** As start, with the stand-in plug-ins named (keys of STAND_INS). */
    public static ConsoleHost start(File folder, PrintStream out, Set<String> standIns, File... extraPlugins) {
        List<BuiltIn> builtIns = builtIns(standIns);
        return start(new CraftServer(folder, out), null, builtIns, extraPlugins);
    }

    /** As start, but the output is kept for takeOutput() (and not printed). */
    public static ConsoleHost startCapturing(File folder, File... extraPlugins) {
        return startCapturing(folder, DEFAULT_STAND_INS, extraPlugins);
    }

    public static ConsoleHost startCapturing(File folder, Set<String> standIns, File... extraPlugins) {
        List<BuiltIn> builtIns = builtIns(standIns);
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        return start(new CraftServer(folder, new PrintStream(buffer, true, StandardCharsets.UTF_8)), buffer, builtIns, extraPlugins);
    }

    private static List<BuiltIn> builtIns(Set<String> standIns) {
        for (String name : standIns) {
            if (!STAND_INS.containsKey(name)) throw new IllegalArgumentException("No stand-in plug-in " + name + "; known: " + STAND_INS.keySet());
        }
        List<BuiltIn> builtIns = new ArrayList<>();
        STAND_INS.forEach((name, builtIn) -> {
            if (standIns.contains(name)) builtIns.add(builtIn);
        });
        return builtIns;
    }

    private static ConsoleHost start(CraftServer server, ByteArrayOutputStream captured, List<BuiltIn> builtIns, File... extraPlugins) {
        ConsoleHost host = new ConsoleHost(server, captured);
        try {
            server.getScheduler().callSync(() -> {
                server.loadAndEnablePlugins(builtIns, Arrays.asList(extraPlugins));
                return null;
            });
        } catch (Exception e) {
            throw new IllegalStateException("Server start failed", e);
        }
        server.getLogger().info("Done: the stand-in server is running");
        return host;
    }

    /** The output printed since the last call (only for startCapturing). */
    public String takeOutput() {
        if (captured == null) throw new IllegalStateException("Output is not captured; use startCapturing");
        synchronized (captured) {
            String text = captured.toString(StandardCharsets.UTF_8);
            captured.reset();
            return text;
        }
    }

    public CraftServer server() { return server; }

    /** Adds (or replaces) a verb. */
    public void verb(String name, Verb verb) { verbs.put(name.toLowerCase(), verb); }

    /** The online player with this name, or an error naming the line's mistake. */
    public CraftPlayer player(String name) {
        if (server.getPlayerExact(name) instanceof CraftPlayer p) return p;
        throw new IllegalArgumentException(name + " is not online");
    }

    /** args[index], or an error showing the usage. */
    public static String need(String[] args, int index, String usage) {
        if (args.length <= index) throw new IllegalArgumentException("usage: " + usage);
        return args[index];
    }

    /** Runs one console line; false once the server has stopped. */
    public boolean handle(String line) {
        if (stopped) return false;
        String text = line.strip();
        if (text.isEmpty() || text.startsWith("#")) return true;
        String[] words = text.split("\\s+");
        String first = words[0].toLowerCase();
        String[] args = Arrays.copyOfRange(words, 1, words.length);
        try {
            if (first.equals("stop")) {
                stop();
                return false;
            }
            if (first.equals("wait")) {
                server.getScheduler().waitTicks(Long.parseLong(need(args, 0, "wait <ticks>")));
                return true;
            }
            Matcher m = PLAYER_LINE.matcher(text);
            Verb verb = verbs.get(first);
            server.getScheduler().callSync(() -> {
                if (verb != null) {
                    verb.run(this, args);
                } else if (m.matches()) {
                    CraftPlayer p = player(m.group(1));
                    String said = m.group(2);
                    if (said.startsWith("/")) p.performCommand(said.substring(1));
                    else server.broadcast(Component.text("<" + p.getName() + "> " + said));
                } else if (server.getCommandMap().get(words[0]) != null) {
                    server.dispatchCommand(server.getConsoleSender(), text);
                } else {
                    server.print("[error] unknown command or verb: " + text);
                }
                return null;
            });
        } catch (IllegalArgumentException | IllegalStateException e) {
            server.print("[error] " + e.getMessage());
        } catch (Exception e) {
            server.getLogger().log(java.util.logging.Level.SEVERE, "[error] " + text, e);
        }
        return true;
    }

    /** Disables the plug-ins and stops the server. */
    public void stop() {
        if (stopped) return;
        stopped = true;
        server.getLogger().info("Stopping the server");
        server.shutdown();
    }

    public boolean isStopped() { return stopped; }

    /** The verbs known, for the "help" of a test or a reader. */
    public List<String> verbNames() { return List.copyOf(verbs.keySet()); }
}
