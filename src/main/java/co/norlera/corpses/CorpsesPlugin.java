/*
 * Connects a host JavaPlugin to the corpse subsystems and gives them shared access to config, keys
 * and services. enable first loads the YAML config and copies the persistent-data keys into static
 * fields. It then builds the managers and probes the optional ProtocolLib and LibsDisguises
 * renderers, handing the results to the corpse manager. After that it registers listeners, loads
 * stored corpses, and builds the GUI studios and the command. disable stops the studios and
 * visuals, flushes storage, removes tagged corpse entities and clears most service references.
 * Config reads go through getConfig, and reloadConfig replaces that object and re-checks the
 * nameplate glyph warning.
 */
package co.norlera.corpses;

import co.norlera.corpses.admin.AdminGuiService;
import co.norlera.corpses.display.DisplayStudioService;
import co.norlera.corpses.displaypose.ItemDisplayPoseStudioService;
import co.norlera.corpses.managers.CorpseManager;
import co.norlera.corpses.managers.PoseManager;
import co.norlera.corpses.pose.PoseStudioService;
import co.norlera.corpses.storage.StorageManager;
import co.norlera.corpses.util.FilterService;
import co.norlera.corpses.util.TextCompat;

import java.io.File;
import java.util.UUID;
import java.util.logging.Logger;

import net.md_5.bungee.api.chat.BaseComponent;

import org.bukkit.NamespacedKey;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Helper/accessor used by subsystems and the GUI. It is not a Bukkit plugin
 * instance itself; it delegates to the owning {@link JavaPlugin}.
 */
public final class CorpsesPlugin {

    /**
     * These statics are null until enable copies them from CorpseKeys, so code that reads them
     * earlier sees null; being static, they are shared by every instance.
     */
    public static NamespacedKey KEY_IS_CORPSE, KEY_CORPSE_ID, KEY_POSE_NAME, KEY_POSE_OFFSET, KEY_GROUNDED;
    public static NamespacedKey KEY_SUPPRESS_NEXT_CORPSE;
    public static NamespacedKey KEY_EXPIRES_AT;
    public static NamespacedKey KEY_UNLOCK_AT;
    public static NamespacedKey KEY_ALLOW_INTERACT;

    public static NamespacedKey KEY_VISUAL_MODE;
    public static NamespacedKey KEY_OWNER_NAME;

    public static NamespacedKey KEY_PLAYER_MODEL_POSE;

    public static NamespacedKey KEY_CORPSE_SCALE;

    /**
     * Supplies the logger, data folder, server and bundled resources; configFile is read by
     * reloadConfig and written by saveConfigFile.
     */
    private final JavaPlugin owner;
    private final File configFile;

    /**
     * Holds the constructor's config until enable calls reloadConfig, after which each reload
     * replaces it wholesale.
     */
    private FileConfiguration config;

    private CorpseManager corpseManager;
    private PoseManager poseManager;
    private StorageManager storage;
    private FilterService filterService;
    private co.norlera.corpses.listeners.InteractListener interactListener;

    private co.norlera.corpses.hook.MythicMobsHook mythicMobs;

    private PoseStudioService poseStudio;
    private DisplayStudioService displayStudio;
    private ItemDisplayPoseStudioService itemDisplayPoseStudio;

    private co.norlera.corpses.visual.playermodel.PlayerModelVisuals playerModelVisualService;
    private co.norlera.corpses.visual.mobmodel.MobCorpseVisuals mobCorpseVisualService;
    /**
     * Records whether each backend reported isAvailable after enabling;
     * collectPlayerModelSetupWarnings reads these to explain fallbacks.
     */
    private boolean protocolLibPlayerRendererAvailable;
    private boolean libsDisguisesPlayerRendererAvailable;
    /**
     * Keeps the missing-Nexo warning to one log per config load; reloadConfig clears it so a
     * reload can warn again.
     */
    private boolean warnedMissingNexoNameplateSupport;
    private AdminGuiService adminGui;

    /**
     * Only stores references; no service, listener or key exists until enable runs.
     */
    public CorpsesPlugin(JavaPlugin owner, File configFile, FileConfiguration initialConfig) {
        this.owner = owner;
        this.configFile = configFile;
        this.config = initialConfig;
    }

