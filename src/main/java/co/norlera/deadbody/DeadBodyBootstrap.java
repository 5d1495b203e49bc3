/*
 * Plugin entry point that starts two internal modules, each with its own YAML file in the data
 * folder. On enable it first moves data from a legacy folder and legacy file names, writes any
 * missing default configs, and prints an optional console banner. It then starts the corpse module
 * and, if combat-bodies.yml enables it, the combat-logging module, which is given the corpse
 * module. When combat logging is off, the logout and combatbodies commands only reply that it is
 * disabled. On disable the modules are shut down in reverse order and their references are
 * cleared.
 */
package co.norlera.deadbody;

import co.norlera.combatbodies.CombatBodiesPlugin;
import co.norlera.corpses.CorpsesPlugin;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Locale;
import java.util.logging.Logger;

import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Entry point that runs the internal plugins:
 * <ul>
 *   <li>{@link CorpsesPlugin}</li>
 *   <li>{@link CombatBodiesPlugin}</li>
 * </ul>
 */
public final class DeadBodyBootstrap extends JavaPlugin {

    /**
     * Both are set in onEnable and cleared in onDisable. combatBodies stays null when combat
     * logging is off, and onDisable relies on that null.
     */
    private CorpsesPlugin deadBody;
    private CombatBodiesPlugin combatBodies;

    /**
     * Order matters here. Migration must run before ensureResource, because ensureResource creates
     * the data folder and a default dead-body.yml. After that, the legacy folder would no longer
     * be moved and corpses.yml would no longer be renamed.
     */
    @Override
    public void onEnable() {
        // Migrate legacy data folder ("plugins/Corpses") if it exists.
        migrateLegacyData();

        // Ensure configs exist.
        ensureResource("dead-body.yml");
        ensureResource("combat-bodies.yml");

        // --- Dead Body ---
        File deadCfgFile = new File(getDataFolder(), "dead-body.yml");
        // Loaded straight from the file rather than through getConfig. This same file and
        // configuration are handed to CorpsesPlugin, and the banner reads its branding keys from
        // them.
        FileConfiguration deadCfg = YamlConfiguration.loadConfiguration(deadCfgFile);
        printStartupBanner(deadCfg);

        deadBody = new CorpsesPlugin(this, deadCfgFile, deadCfg);
        deadBody.enable();

        // --- Combat Logging (optional) ---
        File cbCfgFile = new File(getDataFolder(), "combat-bodies.yml");
        FileConfiguration cbCfg = YamlConfiguration.loadConfiguration(cbCfgFile);

        // A missing key counts as true, so combat logging is on by default.
        boolean enabled = cbCfg.getBoolean("enabled", true);
        if (enabled) {
            // The corpse module is already enabled at this point, because the combat module
            // receives it at construction.
            combatBodies = new CombatBodiesPlugin(this, cbCfgFile, cbCfg, deadBody);
            combatBodies.enable();
            getLogger().info("Dead Body enabled. Combat logging: ON.");
        } else {
            // Commands bound here give a reply while their module is not running.
            registerCombatDisabledCommands();
            getLogger().info("Dead Body enabled. Combat logging: OFF.");
        }
    }

    @Override
    public void onDisable() {
        // Shutdown runs in reverse of startup: the combat module stops first, while the corpse
        // module it was given is still enabled. Each shutdown is caught on its own, so a failure
        // in one still lets the other run. The fields are then nulled, so a second call does
        // nothing.
        if (combatBodies != null) {
            try { combatBodies.disable(); } catch (Throwable t) { getLogger().severe("Error disabling combat logging: " + t.getMessage()); t.printStackTrace(); }
            combatBodies = null;
        }
        if (deadBody != null) {
            try { deadBody.disable(); } catch (Throwable t) { getLogger().severe("Error disabling Dead Body: " + t.getMessage()); t.printStackTrace(); }
            deadBody = null;
        }
    }

    private void ensureResource(String name) {
        // The data folder is created on demand. If that fails, a warning is logged and
        // saveResource is still attempted.
        if (!getDataFolder().exists() && !getDataFolder().mkdirs()) {
            getLogger().warning("Could not create plugin data folder: " + getDataFolder());
        }
        File out = new File(getDataFolder(), name);
        // Existing files are never touched, so user edits survive; the false flag also forbids
        // overwriting.
        if (!out.exists()) saveResource(name, false);
    }

