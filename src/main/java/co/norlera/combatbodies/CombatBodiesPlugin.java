/*
 * Hosts a combat-logging module inside another JavaPlugin. It loads a YAML config from a given
 * file and builds the tag, proxy, logout and message services around one shared
 * CombatSessionManager. It then hooks them to the corpses plugin and registers listeners and
 * commands under the owning plugin. enable() sets the static instance, the config, the PDC keys,
 * the components, the listeners, the commands, the message timer and a proxy sweep, in that order,
 * and accessors return null until it has run. disable() stops the timer and sweeps proxies again,
 * and reload() re-reads the file before letting components refresh their settings.
 */
package co.norlera.combatbodies;

import co.norlera.combatbodies.combat.CombatMessageService;
import co.norlera.combatbodies.commands.CombatBodiesCommand;
import co.norlera.combatbodies.commands.LogoutCommand;
import co.norlera.combatbodies.corpses.CorpsesBridge;
import co.norlera.combatbodies.listeners.CombatDamageListener;
import co.norlera.combatbodies.listeners.DeathAndGamemodeExemptListener;
import co.norlera.combatbodies.listeners.LoginListener;
import co.norlera.combatbodies.listeners.LogoutListener;
import co.norlera.combatbodies.listeners.LogoutMovementListener;
import co.norlera.combatbodies.listeners.ProxyChunkLoadCleanupListener;
import co.norlera.combatbodies.listeners.ProxyCombustListener;
import co.norlera.combatbodies.listeners.ProxyDeathListener;
import co.norlera.combatbodies.listeners.SafeZoneListener;
import co.norlera.combatbodies.logout.LogoutManager;
import co.norlera.combatbodies.proxy.ProxyService;
import co.norlera.combatbodies.session.CombatSessionManager;
import co.norlera.combatbodies.tag.TagService;
import co.norlera.combatbodies.util.PDCKeys;
import co.norlera.corpses.CorpsesPlugin;

import java.io.File;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;

public final class CombatBodiesPlugin {
    /**
     * Static handle assigned at the start of enable(); it stays null before that and disable()
     * does not clear it.
     */
    private static CombatBodiesPlugin instance;

    private final JavaPlugin owner;
    private final File configFile;
    /**
     * The initialConfig passed to the constructor is only used until enable() reloads this field
     * from configFile.
     */
    private FileConfiguration config;
    private final CorpsesPlugin corpses;

    private CombatSessionManager sessionManager;
    private TagService tagService;
    private ProxyService proxyService;
    private LogoutManager logoutManager;

    private CorpsesBridge corpsesBridge;
    private CombatMessageService combatMessageService;

    public CombatBodiesPlugin(final JavaPlugin owner, final File configFile, final FileConfiguration initialConfig, final CorpsesPlugin corpses) {
        this.owner = owner;
        this.configFile = configFile;
        this.config = initialConfig;
        this.corpses = corpses;
    }

    public void enable() {
        instance = this;

        // Plugin data
        ensureDefaultConfig();
        // Runs after ensureDefaultConfig so that a default file copied on first start is what gets
        // loaded, replacing the constructor's initialConfig.
        reloadConfig();

        // PDC keys
        PDCKeys.init(owner);

        // Core components
        sessionManager = new CombatSessionManager(this);
        // Every service below shares the single sessionManager, and all must exist before
        // registerListeners and registerCommands, which pass these fields into listeners and
        // commands.
        tagService = new TagService(this, sessionManager);
        proxyService = new ProxyService(this, sessionManager);
        logoutManager = new LogoutManager(this, sessionManager);
        combatMessageService = new CombatMessageService(this, sessionManager, proxyService);

        // Corpses integration
        try {
            // The try builds the bridge once with the corpses plugin, and on any failure builds a
            // second one with null.
            corpsesBridge = new CorpsesBridge(this, corpses);
        } catch (Throwable t) {
            getLogger().log(Level.SEVERE, "Failed to initialize Dead Body bridge. Offline deaths will drop items on ground.", t);
            // Catching Throwable covers Errors as well as exceptions, and building a fallback
            // bridge means the death listener is never handed a null corpsesBridge.
            corpsesBridge = new CorpsesBridge(this, null);
        }

        // Listeners
        registerListeners();
        // Commands
        registerCommands();

        // Start the periodic combat message task
        combatMessageService.start();
        // Clean up any stray proxies
        proxyService.cleanUpStrayProxies();

        getLogger().info("[CombatBodies] Enabled.");
    }

