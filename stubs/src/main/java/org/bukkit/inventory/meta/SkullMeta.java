// Stand-in for the Paper API: the meta of a player head, with the player whose head it is.
package org.bukkit.inventory.meta;

import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;

public class SkullMeta extends ItemMeta {
    private UUID owner;

    public boolean setOwningPlayer(OfflinePlayer player) {
        // Keeps only the player's UUID; Bukkit stores a whole profile, so the name the player had
        // is not kept here.
        owner = player == null ? null : player.getUniqueId();
        return true;
    }

    public OfflinePlayer getOwningPlayer() { return owner == null ? null : Bukkit.getOfflinePlayer(owner); }

    void setOwner(String uuid) { owner = UUID.fromString(uuid); }

    @Override
    public SkullMeta clone() { return (SkullMeta) super.clone(); }

    @Override
    public boolean equals(Object o) { return super.equals(o) && Objects.equals(owner, ((SkullMeta) o).owner); }

    @Override
    public int hashCode() { return 31 * super.hashCode() + Objects.hashCode(owner); }

    @Override
    public String toString() {
        OfflinePlayer player = getOwningPlayer();
        return (super.toString() + (owner == null ? "" : " owner=" + (player != null && player.getName() != null ? player.getName() : owner))).trim();
    }

    @Override
    public Map<String, Object> serialize() {
        Map<String, Object> map = super.serialize();
        if (owner != null) map.put("skull-owner", owner.toString());
        return map;
    }

    public static SkullMeta deserialize(Map<String, Object> map) {
        return (SkullMeta) ItemMeta.deserialize(map);
    }
}