    /**
     * Migration is best-effort: any error is swallowed, and startup continues with whatever files
     * exist.
     */
    private void migrateLegacyData() {
        try {
            File newFolder = getDataFolder();
            File pluginsDir = newFolder.getParentFile();
            if (pluginsDir == null) return;

            File oldFolderExact = new File(pluginsDir, "Corpses");
            File oldFolderLower = new File(pluginsDir, "corpses");

            // The exact-case name is checked before the lowercase one; if neither exists, there is
            // nothing to migrate.
            File oldFolder = oldFolderExact.exists() ? oldFolderExact : (oldFolderLower.exists() ? oldFolderLower : null);
            if (oldFolder == null) return;

            // If the new folder doesn't exist yet, move the old folder into place.
            if (!newFolder.exists()) {
                // If renameTo fails, the contents are copied instead. The old folder is left in
                // place.
                boolean ok = oldFolder.renameTo(newFolder);
                if (!ok) {
                    // Rename failed; fall back to copy.
                    copyFolder(oldFolder, newFolder);
                }
            }

            // Rename config/db if we still have only the old names.
            File oldCfg = new File(newFolder, "corpses.yml");
            File newCfg = new File(newFolder, "dead-body.yml");
            // Runs only when the new name is absent, so an existing dead-body.yml is never
            // replaced. If renaming fails, the copy keeps the old file as well.
            if (!newCfg.exists() && oldCfg.exists()) {
                boolean ok = oldCfg.renameTo(newCfg);
                if (!ok) {
                    try { Files.copy(oldCfg.toPath(), newCfg.toPath()); } catch (Exception ignored) {}
                }
            }

            File oldDb = new File(newFolder, "corpses.db.yml");
            File newDb = new File(newFolder, "dead-body.db.yml");
            // The same rule applies to the data file: act only when the new name is missing, and
            // copy if renaming fails.
            if (!newDb.exists() && oldDb.exists()) {
                boolean ok = oldDb.renameTo(newDb);
                if (!ok) {
                    try { Files.copy(oldDb.toPath(), newDb.toPath()); } catch (Exception ignored) {}
                }
            }
        } catch (Throwable ignored) {
            // Best-effort migration only.
        }
    }

