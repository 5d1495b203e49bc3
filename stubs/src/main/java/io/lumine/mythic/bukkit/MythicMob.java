// Stand-in for MythicMobs' MythicMob: a configured mob type with its internal and display names.
package io.lumine.mythic.bukkit;

public class MythicMob {

    private final String internalName;
    private final String displayName;

    MythicMob(String internalName, String displayName) {
        this.internalName = internalName;
        this.displayName = displayName;
    }

    public String getInternalName() {
        return internalName;
    }

    public String getDisplayName() {
        return displayName;
    }
}
