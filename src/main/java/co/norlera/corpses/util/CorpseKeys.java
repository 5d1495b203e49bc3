/*
 * Holds the plugin-scoped NamespacedKey instances used to tag entities' persistent data with
 * corpse state, pose, timing, ownership and mob appearance. The fields start out null and are
 * filled only by init, so init must run with the owning plugin before any code reads them; a
 * second call replaces every field with a fresh key carrying the same names.
 */
package co.norlera.corpses.util;

import org.bukkit.NamespacedKey;
import org.bukkit.plugin.Plugin;

public final class CorpseKeys {
    private CorpseKeys() {}

    /**
     * These are mutable statics rather than constants because a NamespacedKey built from a Plugin
     * needs the plugin instance, which exists only at runtime.
     */
    public static NamespacedKey KEY_IS_CORPSE;
    public static NamespacedKey KEY_CORPSE_ID;
    public static NamespacedKey KEY_POSE_NAME;
    public static NamespacedKey KEY_POSE_OFFSET;

    public static NamespacedKey KEY_GROUNDED;
    public static NamespacedKey KEY_SUPPRESS_NEXT_CORPSE;
    public static NamespacedKey KEY_EXPIRES_AT;

    public static NamespacedKey KEY_UNLOCK_AT;
    public static NamespacedKey KEY_VISUAL_MODE;

    public static NamespacedKey KEY_OWNER_NAME;
    public static NamespacedKey KEY_ALLOW_INTERACT;

    public static NamespacedKey KEY_LEFT_GROUND;

    public static NamespacedKey KEY_PLAYER_MODEL_POSE;
    public static NamespacedKey KEY_CORPSE_SCALE;

    public static NamespacedKey KEY_MOB_TYPE;
    public static NamespacedKey KEY_MOB_BABY;
    public static NamespacedKey KEY_VILLAGER_PROFESSION;
    public static NamespacedKey KEY_VILLAGER_TYPE;
    public static NamespacedKey KEY_VILLAGER_LEVEL;
    public static NamespacedKey KEY_MOB_HITBOX_W;
    public static NamespacedKey KEY_MOB_HITBOX_H;
    public static NamespacedKey KEY_MYTHIC_MOB_ID;

    public static NamespacedKey KEY_INTERACTION_ID;

    /**
     * Each key's namespace comes from the plugin passed in, so the same key strings under a
     * different plugin would name different data. The key strings are what end up stored, so
     * renaming one here leaves values stored earlier under the old name unreadable by these keys.
     */
    public static void init(Plugin plugin) {
        KEY_IS_CORPSE = new NamespacedKey(plugin, "isCorpse");
        KEY_CORPSE_ID = new NamespacedKey(plugin, "corpseId");
        KEY_POSE_NAME = new NamespacedKey(plugin, "pose-name");
        KEY_POSE_OFFSET = new NamespacedKey(plugin, "pose-offset");

        KEY_GROUNDED = new NamespacedKey(plugin, "corpse-grounded");
        KEY_SUPPRESS_NEXT_CORPSE = new NamespacedKey(plugin, "suppress-next-corpse");
        KEY_EXPIRES_AT = new NamespacedKey(plugin, "expires-at");

        KEY_UNLOCK_AT = new NamespacedKey(plugin, "unlock-at");
        KEY_VISUAL_MODE = new NamespacedKey(plugin, "visual-mode");

        KEY_OWNER_NAME = new NamespacedKey(plugin, "owner-name");
        KEY_ALLOW_INTERACT = new NamespacedKey(plugin, "allow-interact");

        KEY_LEFT_GROUND = new NamespacedKey(plugin, "left-ground");

        KEY_PLAYER_MODEL_POSE = new NamespacedKey(plugin, "player-pose");
        KEY_CORPSE_SCALE = new NamespacedKey(plugin, "corpse-scale");

        KEY_MOB_TYPE = new NamespacedKey(plugin, "mob-type");
        KEY_MOB_BABY = new NamespacedKey(plugin, "mob-baby");
        KEY_VILLAGER_PROFESSION = new NamespacedKey(plugin, "villager-profession");
        KEY_VILLAGER_TYPE = new NamespacedKey(plugin, "villager-type");
        KEY_VILLAGER_LEVEL = new NamespacedKey(plugin, "villager-level");
        KEY_MOB_HITBOX_W = new NamespacedKey(plugin, "mob-hitbox-w");
        KEY_MOB_HITBOX_H = new NamespacedKey(plugin, "mob-hitbox-h");
        KEY_MYTHIC_MOB_ID = new NamespacedKey(plugin, "mythicmob-id");
        KEY_INTERACTION_ID = new NamespacedKey(plugin, "interaction-id");
    }
}
