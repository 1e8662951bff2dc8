/*
 * Lets a Bukkit-style CommandExecutor be registered as a Paper Brigadier BasicCommand by
 * forwarding execution and tab completion to it under a fixed label. The Command argument is
 * passed as null, and no Throwable raised while a command runs escapes to Paper.
 */
package dev.solsavia.rankedsmpx.commands;

import dev.solsavia.rankedsmpx.RankedSMPXPlugin;

import io.papermc.paper.command.brigadier.BasicCommand;
import io.papermc.paper.command.brigadier.CommandSourceStack;

import java.util.Collection;
import java.util.List;
import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.TabCompleter;

/**
 * Adapts a Bukkit CommandExecutor to a Paper Brigadier BasicCommand.
 */
public final class PaperCommandAdapter implements BasicCommand {

    private final String label;
    private final CommandExecutor executor;

    public PaperCommandAdapter(String label, CommandExecutor executor) {
        this.label = label;
        this.executor = executor;
    }

    /**
     * The executor's boolean result is discarded. Any Throwable is logged with its stack trace,
     * and the sender gets the plugin's generic error message.
     */
    @Override
    public void execute(final CommandSourceStack source, final String[] arguments) {
        try {
            executor.onCommand(source.getSender(), null, label, arguments);
        } catch (Throwable t) {
            Bukkit.getLogger().log(Level.SEVERE, "Unexpected error executing /" + label + " command: " + t.getMessage(), t);
            RankedSMPXPlugin.sendErrorMessage(source.getSender());
        }
    }

    /**
     * Suggestions come only from executors that also implement TabCompleter; any other executor
     * yields an empty list.
     */
    @Override
    public Collection<String> suggest(final CommandSourceStack source, final String[] arguments) {
        // An empty argument array is replaced with one empty string, so the completer sees a
        // single blank argument to complete.
        final String[] safeArguments = arguments.length == 0 ? new String[] { "" } : arguments;
        if (executor instanceof TabCompleter completer) {
            final List<String> suggestions = completer.onTabComplete(source.getSender(), null, label, safeArguments);
            // A null suggestion list from the completer is turned into an empty immutable list, so
            // Paper never receives null.
            return suggestions == null ? List.of() : suggestions;
        }
        return List.of();
    }
}