    public void enable() {
        // The data folder and default file are ensured before reloadConfig so the load below reads
        // a real file on first run.
        ensureDefaultConfig();
        reloadConfig();
        getLogger().info("[DeadBody] Enabling...");
        // The copies below read CorpseKeys' static fields after init(owner) has run.
        co.norlera.corpses.util.CorpseKeys.init(owner);
        KEY_IS_CORPSE = co.norlera.corpses.util.CorpseKeys.KEY_IS_CORPSE;
        KEY_CORPSE_ID = co.norlera.corpses.util.CorpseKeys.KEY_CORPSE_ID;
        KEY_POSE_NAME = co.norlera.corpses.util.CorpseKeys.KEY_POSE_NAME;
        KEY_POSE_OFFSET = co.norlera.corpses.util.CorpseKeys.KEY_POSE_OFFSET;
        KEY_GROUNDED = co.norlera.corpses.util.CorpseKeys.KEY_GROUNDED;
        KEY_SUPPRESS_NEXT_CORPSE = co.norlera.corpses.util.CorpseKeys.KEY_SUPPRESS_NEXT_CORPSE;
        KEY_EXPIRES_AT = co.norlera.corpses.util.CorpseKeys.KEY_EXPIRES_AT;
        KEY_UNLOCK_AT = co.norlera.corpses.util.CorpseKeys.KEY_UNLOCK_AT;
        KEY_ALLOW_INTERACT = co.norlera.corpses.util.CorpseKeys.KEY_ALLOW_INTERACT;
        KEY_VISUAL_MODE = co.norlera.corpses.util.CorpseKeys.KEY_VISUAL_MODE;
        KEY_OWNER_NAME = co.norlera.corpses.util.CorpseKeys.KEY_OWNER_NAME;
        KEY_PLAYER_MODEL_POSE = co.norlera.corpses.util.CorpseKeys.KEY_PLAYER_MODEL_POSE;
        KEY_CORPSE_SCALE = co.norlera.corpses.util.CorpseKeys.KEY_CORPSE_SCALE;

        // Managers
        poseManager = new PoseManager(this);
        storage = new StorageManager(this);
        filterService = new FilterService(this);
        mythicMobs = new co.norlera.corpses.hook.MythicMobsHook(getLogger());
        corpseManager = new CorpseManager(this, poseManager, storage);

        // Both visual services start null; each is only set once its backend reports available.
        playerModelVisualService = null;
        mobCorpseVisualService = null;
        protocolLibPlayerRendererAvailable = false;
        libsDisguisesPlayerRendererAvailable = false;
        co.norlera.corpses.visual.playermodel.PlayerModelVisuals protocolLib = null;
        co.norlera.corpses.visual.playermodel.PlayerModelVisuals libsDisguises = null;
        // Each backend has its own try, so one failing does not block the other, and the outer try
        // also covers building the router.
        try {
            try {
                var pm = owner.getServer().getPluginManager();
                var proto = pm.getPlugin("ProtocolLib");
                if (proto != null && proto.isEnabled()) {
                    // Loading by name means this class is resolved only when ProtocolLib is
                    // present and enabled. Any Throwable, including linkage errors, is caught and
                    // logged.
                    Class<?> cls = Class.forName("co.norlera.corpses.visual.playermodel.PlayerModelVisualService");
                    Object inst = cls.getConstructor(CorpsesPlugin.class).newInstance(this);
                    // An instance that is not PlayerModelVisuals is skipped, leaving protocolLib
                    // null and the flag false.
                    if (inst instanceof co.norlera.corpses.visual.playermodel.PlayerModelVisuals svc) {
                        svc.enable();
                        protocolLib = svc;
                        protocolLibPlayerRendererAvailable = svc.isAvailable();
                    }
                }
            } catch (Throwable t) {
                getLogger().warning("Player-model visuals (ProtocolLib) failed to init: " + t.getMessage());
            }
            try {
                var pm = owner.getServer().getPluginManager();
                var ld = pm.getPlugin("LibsDisguises");
                if (ld != null && ld.isEnabled()) {
                    Class<?> cls = Class.forName("co.norlera.corpses.visual.playermodel.LibsDisguisesPlayerModelVisualService");
                    Object inst = cls.getConstructor(CorpsesPlugin.class).newInstance(this);
                    if (inst instanceof co.norlera.corpses.visual.playermodel.PlayerModelVisuals svc) {
                        svc.enable();
                        libsDisguises = svc;
                        libsDisguisesPlayerRendererAvailable = svc.isAvailable();
                    }
                }
            } catch (Throwable t) {
                getLogger().warning("Player-model visuals (LibsDisguises) failed to init: " + t.getMessage());
            }
            // The router receives both backends, either of which may be null. It is installed only
            // if it reports available; otherwise the field stays null.
            co.norlera.corpses.visual.playermodel.PlayerModelVisuals routed =
                new co.norlera.corpses.visual.playermodel.PlayerModelVisualRouter(this, libsDisguises, protocolLib);
            if (routed.isAvailable()) {
                playerModelVisualService = routed;
            }
        } catch (Throwable t) {
            getLogger().warning("Player-model visuals disabled: " + t.getMessage());
        }
        // The corpse manager is passed null when no player-model renderer is usable.
        corpseManager.setPlayerModelVisualService(playerModelVisualService);
        // Logs only when visuals.mode is PLAYER_MODEL, because it passes false to
        // collectPlayerModelSetupWarnings.
        logPlayerModelSetupWarningsIfNeeded();
        try {
            // Mob-corpse visuals need an enabled LibsDisguises. Any failure, or an unavailable
            // service, leaves mobCorpseVisualService null.
            final var pm = owner.getServer().getPluginManager();
            final var ld = pm.getPlugin("LibsDisguises");
            if (ld != null && ld.isEnabled()) {
                final co.norlera.corpses.visual.mobmodel.MobCorpseVisuals svc =
                    new co.norlera.corpses.visual.mobmodel.LibsDisguisesMobCorpseVisualService(this);
                svc.enable();
                if (svc.isAvailable()) {
                    mobCorpseVisualService = svc;
                }
            }
        } catch (Throwable t) {
            getLogger().warning("[DeadBody] Mob corpse visuals: failed to initialize: "
                + t.getClass().getSimpleName() + ": " + t.getMessage());
        }
        corpseManager.setMobCorpseVisualService(mobCorpseVisualService);

        // Listeners
        var pm = owner.getServer().getPluginManager();
        pm.registerEvents(new co.norlera.corpses.listeners.DeathListener(this, corpseManager), owner);
        pm.registerEvents(new co.norlera.corpses.listeners.MobDeathListener(this, corpseManager), owner);
        pm.registerEvents(interactListener = new co.norlera.corpses.listeners.InteractListener(this, corpseManager), owner);
        pm.registerEvents(new co.norlera.corpses.listeners.InventoryListener(this, corpseManager), owner);
        pm.registerEvents(new co.norlera.corpses.listeners.DamageListener(this, corpseManager), owner);
        pm.registerEvents(
            new co.norlera.corpses.listeners.EntitiesLoadListener(this),
            owner
        );

        // Startup storage load happens after other listeners/services are constructed
        storage.bind(corpseManager);
        // bind comes before loadOnStartup. When despawn.cleanup-on-startup is unset it defaults to
        // true, so StartupSweeper then runs after loading.
        storage.loadOnStartup(corpseManager);
        if (getConfig().getBoolean("despawn.cleanup-on-startup", true)) co.norlera.corpses.tasks.StartupSweeper.run(this, corpseManager);

        // GUI + Studios
        poseStudio = new PoseStudioService(this);
        itemDisplayPoseStudio = new ItemDisplayPoseStudioService(this);
        adminGui = new AdminGuiService(this, poseStudio, itemDisplayPoseStudio);

        // Register GUI listeners & services
        pm.registerEvents(poseStudio, owner);
        pm.registerEvents(itemDisplayPoseStudio, owner);

        displayStudio = new DisplayStudioService(this);
        pm.registerEvents(displayStudio, owner);

        pm.registerEvents(adminGui, owner);

        // Commands
        var cmd = owner.getCommand("deadbody");
        if (cmd != null) {
            var exec = new co.norlera.corpses.command.CorpsesCommand(
                this, adminGui, poseStudio, displayStudio, itemDisplayPoseStudio
            );
            cmd.setExecutor(exec);
            cmd.setTabCompleter(exec);
        } else {
            getLogger().warning("Command 'deadbody' is missing from plugin.yml; admin commands will be unavailable.");
        }

        getLogger().info("[DeadBody] Enabled.");
    }

