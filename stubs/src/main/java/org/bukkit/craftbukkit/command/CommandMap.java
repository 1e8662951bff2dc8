// Stand-in server: the commands the plug-ins registered (Paper's registerCommand with a BasicCommand, or
// plugin.yml commands with an executor), found by label, alias or "plugin:label", and run for a sender.
package org.bukkit.craftbukkit.command;

import io.papermc.paper.command.brigadier.BasicCommand;
import io.papermc.paper.command.brigadier.CommandSourceStack;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Level;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.craftbukkit.CraftServer;
import org.bukkit.plugin.Plugin;

/**
 * Keeps one map from lower-cased label to registration, filled by register for Paper BasicCommands
 * and by registerDeclared for plugin.yml commands. Each label or alias goes in bare only while
 * still free, so the first plug-in keeps it, and always as "plugin:label". dispatch looks up the
 * first word there and runs the declared executor or the BasicCommand.
 */
public final class CommandMap {
    private final CraftServer server;
    private final Map<String, Registered> known = new LinkedHashMap<>();

    /** One registration: either a Paper BasicCommand or a plugin.yml command. */
    public record Registered(Plugin plugin, String label, String description, BasicCommand basic, PluginCommand declared) { }

    public CommandMap(CraftServer server) { this.server = server; }

    public synchronized void register(Plugin plugin, String label, String description, Collection<String> aliases, BasicCommand command) {
        Registered r = new Registered(plugin, label.toLowerCase(Locale.ROOT), description, command, null);
        add(plugin, r.label, r);
        for (String alias : aliases) add(plugin, alias.toLowerCase(Locale.ROOT), r);
    }

    /** Registers the commands a plug-in declares in its plugin.yml. */
    @SuppressWarnings("unchecked")
    public synchronized void registerDeclared(Plugin plugin) {
        for (Map.Entry<String, Map<String, Object>> e : plugin.getDescription().getCommands().entrySet()) {
            PluginCommand command = new PluginCommand(e.getKey(), plugin);
            Map<String, Object> props = e.getValue();
            if (props.get("description") != null) command.setDescription(props.get("description").toString());
            if (props.get("usage") != null) command.setUsage(props.get("usage").toString());
            if (props.get("permission") != null) command.setPermission(props.get("permission").toString());
            List<String> aliases = new ArrayList<>();
            if (props.get("aliases") instanceof List<?> l) for (Object o : l) aliases.add(o.toString());
            else if (props.get("aliases") != null) aliases.add(props.get("aliases").toString());
            command.setAliases(aliases);
            Registered r = new Registered(plugin, command.getName().toLowerCase(Locale.ROOT), command.getDescription(), null, command);
            add(plugin, r.label, r);
            for (String alias : aliases) add(plugin, alias.toLowerCase(Locale.ROOT), r);
        }
    }

    private void add(Plugin plugin, String label, Registered r) {
        known.putIfAbsent(label, r);
        known.put(plugin.getName().toLowerCase(Locale.ROOT) + ":" + label, r);
    }

    public synchronized void unregister(Plugin plugin) {
        known.values().removeIf(r -> r.plugin == plugin && r.basic != null);
    }

    public synchronized Registered get(String label) { return known.get(label.toLowerCase(Locale.ROOT)); }

    /** The plugin.yml command with this name or alias, or null. */
    public synchronized PluginCommand getDeclared(String name) {
        Registered r = get(name);
        return r == null ? null : r.declared;
    }

    /** Runs "label args..." (a leading '/' is ignored) for the sender; false when there is no such command. */
    public boolean dispatch(CommandSender sender, String commandLine) {
        String line = commandLine.startsWith("/") ? commandLine.substring(1) : commandLine;
        String[] parts = line.split(" ", -1);
        String label = parts[0];
        String[] args = Arrays.copyOfRange(parts, 1, parts.length);
        if (args.length == 1 && args[0].isEmpty()) args = new String[0];
        Registered r = get(label);
        if (r == null) {
            sender.sendMessage("Unknown or incomplete command. Type \"/help\" for help.");
            return false;
        }
        try {
            if (r.declared != null) {
                r.declared.execute(sender, label, args);
            } else {
                r.basic.execute(new Source(sender), args);
            }
        } catch (Throwable t) {
            server.getLogger().log(Level.SEVERE, "Unhandled exception executing command '" + label + "' in plugin " + r.plugin.getDescription().getFullName(), t);
            sender.sendMessage("An internal error occurred while attempting to perform this command");
        }
        return true;
    }

    /** Paper's command source for a BasicCommand. */
    private record Source(CommandSender getSender) implements CommandSourceStack { }
}