    /**
     * Copies directories recursively and overwrites same-named files in dest. It stops without
     * error if dest cannot be created or src cannot be listed; listFiles returns null when src is
     * not a readable directory. An IOException from a file copy aborts the rest and reaches the
     * catch in migrateLegacyData.
     */
    private void copyFolder(File src, File dest) throws IOException {
        if (src == null || dest == null) return;
        if (!dest.exists() && !dest.mkdirs()) return;

        File[] files = src.listFiles();
        if (files == null) return;

        for (File f : files) {
            File out = new File(dest, f.getName());
            if (f.isDirectory()) {
                copyFolder(f, out);
            } else {
                Files.copy(f.toPath(), out.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    /**
     * Each command is bound only if getCommand finds it. Otherwise it is skipped.
     */
    private void registerCombatDisabledCommands() {
        var logoutCmd = getCommand("logout");
        if (logoutCmd != null) {
            logoutCmd.setExecutor((sender, command, label, args) -> {
                sender.sendMessage("§cCombat logging is disabled. §7Enable it in §ecombat-bodies.yml§7 (enabled: true).");
                return true;
            });
        }

        var cbCmd = getCommand("combatbodies");
        if (cbCmd != null) {
            cbCmd.setExecutor((sender, command, label, args) -> {
                sender.sendMessage("§cCombat logging is disabled. §7Enable it in §ecombat-bodies.yml§7 (enabled: true).");
                return true;
            });
        }
    }

    /**
     * Supplies the escape codes used to color the banner. PLAIN returns empty strings, so the
     * banner prints without color; ANSI and LEGACY return the same codes.
     */
    private enum ConsoleColorMode {
        ANSI,
        PLAIN,
        LEGACY;

        /**
         * Null, blank or unknown values give ANSI, and NONE gives PLAIN. Otherwise the name is
         * matched without regard to case or spaces, so " plain " gives PLAIN.
         */
        static ConsoleColorMode parse(String raw) {
            if (raw == null) return ANSI;
            String s = raw.trim().toUpperCase(Locale.ROOT);
            if (s.isEmpty()) return ANSI;
            if (s.equals("NONE")) return PLAIN;
            try {
                return ConsoleColorMode.valueOf(s);
            } catch (IllegalArgumentException ex) {
                return ANSI;
            }
        }

        String gray() {
            return switch (this) {
                case ANSI -> "\u001B[90m";
                case PLAIN -> "";
                case LEGACY -> "\u001B[90m";
            };
        }

        String red() {
            return switch (this) {
                case ANSI -> "\u001B[91m";
                case PLAIN -> "";
                case LEGACY -> "\u001B[91m";
            };
        }

        String reset() {
            return switch (this) {
                case ANSI -> "\u001B[0m";
                case PLAIN -> "";
                case LEGACY -> "\u001B[0m";
            };
        }
    }

    /**
     * Prints a console banner.
     * Can be disabled with: branding.show-in-console: false in dead-body.yml
     * Colors: branding.console-banner.color-mode (ANSI | LEGACY | PLAIN)
     */
    private void printStartupBanner(FileConfiguration cfg) {
        // Setting this to false skips the whole banner, blank lines included.
        boolean show = cfg.getBoolean("branding.show-in-console", true);
        if (!show) return;

        String server = cfg.getString("branding.server", "server.example");
        String version = getDescription().getVersion();

        // Missing or unrecognized values fall back to ANSI through parse.
        ConsoleColorMode colorMode = ConsoleColorMode.parse(
                cfg.getString("branding.console-banner.color-mode", "ANSI")
        );
        String g = colorMode.gray();
        String r = colorMode.red();
        String x = colorMode.reset();

        Logger log = getLogger();
        log.info(" ");

        // Every row starts in gray, some switch to red partway through, and each ends with a reset
        // so the color does not carry into later log lines.
        String[] body = {
                g + "\u2800\u2800\u2800\u2800\u2800\u2800\u2800\u2800\u2800\u28c0\u28c4\u2800\u2800\u2800\u2800\u2800\u2800\u2800\u2800\u2800" + x,
                g + "\u2800\u2800\u2800\u28c0\u28e4\u28c4\u2800\u2800\u28b8\u2841\u2808\u28b3\u2844\u2800\u2800\u2800\u2800\u2800\u2800\u2800" + x,
                g + "\u2880\u2874\u281f\u2801\u2800\u2839\u28e6\u2800\u2808\u28b7\u2840\u2800\u2839\u28c6\u2800\u2800\u2800\u2800\u2800\u2800" + x,
                g + "\u2818\u28e7\u2840\u2800\u2800\u2800\u28b8\u28f7\u28e0\u2834\u2813\u2800\u2800\u28f9\u2800\u2800\u2800\u2800\u2800\u2800" + x,
                g + "\u2800\u2808\u2833\u28e4\u28e4\u283e" + g + "\u281b\u2809\u2801\u28c0" + g + "\u2800\u28e0\u281e\u2801\u2800\u2800\u2800\u2800\u2800\u2800" + x,
                g + "\u2800\u2880\u28e4\u281e\u280b" + r + "\u28aa\u28fe\u28ff\u28ff\u2803" + g + "\u2838\u28c7\u2800\u2800\u2800\u2800\u2800\u2800\u2800\u2800" + x,
                g + "\u2800\u284f\u2800\u2800\u28c0\u28cc" + r + "\u2839\u28bf\u281f\u2819" + g + "\u2800\u2818\u28e6\u28c0\u28c0\u28c0\u28c0\u2800\u2800\u2800" + x,
                g + "\u2800\u28ff\u2800\u2800\u28f7\u2819\u28e6\u2800\u2800\u2800\u2800\u2800\u2800\u2800\u2809\u2808\u2809\u28b9\u2844\u2800" + x,
                g + "\u2800\u28b8\u2844\u2800\u28b9\u2800\u2818\u28c7\u2800\u2800\u28a0\u2844\u2824\u28a4\u28a4\u2844\u2800\u2800\u28e7\u2800" + x,
                g + "\u2800\u2800\u2813\u2812\u280b\u2800\u2800\u28b9\u2844\u2800\u2800\u28b7\u2800\u2800\u2800\u28e7\u2800\u2800\u28b8\u2846" + x,
                g + "\u2800\u2800\u2800\u2800\u2800\u2800\u2880\u287c\u2803\u2800\u2800\u2838\u2847\u2800\u2800\u28b8\u2846\u2800\u28c0\u2847" + x,
                g + "\u2800\u2800\u2800\u2800\u2880\u2874\u280b\u2800\u2800\u2880\u2874\u281e\u2801\u2800\u2800\u2800\u2819\u280b\u2809\u2800" + x,
                g + "\u2800\u2800\u2800\u2800\u2808\u28b7\u28c0\u28e4\u281e\u280b\u2800\u2800\u2800\u2800\u2800\u2800\u2800\u2800\u2800\u2800" + x
        };

        // Indexed in step with body. An empty entry means the matching body row prints alone.
        String[] title = {
                "",
                "####   #####   ###   #### ",
                "#   #  #      #   #  #   #",
                "#   #  ####   #####  #   #",
                "#   #  #      #   #  #   #",
                "####   #####  #   #  #### ",
                "",
                "####    ###   ####   #   #",
                "#   #  #   #  #   #   # # ",
                "####   #   #  #   #    #  ",
                "#   #  #   #  #   #    #  ",
                "####    ###   ####     #  ",
                ""
        };

        String gap = "     ";

        // The body array drives the loop, and a title index past its end counts as empty. For
        // example, i=0 has title "", so only the body row prints; i=1 prints the body row, five
        // spaces, then the red title row and a reset.
        for (int i = 0; i < body.length; i++) {
            String t = (i < title.length) ? title[i] : "";
            if (t != null && !t.isEmpty()) {
                log.info(body[i] + gap + r + t + x);
            } else {
                log.info(body[i]);
            }
        }

        log.info(" ");
        // The closing line shows the configured server label and the version from the plugin
        // description.
        log.info(g + server + " | " + r + "Dead Body" + g + " v" + version + x);
        log.info(" ");
    }
}
