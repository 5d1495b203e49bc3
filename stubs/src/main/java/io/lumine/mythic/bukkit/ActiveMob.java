// Stand-in for MythicMobs' ActiveMob: a living mythic mob and its type.
package io.lumine.mythic.bukkit;

public class ActiveMob {

    private final MythicMob type;

    ActiveMob(MythicMob type) {
        this.type = type;
    }

    public MythicMob getType() {
        return type;
    }
}
