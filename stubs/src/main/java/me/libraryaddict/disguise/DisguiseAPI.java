// Stand-in for LibsDisguises' DisguiseAPI: which entity shows which disguise to every player.
package me.libraryaddict.disguise;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import me.libraryaddict.disguise.disguisetypes.Disguise;

import org.bukkit.entity.Entity;

public class DisguiseAPI {

    private static final Map<UUID, Disguise> disguises = new ConcurrentHashMap<>();

    public static void disguiseToAll(Entity entity, Disguise disguise) {
        disguises.put(entity.getUniqueId(), disguise);
    }

    public static void undisguiseToAll(Entity entity) {
        disguises.remove(entity.getUniqueId());
    }

    public static boolean isDisguised(Entity entity) {
        return disguises.containsKey(entity.getUniqueId());
    }

    /** Stand-in only: what players see instead of the entity, e.g. "disguised as PLAYER Steve pose SLEEPING"; null when not disguised. */
    public static String describe(Entity entity) {
        Disguise disguise = disguises.get(entity.getUniqueId());
        return disguise == null ? null : "disguised as " + disguise;
    }
}
