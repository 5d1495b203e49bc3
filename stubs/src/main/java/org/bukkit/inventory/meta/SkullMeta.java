// Stand-in for Bukkit's SkullMeta: the meta of a player head, with the player whose skin it shows.
package org.bukkit.inventory.meta;

import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;

public class SkullMeta extends ItemMeta {

    private OfflinePlayer owner;

    public boolean setOwningPlayer(OfflinePlayer owner) {
        this.owner = owner;
        return true;
    }

    private UUID ownerId() { return owner == null ? null : owner.getUniqueId(); }

    @Override
    public boolean equals(Object o) {
        // Owners are compared by UUID alone, where Bukkit compares the whole owner profile.
        return super.equals(o) && Objects.equals(ownerId(), ((SkullMeta) o).ownerId());
    }

    @Override
    public int hashCode() { return Objects.hash(super.hashCode(), ownerId()); }

    @Override
    public Map<String, Object> serialize() {
        Map<String, Object> map = super.serialize();
        if (owner != null) map.put("skull-owner", owner.getUniqueId().toString());
        return map;
    }

    @Override
    public void load(Map<String, Object> map) {
        super.load(map);
        if (map.get("skull-owner") instanceof String id) owner = Bukkit.getOfflinePlayer(UUID.fromString(id));
    }
}
