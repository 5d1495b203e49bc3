/*
 * Chooses between two player-model rendering backends for corpses. It uses the one named by
 * visuals.player-model.renderer and falls back to the other, but a backend is chosen only if its
 * plugin is enabled and the backend reports itself available. Spawning goes only to the chosen
 * backend and is recomputed on every spawn. Disable, despawn, animated-despawn preparation,
 * re-render and move calls go to every non-null backend, each wrapped so that an error in one does
 * not stop the other.
 */
package co.norlera.corpses.visual.playermodel;

import co.norlera.corpses.CorpsesPlugin;

import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.entity.ArmorStand;
import org.bukkit.entity.Player;

public final class PlayerModelVisualRouter implements PlayerModelVisuals {

    /**
     * AUTO prefers LibsDisguises. The other two values try their named backend first, then fall
     * back to the other one.
     */
    public enum Renderer {
        AUTO,
        LIBSDISGUISES,
        PROTOCOLLIB
    }

    private final CorpsesPlugin plugin;
    private final PlayerModelVisuals libsDisguises;
    private final PlayerModelVisuals protocolLib;

    public PlayerModelVisualRouter(CorpsesPlugin plugin, PlayerModelVisuals libsDisguises, PlayerModelVisuals protocolLib) {
        this.plugin = plugin;
        this.libsDisguises = libsDisguises;
        this.protocolLib = protocolLib;
    }

    /**
     * Nothing to start here; the backends are used as they were passed in.
     */
    @Override
    public void enable() {
    }

    @Override
    public void disable() {
        try { if (libsDisguises != null) libsDisguises.disable(); } catch (Throwable ignored) {}
        try { if (protocolLib != null) protocolLib.disable(); } catch (Throwable ignored) {}
    }

    @Override
    public boolean isAvailable() {
        // True if at least one non-null backend reports itself available. Unlike pickRenderer,
        // this does not check whether the backing plugin is enabled.
        return (libsDisguises != null && libsDisguises.isAvailable()) || (protocolLib != null && protocolLib.isAvailable());
    }

    @Override
    public boolean isPacketStructuresOk() {
        // Only relevant for ProtocolLib
        try {
            // With no ProtocolLib backend, or if its check throws, the router reports the
            // structures as fine, so this check blocks nothing.
            if (protocolLib == null) return true;
            return protocolLib.isPacketStructuresOk();
        } catch (Throwable ignored) {
            return true;
        }
    }

    public Renderer getConfiguredRenderer() {
        // String.valueOf turns a null setting into "null", which fails valueOf like any unknown
        // name and yields AUTO. Surrounding spaces and case are ignored, so " protocollib "
        // selects PROTOCOLLIB.
        String raw = String.valueOf(plugin.getConfig().getString("visuals.player-model.renderer", "AUTO")).trim().toUpperCase();
        try { return Renderer.valueOf(raw); } catch (IllegalArgumentException ignored) { return Renderer.AUTO; }
    }

    /**
     * Returns null when neither backend passes all three tests: its plugin is enabled, the backend
     * is present, and it is available.
     */
    private PlayerModelVisuals pickRenderer() {
        Renderer cfg = getConfiguredRenderer();

        boolean libsEnabled = Bukkit.getPluginManager().isPluginEnabled("LibsDisguises");
        boolean protoEnabled = Bukkit.getPluginManager().isPluginEnabled("ProtocolLib");

        // Arrow-form cases do not fall through, so a case block that returns nothing drops to the
        // final return null.
        switch (cfg) {
            case AUTO -> {
                // Prefer LibsDisguises if available.
                if (libsEnabled && libsDisguises != null && libsDisguises.isAvailable()) return libsDisguises;
                if (protoEnabled && protocolLib != null && protocolLib.isAvailable()) return protocolLib;
            }
            case LIBSDISGUISES -> {
                if (libsEnabled && libsDisguises != null && libsDisguises.isAvailable()) return libsDisguises;
                // If forced and missing, try protocolLib as a fallback.
                if (protoEnabled && protocolLib != null && protocolLib.isAvailable()) return protocolLib;
            }
            case PROTOCOLLIB -> {
                if (protoEnabled && protocolLib != null && protocolLib.isAvailable()) return protocolLib;
                // If forced and missing, try libs as a fallback.
                if (libsEnabled && libsDisguises != null && libsDisguises.isAvailable()) return libsDisguises;
            }
        }

        return null;
    }

    @Override
    public void spawnWhenGrounded(UUID corpseId, ArmorStand anchor, Player deadPlayer) {
        PlayerModelVisuals picked = pickRenderer();
        // With no usable backend, the spawn is skipped without any log message.
        if (picked == null) return;

        if (plugin.getConfig().getBoolean("debug.log-spawns", false)) {
            plugin.getLogger().info("[Visuals] PLAYER_MODEL renderer: " + picked.getClass().getSimpleName());
        }

        picked.spawnWhenGrounded(corpseId, anchor, deadPlayer);
    }

    /**
     * This class does not record which backend spawned a corpse, and the choice may differ now if
     * the config or plugin state changed. The call therefore goes to both backends.
     */
    @Override
    public void despawn(UUID corpseId) {
        // Despawn on every backend; each one tracks corpses by id.
        try { if (libsDisguises != null) libsDisguises.despawn(corpseId); } catch (Throwable ignored) {}
        try { if (protocolLib != null) protocolLib.despawn(corpseId); } catch (Throwable ignored) {}
    }

    @Override
    public void prepareAnimatedDespawn(UUID corpseId, ArmorStand anchor) {
        try { if (libsDisguises != null) libsDisguises.prepareAnimatedDespawn(corpseId, anchor); } catch (Throwable ignored) {}
        try { if (protocolLib != null) protocolLib.prepareAnimatedDespawn(corpseId, anchor); } catch (Throwable ignored) {}
    }

    @Override
    public void ensureRendered(UUID corpseId, ArmorStand anchor) {
        try { if (libsDisguises != null) libsDisguises.ensureRendered(corpseId, anchor); } catch (Throwable ignored) {}
        try { if (protocolLib != null) protocolLib.ensureRendered(corpseId, anchor); } catch (Throwable ignored) {}
    }

    @Override
    public void moveRendered(UUID corpseId, Location location) {
        try { if (libsDisguises != null) libsDisguises.moveRendered(corpseId, location); } catch (Throwable ignored) {}
        try { if (protocolLib != null) protocolLib.moveRendered(corpseId, location); } catch (Throwable ignored) {}
    }
}
