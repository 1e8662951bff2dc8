// Stand-in for the Paper API: who runs a command.
package io.papermc.paper.command.brigadier;

import org.bukkit.command.CommandSender;

public interface CommandSourceStack {
    CommandSender getSender();
}
