// Stand-in for Minecraft's ServerPlayer: the server side of a Bukkit player, with its connection.
package net.minecraft.server.level;

import net.minecraft.network.Connection;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import org.bukkit.craftbukkit.entity.CraftPlayer;

public class ServerPlayer {
    public ServerGamePacketListenerImpl connection;
    private final CraftPlayer bukkitEntity;

    public ServerPlayer(CraftPlayer bukkitEntity) {
        this.bukkitEntity = bukkitEntity;
        this.connection = new ServerGamePacketListenerImpl(new Connection(text -> bukkitEntity.see("waypoint", text)));
    }

    public CraftPlayer getBukkitEntity() { return bukkitEntity; }
}
