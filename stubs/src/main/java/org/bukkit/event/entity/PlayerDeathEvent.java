// Stand-in for the Paper API: a player died.
package org.bukkit.event.entity;

import java.util.List;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;
import org.bukkit.entity.Player;
import org.bukkit.event.HandlerList;
import org.bukkit.inventory.ItemStack;

public class PlayerDeathEvent extends EntityDeathEvent {
    private static final HandlerList HANDLERS = new HandlerList();

    @Override public HandlerList getHandlers() { return HANDLERS; }

    public static HandlerList getHandlerList() { return HANDLERS; }

    private Component deathMessage;
    private boolean keepInventory;
    private boolean keepLevel;
    private int newExp;
    private int newLevel;

    public PlayerDeathEvent(Player player, List<ItemStack> drops, int droppedExp, Component deathMessage) {
        super(player, drops, droppedExp);
        this.deathMessage = deathMessage;
    }

    @Override public Player getEntity() { return (Player) entity; }
    public Player getPlayer() { return (Player) entity; }
    public Component deathMessage() { return deathMessage; }
    public void deathMessage(Component message) { this.deathMessage = message; }
    public String getDeathMessage() { return deathMessage == null ? null : LegacyComponentSerializer.legacySection().serialize(deathMessage); }
    public void setDeathMessage(String message) { this.deathMessage = message == null ? null : LegacyComponentSerializer.legacySection().deserialize(message); }
    public boolean getKeepInventory() { return keepInventory; }
    public void setKeepInventory(boolean keep) { this.keepInventory = keep; }
    public boolean getKeepLevel() { return keepLevel; }
    public void setKeepLevel(boolean keep) { this.keepLevel = keep; }
    public int getNewExp() { return newExp; }
    public void setNewExp(int exp) { this.newExp = exp; }
    public int getNewLevel() { return newLevel; }
    public void setNewLevel(int level) { this.newLevel = level; }
}
