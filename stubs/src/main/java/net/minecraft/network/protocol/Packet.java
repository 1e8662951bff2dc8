// Stand-in for Minecraft's Packet: something the server writes to a player's connection.
package net.minecraft.network.protocol;

import io.netty.buffer.ByteBuf;

public interface Packet {
    /** Writes the packet's body, as the connection's encoder does. */
    void write(ByteBuf buf);
}
