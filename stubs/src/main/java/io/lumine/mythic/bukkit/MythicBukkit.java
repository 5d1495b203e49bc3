// Stand-in for MythicMobs' MythicBukkit: the entry point to its mob manager.
package io.lumine.mythic.bukkit;

public class MythicBukkit {

    private static final MythicBukkit instance = new MythicBukkit();

    private final MobManager mobManager = new MobManager();

    public static MythicBukkit inst() {
        return instance;
    }

    public MobManager getMobManager() {
        return mobManager;
    }
}
