// Stand-in for the Paper API: whoever runs a command (a player or the console); an Adventure Audience.
package org.bukkit.command;

import net.kyori.adventure.audience.Audience;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.MiniMessage;
import org.bukkit.Server;

public interface CommandSender extends Audience {
    void sendMessage(String message);

    default void sendMessage(String... messages) {
        for (String m : messages) sendMessage(m);
    }

    default void sendRichMessage(String message) {
        sendMessage(MiniMessage.miniMessage().deserialize(message));
    }

    String getName();

    default Component name() { return Component.text(getName()); }

    Server getServer();

    boolean hasPermission(String permission);

    boolean isOp();

    void setOp(boolean value);
}
