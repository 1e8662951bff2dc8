// Stand-in server: the console as a command sender; what it is told is printed as "[console] ...".
package org.bukkit.craftbukkit;

import net.kyori.adventure.text.Component;
import org.bukkit.Server;
import org.bukkit.command.ConsoleCommandSender;

public final class CraftConsoleCommandSender implements ConsoleCommandSender {
    private final CraftServer server;

    CraftConsoleCommandSender(CraftServer server) { this.server = server; }

    @Override public void sendMessage(String message) { server.print("[console] " + Text.plain(message)); }
    @Override public void sendMessage(Component message) { server.print("[console] " + Text.plain(message)); }
    @Override public String getName() { return "CONSOLE"; }
    @Override public Server getServer() { return server; }
    /**
     * Grants every permission, unlike Bukkit, where the console lacks permissions whose declared
     * default is false.
     */
    @Override public boolean hasPermission(String permission) { return true; }
    @Override public boolean isOp() { return true; }
    @Override public void setOp(boolean value) { throw new UnsupportedOperationException("Cannot change operator status of server console"); }
}
