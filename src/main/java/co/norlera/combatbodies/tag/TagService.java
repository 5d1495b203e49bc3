/*
 * Gates combat tagging on three config switches and hands tagging and the combat check to
 * CombatSessionManager. The master switch is combined with each per-source switch, so turning it
 * off disables both PvP and PvE tagging. tagPlayer consults none of the flags, so checking
 * shouldTagPvp or shouldTagPve is left to the caller.
 */
package co.norlera.combatbodies.tag;

import co.norlera.combatbodies.CombatBodiesPlugin;
import co.norlera.combatbodies.session.CombatSessionManager;

import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;

public final class TagService {

    private final CombatBodiesPlugin plugin;
    private final CombatSessionManager sessionManager;

    /**
     * Read at construction and again by reload().
     */
    private boolean enabled;
    private boolean tagOnPvp;
    private boolean tagOnPve;

    public TagService(CombatBodiesPlugin plugin, CombatSessionManager sessionManager) {
        this.plugin = plugin;
        this.sessionManager = sessionManager;
        reload();
    }

    public void reload() {
        FileConfiguration cfg = plugin.getConfig();
        // Every switch defaults to true when its key is missing.
        this.enabled = cfg.getBoolean("combat-tag.enabled", true);
        this.tagOnPvp = cfg.getBoolean("combat-tag.tag-on-pvp", true);
        this.tagOnPve = cfg.getBoolean("combat-tag.tag-on-pve", true);
    }

    public void tagPlayer(Player player) {
        sessionManager.tag(player);
    }

    public boolean shouldTagPvp() {
        return enabled && tagOnPvp;
    }

    public boolean shouldTagPve() {
        return enabled && tagOnPve;
    }

    public boolean isInCombat(Player player) {
        return sessionManager.isInCombat(player);
    }
}