    public void disable() {
        // Stop studio sessions before saving and removing corpses.
        try { if (poseStudio != null) poseStudio.shutdownAll(); } catch (Throwable ignored) {}
        try { if (displayStudio != null) displayStudio.shutdownAll(); } catch (Throwable ignored) {}
        try { if (itemDisplayPoseStudio != null) itemDisplayPoseStudio.shutdown(); } catch (Throwable ignored) {}
        try {
            if (playerModelVisualService != null) playerModelVisualService.disable();
            if (mobCorpseVisualService != null)   mobCorpseVisualService.disable();
        } catch (Throwable ignored) {}
        // Storage is saved before the sweep below removes corpse entities from the worlds.
        try { if (storage != null) storage.saveOnShutdown(corpseManager); } catch (Throwable t) { getLogger().warning("Storage flush failed: " + t.getMessage()); }
        try {
            // Removes every entity in each loaded world whose persistent data holds KEY_IS_CORPSE
            // as a BYTE. It reads the key from CorpseKeys directly.
            for (var w : org.bukkit.Bukkit.getWorlds()) {
                for (var e : w.getEntities()) {
                    if (e.getPersistentDataContainer().has(co.norlera.corpses.util.CorpseKeys.KEY_IS_CORPSE, org.bukkit.persistence.PersistentDataType.BYTE)) e.remove();
                }
            }
        } catch (Throwable ignored) {}
        // After this, those getters return null and spawnOfflineCorpse returns false.
        corpseManager = null; storage = null; adminGui = null; poseStudio = null; displayStudio = null;
        playerModelVisualService = null;
        mobCorpseVisualService = null;
        mythicMobs = null;
    }