    public void disable() {
        // The null checks let disable() run when enable() never ran or stopped before these
        // components were created.
        if (combatMessageService != null) combatMessageService.stop();
        if (proxyService != null) {
            // Proxies are swept here and again at the end of enable(), so leftovers from a
            // previous run are handled either way.
            proxyService.cleanUpStrayProxies();
        }
        getLogger().info("[CombatBodies] Disabled.");
    }

    /**
     * Assumes enable() has run, since the components are null before that. The config is reloaded
     * first so each component's reload() reads the new file.
     */
    public void reload() {
        reloadConfig();
        sessionManager.reload();
        tagService.reload();
        proxyService.reload();
    }

    public JavaPlugin owningPlugin() { return owner; }

    public Logger getLogger() { return owner.getLogger(); }

    public FileConfiguration getConfig() { return config; }

    /**
     * Bukkit's loadConfiguration yields an empty configuration for a missing or unparsable file
     * rather than throwing, so callers then fall back to their defaults.
     */
    public void reloadConfig() {
        // reloadConfig() assigns a new object; components read it through getConfig().
        this.config = YamlConfiguration.loadConfiguration(configFile);
    }

    /**
     * Does nothing when either field is null, and a write failure is logged instead of propagated.
     */
    public void saveConfigFile() {
        try {
            if (config != null && configFile != null) config.save(configFile);
        } catch (Exception ex) {
            getLogger().warning("Failed saving combat-bodies.yml: " + ex.getMessage());
        }
    }

    /**
     * saveResource writes into the owner's data folder under the given name, so this assumes
     * configFile sits directly in that folder. The false flag plus the exists check mean an
     * existing file is never overwritten.
     */
    private void ensureDefaultConfig() {
        if (!owner.getDataFolder().exists()) {
            if (!owner.getDataFolder().mkdirs()) {
                getLogger().warning("Could not create plugin data folder: " + owner.getDataFolder());
            }
        }
        if (!configFile.exists()) {
            owner.saveResource(configFile.getName(), false);
        }
    }

    /**
     * Everything is registered under the owning plugin, so these handlers share its lifecycle.
     */
    private void registerListeners() {
        PluginManager pm = Bukkit.getPluginManager();

        pm.registerEvents(new CombatDamageListener(this, tagService, logoutManager, combatMessageService), owner);
        pm.registerEvents(new LogoutListener(this, sessionManager, proxyService, logoutManager), owner);
        pm.registerEvents(new LogoutMovementListener(logoutManager), owner);
        pm.registerEvents(new DeathAndGamemodeExemptListener(sessionManager, logoutManager, combatMessageService), owner);
        pm.registerEvents(new SafeZoneListener(this, sessionManager, logoutManager, combatMessageService), owner);
        pm.registerEvents(new ProxyDeathListener(this, sessionManager, proxyService, corpsesBridge), owner);
        pm.registerEvents(new ProxyCombustListener(), owner);
        pm.registerEvents(new LoginListener(this, sessionManager), owner);
        pm.registerEvents(new ProxyChunkLoadCleanupListener(sessionManager), owner);
    }

    /**
     * getCommand returns null for a command the owner's plugin.yml does not declare, and such
     * commands are skipped without a log line.
     */
    private void registerCommands() {
        PluginCommand logoutCmd = owner.getCommand("logout");
        if (logoutCmd != null) {
            logoutCmd.setExecutor(new LogoutCommand(logoutManager));
        }

        PluginCommand cbCmd = owner.getCommand("combatbodies");
        if (cbCmd != null) {
            CombatBodiesCommand admin = new CombatBodiesCommand(this, sessionManager, proxyService);
            cbCmd.setExecutor(admin);
            // One object serves as both executor and tab completer for the admin command.
            cbCmd.setTabCompleter(admin);
        }
    }

    // --- Accessors ---
    public static CombatBodiesPlugin getInstance() { return instance; }

    /**
     * Each getter returns null until enable() has built its component.
     */
    public CombatSessionManager getSessionManager() { return sessionManager; }
    public TagService getTagService() { return tagService; }
    public ProxyService getProxyService() { return proxyService; }
    public LogoutManager getLogoutManager() { return logoutManager; }
    public CorpsesBridge getCorpsesBridge() { return corpsesBridge; }
    public CorpsesPlugin getCorpsesPlugin() { return corpses; }
    public CombatMessageService getCombatMessageService() { return combatMessageService; }
}
