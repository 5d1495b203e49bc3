// Stand-in for LibsDisguises' DisguiseType: a player and the mob types of the stand-in server.
package me.libraryaddict.disguise.disguisetypes;

public enum DisguiseType {
    PLAYER,
    PIG,
    VILLAGER,
    ZOMBIE,
    DROWNED,
    PIGLIN,
    PILLAGER,
    SKELETON,
    WITHER_SKELETON,
    CREEPER,
    SPIDER,
    ENDERMAN,
    ENDER_DRAGON
}