    public void saveConfigFile() {
        // Does nothing if config or configFile is null; an IOException or other exception is
        // logged, not thrown.
        try { if (config != null && configFile != null) config.save(configFile); }
        catch (Exception ex) { getLogger().warning("Failed saving dead-body.yml: " + ex.getMessage()); }
    }

    public CorpseManager getCorpseManager() { return corpseManager; }
    public StorageManager getStorageManager() { return storage; }
    public PoseManager getPoseManager() { return poseManager; }
    public co.norlera.corpses.listeners.InteractListener getInteractListener() { return interactListener; }

    public AdminGuiService getAdminGui() { return adminGui; }
    public PoseStudioService getPoseStudio() { return poseStudio; }
    public DisplayStudioService getDisplayStudio() { return displayStudio; }
    public ItemDisplayPoseStudioService getItemDisplayPoseStudio() { return itemDisplayPoseStudio; }

    public co.norlera.corpses.visual.playermodel.PlayerModelVisuals getPlayerModelVisualService() {
        return playerModelVisualService;
    }

    /**
     * Sends a loud setup warning block to a single player when
     * compatible PLAYER_MODEL renderer support is missing.
     */
    public void sendPlayerModelSetupWarnings(org.bukkit.entity.Player player) {
        if (player == null) return;
        // Passing true gathers warnings even when visuals.mode is not PLAYER_MODEL, so a player is
        // warned before choosing it.
        java.util.List<String> warnings = collectPlayerModelSetupWarnings(true);
        if (warnings.isEmpty()) return;
        for (int i = 0; i < warnings.size(); i++) {
            // The first line is the headline in bold red and the rest are yellow; each goes
            // through msg, so players also get the chat prefix.
            String prefix = (i == 0) ? "§c§l" : "§e";
            msg(player, prefix + warnings.get(i));
        }
    }

