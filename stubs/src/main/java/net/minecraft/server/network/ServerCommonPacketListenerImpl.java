// Stand-in for Minecraft's ServerCommonPacketListenerImpl: holds the player's Connection and sends packets on it.
package net.minecraft.server.network;

import net.minecraft.network.Connection;
import net.minecraft.network.protocol.Packet;

public class ServerCommonPacketListenerImpl {
    public final Connection connection;

    public ServerCommonPacketListenerImpl(Connection connection) { this.connection = connection; }

    public void send(Packet packet) { connection.send(packet); }
}
