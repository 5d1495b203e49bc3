/*
 * Handles the /deadbody command and its tab completion by checking permissions and then routing
 * the first argument to a subcommand branch. The interactive branches hand the player to one of
 * the four services given to the constructor. The list, clearnear and kill branches fetch the
 * plugin's corpse manager on each call and stop with a message if it is null. The debug branch
 * turns a 0–5 level into boolean flags, writes them into this plugin's config and, when the
 * CombatBodiesPlugin instance exists, into that plugin's config too, then saves and reloads each
 * config. Every path returns true, so Bukkit never falls back to the command's usage text.
 */
package co.norlera.corpses.command;

import co.norlera.combatbodies.CombatBodiesPlugin;
import co.norlera.corpses.CorpsesPlugin;
import co.norlera.corpses.admin.AdminGuiService;
import co.norlera.corpses.display.DisplayStudioService;
import co.norlera.corpses.displaypose.ItemDisplayPoseStudioService;
import co.norlera.corpses.pose.PoseStudioService;
import co.norlera.corpses.util.TextCompat;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

/**
 * Each subcommand is gated by its own node plus the base command node. Tab completion uses the
 * same has check to hide subcommands the sender could not run, except the pose branch, which also
 * needs a player sender.
 */
public final class CorpsesCommand implements CommandExecutor, TabCompleter {

    /**
     * The only node checked by the debug subcommand, and accepted in place of any other node by
     * has.
     */
    private static final String PERM_ADMIN = "deadbody.admin";
    /**
     * Needed before any subcommand runs and before any completion is offered.
     */
    private static final String PERM_COMMAND = "deadbody.command";
    private static final String PERM_GUI = "deadbody.gui";
    private static final String PERM_DISPLAY = "deadbody.display";
    private static final String PERM_ITEMPOSE = "deadbody.itempose";
    private static final String PERM_RELOAD = "deadbody.reload";
    private static final String PERM_LIST = "deadbody.list";
    private static final String PERM_CLEARNEAR = "deadbody.clearnear";
    private static final String PERM_KILL = "deadbody.kill";
    private static final String PERM_POSE = "deadbody.pose";

    private final CorpsesPlugin plugin;
    private final AdminGuiService gui;
    private final PoseStudioService poseStudio;
    /**
     * May be null; the display branch reports that the studio is not ready instead of calling it.
     */
    private final DisplayStudioService displayStudio;
    /**
     * May be null; the itempose branch checks for null before it reads any action argument.
     */
    private final ItemDisplayPoseStudioService itemDisplayPoseStudio;

    public CorpsesCommand(CorpsesPlugin plugin,
                          AdminGuiService gui,
                          PoseStudioService poseStudio,
                          DisplayStudioService displayStudio,
                          ItemDisplayPoseStudioService itemDisplayPoseStudio) {
        this.plugin = plugin;
        this.gui = gui;
        this.poseStudio = poseStudio;
        this.displayStudio = displayStudio;
        this.itemDisplayPoseStudio = itemDisplayPoseStudio;
    }