    public co.norlera.corpses.visual.mobmodel.MobCorpseVisuals getMobCorpseVisualService() {
        return mobCorpseVisualService;
    }

    public co.norlera.corpses.hook.MythicMobsHook getMythicMobsHook() { return mythicMobs; }

    public void reload() {
        // The config is reloaded first so the pose and filter reloads read the new values.
        reloadConfig();
        if (poseManager != null) poseManager.reload();
        if (filterService != null) filterService.reload();
    }

    private void logPlayerModelSetupWarningsIfNeeded() {
        // When the list is non-empty, the lines are framed by separator rows in the server log.
        java.util.List<String> warnings = collectPlayerModelSetupWarnings(false);
        if (warnings.isEmpty()) return;
        getLogger().warning("============================================================");
        for (String warning : warnings) getLogger().warning("[DeadBody] " + warning);
        getLogger().warning("============================================================");
    }

    private java.util.List<String> collectPlayerModelSetupWarnings(boolean assumePlayerModelSelected) {
        // Values are trimmed and upper-cased with Locale.ROOT, so " player_model " matches
        // PLAYER_MODEL. With false and mode ARMOR_STAND, an empty list is returned.
        String visualsMode = String.valueOf(getConfig().getString("visuals.mode", "ARMOR_STAND"))
            .trim().toUpperCase(java.util.Locale.ROOT);
        if (!assumePlayerModelSelected && !"PLAYER_MODEL".equals(visualsMode)) {
            return java.util.List.of();
        }

        String renderer = String.valueOf(getConfig().getString("visuals.player-model.renderer", "AUTO"))
            .trim().toUpperCase(java.util.Locale.ROOT);
        String sanity = String.valueOf(getConfig().getString("visuals.player-model.sanity-check", "LENIENT"))
            .trim().toUpperCase(java.util.Locale.ROOT);

        boolean libsReady = libsDisguisesPlayerRendererAvailable;
        boolean protocolReady = protocolLibPlayerRendererAvailable;
        // anyReady needs a router that is non-null and available. Every check after the early
        // return therefore runs with playerModelVisualService non-null.
        boolean anyReady = playerModelVisualService != null && playerModelVisualService.isAvailable();

        java.util.List<String> warnings = new java.util.ArrayList<>();

        // With no usable renderer, only these three lines are returned, and the renderer-specific
        // checks are skipped.
        if (!anyReady) {
            warnings.add("PLAYER_MODEL is selected, but no compatible renderer is available.");
            warnings.add("Neither LibsDisguises nor ProtocolLib is installed and working on this server. Dead Body will fall back to ARMOR_STAND.");
            warnings.add("Install Premium LibsDisguises for reliable full-body corpses, or switch visuals.mode to ARMOR_STAND / ITEM_DISPLAY.");
            return warnings;
        }

        // Example: renderer LIBSDISGUISES with only ProtocolLib ready adds two lines here plus the
        // three ProtocolLib-only lines below, five in all.
        if ("LIBSDISGUISES".equals(renderer) && !libsReady) {
            warnings.add("PLAYER_MODEL renderer is set to LIBSDISGUISES, but LibsDisguises is not available.");
            if (protocolReady) warnings.add("Dead Body will fall back to ProtocolLib-only packet rendering on this server.");
            else warnings.add("Dead Body will fall back to ARMOR_STAND until a compatible PLAYER_MODEL renderer is installed.");
        }
        if ("PROTOCOLLIB".equals(renderer) && !protocolReady) {
            warnings.add("PLAYER_MODEL renderer is set to PROTOCOLLIB, but ProtocolLib is not available.");
            if (libsReady) warnings.add("Dead Body will fall back to LibsDisguises on this server.");
            else warnings.add("Dead Body will fall back to ARMOR_STAND until a compatible PLAYER_MODEL renderer is installed.");
        }

        // Runs whatever the renderer setting is, so AUTO with only ProtocolLib still gets these
        // three lines.
        if (!libsReady && protocolReady) {
            warnings.add("LibsDisguises is not installed, so PLAYER_MODEL is using the ProtocolLib packet renderer only.");
            warnings.add("ProtocolLib-only player bodies are experimental and may show only the safety marker instead of a full body on some setups.");
            warnings.add("If you want reliable full-body corpses, install Premium LibsDisguises or use ARMOR_STAND / ITEM_DISPLAY.");
        }

        // STRICT matters only without LibsDisguises, and adds lines when the router reports its
        // packet structures are not OK.
        if (!libsReady && "STRICT".equals(sanity) && !playerModelVisualService.isPacketStructuresOk()) {
            warnings.add("ProtocolLib sanity-check failed in STRICT mode for PLAYER_MODEL.");
            warnings.add("Dead Body will fall back to ARMOR_STAND until you install LibsDisguises or change visuals.player-model.sanity-check to LENIENT / OFF.");
        }

        return warnings;
    }

