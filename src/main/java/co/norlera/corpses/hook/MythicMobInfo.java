/*
 * Holds a mob's internal and display names; bestName uses the display name unless it is null or
 * blank.
 */
package co.norlera.corpses.hook;

public record MythicMobInfo(String internalName, String displayName) {
    public String bestName() {
        return (displayName != null && !displayName.isBlank()) ? displayName : internalName;
    }
}