    /**
     * Lowercases args[0] with Locale.ROOT, so "GUI" and "gui" reach the same case whatever the
     * server's default locale is. An empty argument list or an unknown first word shows the help
     * text.
     */
    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!require(sender, PERM_COMMAND)) return true;

        if (args.length == 0) {
            sendHelp(sender);
            return true;
        }

        String sub = args[0].toLowerCase(Locale.ROOT);
        switch (sub) {
            case "help" -> {
                sendHelp(sender);
                return true;
            }

            case "gui" -> {
                if (!require(sender, PERM_GUI)) return true;
                // The permission is checked before the sender type, so a console without the node
                // is told No permission rather than Players only.
                if (sender instanceof Player p) {
                    gui.openMain(p);
                    return true;
                }
                plugin.msg(sender, "§cPlayers only.");
                return true;
            }

            case "display", "displaystudio" -> {
                if (!require(sender, PERM_DISPLAY)) return true;
                if (sender instanceof Player p) {
                    if (displayStudio == null) {
                        plugin.msg(sender, "§cDisplay studio not ready.");
                        return true;
                    }
                    displayStudio.start(p);
                    return true;
                }
                plugin.msg(sender, "§cPlayers only.");
                return true;
            }

            // ItemDisplay pose studio: per-pose ItemDisplay model editing
            case "itempose", "itemdisplaypose", "displaypose" -> {
                if (!require(sender, PERM_ITEMPOSE)) return true;
                if (sender instanceof Player p) {
                    if (itemDisplayPoseStudio == null) {
                        plugin.msg(sender, "§cItemDisplay pose studio not ready.");
                        return true;
                    }

                    // /deadbody itempose (no args) -> quick usage
                    if (args.length == 1) {
                        plugin.msg(sender, "§eUsage: /deadbody itempose <create|edit|save|cancel|list> ...");
                        plugin.msg(sender, "§7Tip: open the Admin GUI → Poses → ItemDisplay Pose Studio.");
                        return true;
                    }

                    String action = args[1].toLowerCase(Locale.ROOT);
                    switch (action) {
                        // Both create and edit call startEdit. Only args[2] becomes the pose name,
                        // so any further words are ignored.
                        case "create", "edit" -> {
                            if (args.length < 3) {
                                plugin.msg(sender, "§cUsage: /deadbody itempose " + action + " <poseName>");
                                return true;
                            }
                            String name = args[2];
                            itemDisplayPoseStudio.startEdit(p, name);
                            return true;
                        }
                        // Save and cancel need no further arguments, and any extra words after
                        // them are ignored.
                        case "save" -> {
                            itemDisplayPoseStudio.forceSave(p);
                            return true;
                        }
                        case "cancel" -> {
                            itemDisplayPoseStudio.forceCancel(p);
                            return true;
                        }
                        case "list" -> {
                            // Simple list from config ("poses" entries that have either item-display or visual-mode=ITEM_DISPLAY)
                            java.util.List<java.util.Map<?, ?>> poses = plugin.getConfig().getMapList("poses");
                            java.util.List<String> names = new java.util.ArrayList<>();

                            // Entries with no name are skipped. The visual-mode value is compared
                            // ignoring case, so item_display also counts. Names keep the order of
                            // the config list: {name: sit, item-display: ...} is listed, while
                            // {name: lie, visual-mode: other} is not.
                            for (Object o : poses) {
                                if (!(o instanceof java.util.Map<?, ?> m)) continue;
                                Object nm = m.get("name");
                                if (nm == null) continue;
                                Object id = m.get("item-display");
                                Object vm = m.get("visual-mode");
                                if (id != null || (vm != null && String.valueOf(vm).equalsIgnoreCase("ITEM_DISPLAY"))) {
                                    names.add(String.valueOf(nm));
                                }
                            }

                            if (names.isEmpty()) {
                                plugin.msg(sender, "§7No ItemDisplay poses configured yet.");
                                plugin.msg(sender, "§7Use /deadbody itempose create <name> to make one.");
                            } else {
                                plugin.msg(sender, "§eItemDisplay poses (" + names.size() + "):");
                                for (String n : names) plugin.msg(sender, " §7- §f" + n);
                            }
                            return true;
                        }
                        default -> {
                            plugin.msg(sender, "§cUnknown action. Use: create, edit, save, cancel, list");
                            return true;
                        }
                    }
                }
                plugin.msg(sender, "§cPlayers only.");
                return true;
            }

            case "reload" -> {
                if (!require(sender, PERM_RELOAD)) return true;

                // The confirmation is sent only after reload returns.
                plugin.reload();

                plugin.msg(sender, "§aDead Body reloaded.");
                return true;
            }

            case "debug" -> {
                // handleDebug receives the full argument array, so args[1] is the debug action.
                return handleDebug(sender, label, args);
            }

            case "list" -> {
                if (!require(sender, PERM_LIST)) return true;
                if (plugin.getCorpseManager() == null) {
                    plugin.msg(sender, "§cCorpse manager not ready.");
                    return true;
                }
                plugin.getCorpseManager().listTo(sender);
                return true;
            }

            case "clearnear" -> {
                if (!require(sender, PERM_CLEARNEAR)) return true;
                if (plugin.getCorpseManager() == null) {
                    plugin.msg(sender, "§cCorpse manager not ready.");
                    return true;
                }
                // The radius defaults to 16 blocks. "/deadbody clearnear 8" sets r to 8.0, and
                // because r is a double the reply reads "within 8.0 blocks".
                double r = 16.0;
                if (args.length >= 2) {
                    // A radius that does not parse clears nothing and shows the usage.
                    try { r = Double.parseDouble(args[1]); } catch (Exception ignored) {
                        plugin.msg(sender, "§cUsage: /" + label + " clearnear [radius]");
                        return true;
                    }
                }
                // clearNear receives the sender along with the radius, and the count it returns is
                // reported back.
                int n = plugin.getCorpseManager().clearNear(sender, r);
                plugin.msg(sender, "§aCleared " + n + " corpses within " + r + " blocks.");
                return true;
            }

            case "kill" -> {
                if (!require(sender, PERM_KILL)) return true;
                if (plugin.getCorpseManager() == null) {
                    plugin.msg(sender, "§cCorpse manager not ready.");
                    return true;
                }
                if (args.length < 2) {
                    plugin.msg(sender, "§cUsage: /" + label + " kill <player>");
                    return true;
                }
                // args[1] is passed exactly as typed, and any words after it are ignored.
                plugin.getCorpseManager().debugKill(args[1], sender);
                return true;
            }

            case "pose" -> {
                // copyOfRange drops the word "pose", so handlePose finds its action at index 0. A
                // bare "/deadbody pose" yields an empty array, which shows the pose usage.
                return handlePose(sender, label, Arrays.copyOfRange(args, 1, args.length));
            }

            default -> {
                sendHelp(sender);
                return true;
            }
        }
    }

    /**
     * Resolves the action in this order: status, then the presets, then "level <n>", then a bare
     * number. Anything else shows the usage. Each path returns true.
     */
    private boolean handleDebug(CommandSender sender, String label, String[] args) {
        if (!require(sender, PERM_ADMIN)) return true;
        // With no action, or with "status", the current flags are reported and nothing is changed.
        if (args.length < 2 || args[1].equalsIgnoreCase("status")) {
            sendDebugStatus(sender);
            return true;
        }

        String action = args[1].toLowerCase(Locale.ROOT);
        // The presets map to fixed levels: quiet and all-off to 1, verbose to 4.
        if (action.equals("quiet") || action.equals("all-off")) {
            applyDebugLevel(sender, 1);
            return true;
        }
        if (action.equals("verbose")) {
            applyDebugLevel(sender, 4);
            return true;
        }
        if (action.equals("level")) {
            if (args.length < 3) {
                plugin.msg(sender, "§cUsage: /" + label + " debug level <0-5>");
                return true;
            }
            Integer level = parseDebugLevel(args[2]);
            if (level == null) {
                plugin.msg(sender, "§cDebug level must be 0, 1, 2, 3, 4, or 5.");
                return true;
            }
            applyDebugLevel(sender, level);
            return true;
        }

        // A bare number works as a shorthand, so "debug 3" equals "debug level 3". "debug 7" fails
        // parsing and falls through to the usage line.
        Integer shorthand = parseDebugLevel(action);
        if (shorthand != null) {
            applyDebugLevel(sender, shorthand);
            return true;
        }

        plugin.msg(sender, "§cUsage: /" + label + " debug level <0-5>|quiet|status");
        return true;
    }

    private void applyDebugLevel(CommandSender sender, int level) {
        // Clamps the level to 0–5, and each flag turns on at its own threshold. Tracing level 3:
        // log-spawns, log-despawns and log-interactions become true, while y-placement, pose-log,
        // dynamic-grounding debug and persistence debug stay false.
        int normalized = Math.max(0, Math.min(5, level));
        plugin.getConfig().set("debug-level", normalized);
        plugin.getConfig().set("debug.log-spawns", normalized >= 2);
        plugin.getConfig().set("debug.log-despawns", normalized >= 3);
        plugin.getConfig().set("debug.log-interactions", normalized >= 3);
        plugin.getConfig().set("debug.y-placement", normalized >= 4);
        plugin.getConfig().set("debug.pose-log", normalized >= 5);
        plugin.getConfig().set("placement.dynamic-grounding.debug", normalized >= 4);
        plugin.getConfig().set("persistence.debug", normalized >= 5);
        // The config is saved before reload runs, so the new flags are already on disk when the
        // plugin reloads.
        plugin.saveConfigFile();
        plugin.reload();

        // The companion plugin is updated only when its instance is available; otherwise only this
        // plugin's flags change. Its logout-fx, tag-events and timeout-removal flags start at
        // level 4.
        CombatBodiesPlugin combat = CombatBodiesPlugin.getInstance();
        if (combat != null) {
            combat.getConfig().set("debug-level", normalized);
            combat.getConfig().set("debug.log-proxy-deaths", normalized >= 2);
            combat.getConfig().set("debug.log-proxy-spawns", normalized >= 3);
            combat.getConfig().set("debug.log-join-handling", normalized >= 3);
            combat.getConfig().set("debug.log-logout-fx", normalized >= 4);
            combat.getConfig().set("debug.log-tag-events", normalized >= 4);
            combat.getConfig().set("debug.log-proxy-timeout-removals", normalized >= 4);
            combat.saveConfigFile();
            combat.reloadConfig();
        }

        // The new status is echoed right away, so the admin sees the flags that resulted from the
        // level.
        plugin.msg(sender, "§aDeadBody debug level set to " + normalized + ".");
        sendDebugStatus(sender);
    }

    private void sendDebugStatus(CommandSender sender) {
        // When debug-level is missing, the shown level is derived from the spawn flag: 2 if
        // log-spawns is true, otherwise 1. The value is clamped to 0–5 for display.
        int level = plugin.getConfig().getInt("debug-level", plugin.getConfig().getBoolean("debug.log-spawns", false) ? 2 : 1);
        plugin.msg(sender, "§eDeadBody debug level: §f" + Math.max(0, Math.min(5, level)));
        plugin.msg(sender, "§7dead-body: spawns=" + plugin.getConfig().getBoolean("debug.log-spawns", false)
                + " despawns=" + plugin.getConfig().getBoolean("debug.log-despawns", false)
                + " interactions=" + plugin.getConfig().getBoolean("debug.log-interactions", false)
                + " y-placement=" + plugin.getConfig().getBoolean("debug.y-placement", false)
                + " persistence=" + plugin.getConfig().getBoolean("persistence.debug", false));

        CombatBodiesPlugin combat = CombatBodiesPlugin.getInstance();
        if (combat != null) {
            // Shows four of the companion's six debug flags; log-logout-fx and
            // log-proxy-timeout-removals are set by applyDebugLevel but not shown here.
            plugin.msg(sender, "§7combat-bodies: deaths=" + combat.getConfig().getBoolean("debug.log-proxy-deaths", false)
                    + " spawns=" + combat.getConfig().getBoolean("debug.log-proxy-spawns", false)
                    + " joins=" + combat.getConfig().getBoolean("debug.log-join-handling", false)
                    + " tag-events=" + combat.getConfig().getBoolean("debug.log-tag-events", false));
        }
    }

    /**
     * Returns null for null, blank, non-integer or out-of-range input, which lets callers treat
     * "not a level" as one case. " 3 " trims to 3, while "6" and "-1" give null.
     */
    private Integer parseDebugLevel(String raw) {
        if (raw == null || raw.isBlank()) return null;
        try {
            int level = Integer.parseInt(raw.trim());
            if (level < 0 || level > 5) return null;
            return level;
        } catch (NumberFormatException ignored) {
            return null;
        }
    }

    private boolean handlePose(CommandSender sender, String label, String[] args) {
        // Unlike the other branches, the sender type is checked before the permission, so a
        // console always gets Players only.
        if (!(sender instanceof Player p)) {
            plugin.msg(sender, "§cPlayers only.");
            return true;
        }
        if (!require(sender, PERM_POSE)) return true;

        if (args.length == 0) {
            plugin.msg(sender, "§e/" + label + " pose <create|edit|save|cancel|list|delete>");
            return true;
        }

        String sub = args[0].toLowerCase(Locale.ROOT);
        switch (sub) {
            case "create" -> {
                if (args.length < 2) {
                    plugin.msg(sender, "§cUsage: /" + label + " pose create <name>");
                    plugin.msg(sender, "§7Example: §e/" + label + " pose create slump_left");
                    return true;
                }
                String name = args[1];
                // create goes to start and edit goes to startEdit, and each takes args[1] as the
                // pose name.
                poseStudio.start(p, name);
                return true;
            }
            case "edit" -> {
                if (args.length < 2) {
                    plugin.msg(sender, "§cUsage: /" + label + " pose edit <name>");
                    return true;
                }
                poseStudio.startEdit(p, args[1]);
                return true;
            }
            case "save" -> {
                poseStudio.save(p);
                return true;
            }
            case "cancel" -> {
                // cancel passes a fixed reason text to the studio.
                poseStudio.cancel(p, "Cancelled.");
                return true;
            }
            case "list" -> {
                poseStudio.listPoses(p);
                return true;
            }
            case "delete" -> {
                if (args.length < 2) {
                    plugin.msg(sender, "§cUsage: /" + label + " pose delete <name>");
                    return true;
                }
                // delete hands the studio the CommandSender rather than the Player.
                poseStudio.deletePose(sender, args[1]);
                return true;
            }
            default -> {
                plugin.msg(sender, "§e/" + label + " pose <create|edit|save|cancel|list|delete>");
                return true;
            }
        }
    }

    /**
     * Builds all help lines first and then sends them. The title takes a suffix from the plugin,
     * and the server line is added only when branding is enabled.
     */
    private void sendHelp(CommandSender sender) {
        List<String> lines = new ArrayList<>();

        lines.add("§6§lDead Body" + plugin.helpTitleSuffix());
        lines.add("§7Aliases: §e/deadbody§7, §e/body");
        lines.add("");

        lines.add("§6§lAdmin");
        lines.add("§e/deadbody gui §7- Open the admin GUI editor");
        lines.add("§e/deadbody display §7- Open the display entity studio (ItemDisplay editor)");
        lines.add("§e/deadbody reload §7- Reload dead-body.yml (and refresh poses/filters)");
        lines.add("§e/deadbody list §7- List active bodies");
        lines.add("§e/deadbody clearnear [radius] §7- Remove bodies near you (default 16)");
        lines.add("§e/deadbody kill <player> §7- Debug: create a body from a player");
        lines.add("");

        lines.add("§6§lPose Studio");
        lines.add("§e/deadbody pose create <name> §7- Start creating a pose");
        lines.add("§e/deadbody pose edit <name> §7- Edit an existing pose");
        lines.add("§e/deadbody pose save §7- Save the current pose");
        lines.add("§e/deadbody pose cancel §7- Cancel pose creation");
        lines.add("§e/deadbody pose list §7- List pose names");
        lines.add("§e/deadbody pose delete <name> §7- Delete a pose");
        lines.add("");

        lines.add("§6§lItemDisplay Pose Studio§r §7(per-pose ItemDisplay models)");
        lines.add("§e/deadbody itempose edit <pose> §7- Edit ItemDisplay model for a pose");
        lines.add("§e/deadbody itempose save §7- Save & exit the ItemDisplay studio");
        lines.add("§e/deadbody itempose cancel §7- Cancel & exit the ItemDisplay studio");
        lines.add("§e/deadbody itempose list §7- List poses that have ItemDisplay settings");
        lines.add("");

        lines.add("§6§lLoot Permissions");
        lines.add("§7General: §fdeadbody.loot");
        lines.add("§7Player corpses: §fdeadbody.loot.player");
        lines.add("§7Mob corpses: §fdeadbody.loot.mob");
        lines.add("§7Bypass rules: §fdeadbody.loot.bypass");

        if (plugin.showHelpBranding()) {
            lines.add("");
            lines.add("§7Server: §f" + plugin.brandServer());
        }

        // Players get the first line through plugin.msg and the rest as plain colored lines;
        // other senders get every line through TextCompat.send
        if (sender instanceof Player p) {
            // Tracks whether the current line is the first, so that only the title line goes
            // through plugin.msg.
            boolean first = true;
            for (String line : lines) {
                if (first) {
                    plugin.msg(p, line);
                    first = false;
                } else {
                    p.sendMessage(TextCompat.color(line));
                }
            }
        } else {
            for (String line : lines) TextCompat.send(sender, line);
        }
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        // Without the base node no suggestions are returned at all.
        if (!has(sender, PERM_COMMAND)) return List.of();

        if (args.length == 1) {
            // The typed token is lowercased so that mixed-case input matches the lowercase
            // options, and a null token is treated as empty.
            String token = args[0] == null ? "" : args[0].toLowerCase(Locale.ROOT);
            List<String> options = new ArrayList<>();
            options.add("help");
            if (has(sender, PERM_GUI)) options.add("gui");
            if (has(sender, PERM_DISPLAY)) options.add("display");
            if (has(sender, PERM_RELOAD)) options.add("reload");
            if (has(sender, PERM_ADMIN)) options.add("debug");
            if (has(sender, PERM_LIST)) options.add("list");
            if (has(sender, PERM_CLEARNEAR)) options.add("clearnear");
            if (has(sender, PERM_KILL)) options.add("kill");
            if (has(sender, PERM_POSE)) options.add("pose");
            if (has(sender, PERM_ITEMPOSE)) options.add("itempose");
            // Keeps the options that start with the typed text. For example, a sender with the
            // display and admin nodes who types "d" gets display and debug. Only the primary
            // subcommand names are offered, not aliases such as displaystudio.
            return options.stream().filter(o -> o.startsWith(token)).toList();
        }

        // args[0] is compared ignoring case, so the debug completions also appear after typing
        // "DEBUG".
        if (args.length == 2 && args[0].equalsIgnoreCase("debug") && has(sender, PERM_ADMIN)) {
            return prefix(args[1], "status", "level", "quiet", "all-off", "verbose", "0", "1", "2", "3", "4", "5");
        }

        if (args.length == 3 && args[0].equalsIgnoreCase("debug")
                && args[1].equalsIgnoreCase("level") && has(sender, PERM_ADMIN)) {
            return prefix(args[2], "0", "1", "2", "3", "4", "5");
        }

        // Tab-complete for "/deadbody pose ..."
        if (args.length == 2 && args[0].equalsIgnoreCase("pose") && has(sender, PERM_POSE)) {
            return prefix(args[1], "create", "edit", "save", "cancel", "list", "delete");
        }

        // Tab-complete for "/deadbody itempose ..."
        if (args.length == 2 && args[0].equalsIgnoreCase("itempose") && has(sender, PERM_ITEMPOSE)) {
            return prefix(args[1], "create", "edit", "save", "cancel", "list");
        }

        // An empty list, rather than null, means Bukkit adds no default player-name suggestions,
        // including after kill.
        return List.of();
    }

    private boolean has(CommandSender sender, String permission) {
        // deadbody.admin grants every permission
        return sender.hasPermission(PERM_ADMIN) || sender.hasPermission(permission);
    }

    /**
     * Sends the denial message itself and returns false, so callers only need to return true to
     * stop.
     */
    private boolean require(CommandSender sender, String permission) {
        if (has(sender, permission)) return true;
        plugin.msg(sender, "§cNo permission.");
        return false;
    }

    /**
     * A null token matches every option. Options are compared as given after the token is
     * lowercased, so they must be lowercase to match, and they keep their argument order.
     */
    private List<String> prefix(String token, String... options) {
        String t = token == null ? "" : token.toLowerCase(Locale.ROOT);
        List<String> out = new ArrayList<>();
        for (String o : options) if (o.startsWith(t)) out.add(o);
        return out;
    }
}