    public org.bukkit.plugin.java.JavaPlugin owningPlugin() { return owner; }
    public Logger getLogger() { return owner.getLogger(); }
    /**
     * Builds a key namespaced to the owning plugin; the result is not cached.
     */
    public NamespacedKey key(String key) { return new NamespacedKey(owner, key); }
    public File getDataFolder() { return owner.getDataFolder(); }
    public FileConfiguration getConfig() { return config; }
    public void reloadConfig() {
        // Reads the file fresh from disk each call. The warning flag is cleared before the glyph
        // check, so that check can log again.
        config = YamlConfiguration.loadConfiguration(configFile);
        warnedMissingNexoNameplateSupport = false;
        logNameplateGlyphWarningsIfNeeded();
    }
    private void ensureDefaultConfig() {
        if (!owner.getDataFolder().exists()) {
            boolean ok = owner.getDataFolder().mkdirs();
            if (!ok) getLogger().warning("Could not create plugin data folder: " + owner.getDataFolder());
        }
        // saveResource with false never overwrites, and it copies the bundled resource whose name
        // matches the config file's name.
        if (!configFile.exists()) owner.saveResource(configFile.getName(), false);
    }

    public FilterService getFilterService() { return filterService; }

    public boolean isWorldEnabled(World world) {
        FileConfiguration c = getConfig();
        // Matching is exact and case-sensitive. With no worlds-enabled list, the list is empty and
        // every world is disabled.
        return c.getStringList("worlds-enabled").contains(world.getName());
    }

    public int getContainerSize() {
        // Clamps to 9..54: 60 gives 54, 5 gives 9 and 27 stays 27; a missing key gives 54.
        return Math.max(9, Math.min(54, getConfig().getInt("container-size", 54)));
    }

    public String formatTitle(String playerName) {
        // {player} is replaced before colour translation; the default format shows just the
        // player's name.
        String fmt = getConfig().getString("container-title-format", "{player}");
        return TextCompat.color(fmt.replace("{player}", playerName));
    }

    public String formatMobTitle(String mobName) {
        // With the default format, mob name Zombie gives "Zombie Body" before colour translation.
        String fmt = getConfig().getString("mob-corpses.container-title-format", "{mob} Body");
        return TextCompat.color(fmt.replace("{mob}", mobName));
    }

    /**
     * Passes the raw nameplate text through unchanged, so tags like
     * {@code <shift:...>} and {@code <glyph:...>} are kept; null becomes empty.
     */
    public String formatNameplateText(String rawText) {
        return rawText == null ? "" : rawText;
    }

    public double spawnYOffset() {
        // Falls back to -0.18 when spawn-y-offset is unset.
        return getConfig().getDouble("spawn-y-offset", -0.18);
    }

    // === Branding ===
    public String displayName() {
        return "Dead Body";
    }

    public String brandServer() {
        // Falls back to server.example when branding.server is unset; both title suffixes below
        // use this value.
        return getConfig().getString("branding.server", "server.example");
    }

    public void msg(CommandSender sender, String legacyMessage) {
        // Players receive the branded prefix; the console and other senders get the message alone.
        if (sender instanceof Player p) {
            TextCompat.send(p, chatPrefix(), legacyMessage);
        } else {
            TextCompat.send(sender, legacyMessage);
        }
    }

    public BaseComponent[] chatPrefix() {
        // Returns an empty array when branding.chat-prefix.enabled is false, so callers add no
        // prefix.
        if (!getConfig().getBoolean("branding.chat-prefix.enabled", true)) {
            return new BaseComponent[0];
        }
        // The icon, brackets flag, click URL, display name and server are passed to
        // TextCompat.brandedPrefix, each with its own default.
        String icon = getConfig().getString("branding.chat-prefix.icon", "\u2620");
        boolean brackets = getConfig().getBoolean("branding.chat-prefix.brackets", false);
        String clickUrl = getConfig().getString(
            "branding.chat-prefix.click-url",
            "https://resources.example/plugin-page/"
        );
        String server = brandServer();
        return TextCompat.brandedPrefix(icon, brackets, clickUrl, displayName(), server);
    }

    private void logNameplateGlyphWarningsIfNeeded() {
        // Warns only when the format has glyph or shift tags and Nexo is absent or disabled, and
        // only once until the next reloadConfig.
        String format = getConfiguredNameplateFormat();
        if (!containsNexoGlyphSyntax(format)) return;
        // Nexo counts as installed only if the plugin is present and also enabled.
        boolean nexoInstalled = owner.getServer().getPluginManager().getPlugin("Nexo") != null
            && owner.getServer().getPluginManager().getPlugin("Nexo").isEnabled();
        if (nexoInstalled) return;
        if (warnedMissingNexoNameplateSupport) return;
        warnedMissingNexoNameplateSupport = true;
        getLogger().warning("[DeadBody] visuals.nameplate.format contains Nexo glyph tags, but Nexo is not installed.");
        getLogger().warning("[DeadBody] Install Nexo to use <glyph:...>/<shift:...> tags, or use the final Unicode character directly.");
    }

    private String getConfiguredNameplateFormat() {
        try {
            // visuals.nameplate.format wins when present, even if it is blank. A null default
            // means a missing key falls through to the player-model path, and then to "".
            String format = getConfig().getString("visuals.nameplate.format", null);
            if (format != null) return String.valueOf(format).trim();
        } catch (Throwable ignored) {}
        try {
            return String.valueOf(getConfig().getString("visuals.player-model.nameplate.format", "")).trim();
        } catch (Throwable ignored) {}
        return "";
    }

    private boolean containsNexoGlyphSyntax(String text) {
        // Matching is case-insensitive, so "<GLYPH:skull>" counts, while null or blank text never
        // does.
        if (text == null || text.isBlank()) return false;
        String lower = text.toLowerCase(java.util.Locale.ROOT);
        return lower.contains("<glyph:") || lower.contains("<shift:");
    }

    // GUI/HELP/console cosmetics
    public boolean showGuiBranding() { return getConfig().getBoolean("branding.show-in-gui", true); }
    public boolean showHelpBranding() { return getConfig().getBoolean("branding.show-in-help", true); }
    public boolean showConsoleBranding() { return getConfig().getBoolean("branding.show-in-console", true); }

    public String guiTitleSuffix() {
        // Example: with defaults this yields " §7(server.example)"; it is empty when GUI branding
        // is off or the server name is blank.
        if (!showGuiBranding()) return "";
        String s = brandServer();
        return (s != null && !s.isBlank()) ? " §7(" + s + ")" : "";
    }

    public String helpTitleSuffix() {
        // Same as guiTitleSuffix, but gated by branding.show-in-help.
        if (!showHelpBranding()) return "";
        String s = brandServer();
        return (s != null && !s.isBlank()) ? " §7(" + s + ")" : "";
    }

    /** Spawns a corpse for an offline player; false if the corpse manager is not ready or nothing was spawned. */
    public boolean spawnOfflineCorpse(UUID playerId, String playerName, ItemStack[] contents, ItemStack[] armor, ItemStack offhand, org.bukkit.Location deathLoc) {
        // Guards calls made before enable or after disable; a non-null corpse from the manager
        // counts as success.
        if (corpseManager == null) return false;
        return corpseManager.spawnOfflineCorpse(playerId, playerName, contents, armor, offhand, deathLoc) != null;
    }
}
