/*
 * Runs an in-game editor for one named pose's item-display look. create finds a free spot ahead of
 * the player, replaces that block with a marker, spawns the preview above it and loads the pose's
 * saved settings or the global defaults. begin must come after create, because its hotbar setup
 * clears the inventory that the constructor has already copied. handleInteract and handleChatInput
 * change the edited fields and call apply to redraw the preview. finish then saves or discards the
 * edits, removes the preview, puts the block back and returns the player's items.
 */
package co.norlera.corpses.displaypose;

import co.norlera.corpses.CorpsesPlugin;
import co.norlera.corpses.managers.PoseManager;
import co.norlera.corpses.util.TextCompat;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockState;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.ItemDisplay;
import org.bukkit.entity.Player;
import org.bukkit.event.block.Action;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.util.Transformation;
import org.bukkit.util.Vector;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * One player's editing session for a pose's item-display settings. It snapshots the inventory,
 * places a marker block and a non-persistent preview ItemDisplay built as a corpse's would be,
 * and swaps in a tool hotbar. On finish it optionally writes the pose's item-display map, then
 * removes the preview, restores the block and restores the snapshot.
 */
final class ItemDisplayPoseStudioSession {

    /**
     * NONE keeps the session open; SAVE and CANCEL are what the caller passes to finish.
     */
    enum Result { NONE, SAVE, CANCEL }

    /**
     * Both arrays are read at the same stepIndex, and STEP wraps by MOVE_STEPS.length, so the two
     * must keep the same length.
     */
    private static final double[] MOVE_STEPS = {0.01, 0.05, 0.10, 0.25};
    private static final double[] ROT_STEPS = {1, 5, 15, 45};

    private final CorpsesPlugin plugin;
    private final Player player;
    private final String poseName;
    private final NamespacedKey toolKey;

    /**
     * Copied in the constructor, before setupHotbar clears the inventory. They are copied again on
     * restore, so these arrays are never handed to the inventory itself.
     */
    private final ItemStack[] storageContents;
    private final ItemStack[] armorContents;
    private final ItemStack offHand;
    private final int heldSlot;

    /**
     * The marker block as it was before being replaced; finish writes it back.
     */
    private final BlockState markerPrevState;
    /**
     * Centre of the marker block at its bottom face; every offset is added to this fixed point.
     */
    private final Location base;
    private final ItemDisplay display;

    // Edited settings; off is x/y/z and rot is pitch/yaw/roll, so both follow the selected axis.
    private Material material;
    /**
     * Values of 0 or less put no custom model data on the preview item.
     */
    private int customModelData;
    private final double[] off = new double[3];
    private final double[] rot = new double[3];
    private double scale;
    private ItemDisplay.ItemDisplayTransform transform;

    private int axisIndex = 0; // 0=X,1=Y,2=Z
    /**
     * Index 1 pairs a 0.05-block move with a 5-degree turn.
     */
    private int stepIndex = 1;

    // Set by the model item tool and read from the chat thread.
    private volatile boolean awaitingChat;

    /**
     * Private, because only create builds sessions: it fills the edited fields after construction
     * and then calls apply.
     */
    private ItemDisplayPoseStudioSession(CorpsesPlugin plugin, Player player, String poseName, NamespacedKey toolKey,
                                         BlockState markerPrevState, Location base, ItemDisplay display) {
        this.plugin = plugin;
        this.player = player;
        this.poseName = poseName;
        this.toolKey = toolKey;
        this.markerPrevState = markerPrevState;
        this.base = base;
        this.display = display;

        PlayerInventory inv = player.getInventory();
        this.storageContents = deepClone(inv.getStorageContents());
        this.armorContents = deepClone(inv.getArmorContents());
        this.offHand = inv.getItemInOffHand() == null ? null : inv.getItemInOffHand().clone();
        this.heldSlot = inv.getHeldItemSlot();
    }

    /**
     * Returns null when findMarkerBlock finds no spot, and in that case no block has been changed
     * and no preview has been spawned.
     */
    static ItemDisplayPoseStudioSession create(CorpsesPlugin plugin, Player p, String poseName, NamespacedKey toolKey) {
        FileConfiguration cfg = plugin.getConfig();
        Block marker = findMarkerBlock(p, cfg.getDouble("pose-studio.marker-distance", 2.0));
        if (marker == null) {
            return null;
        }

        // Taken before setType, so finish can restore the exact earlier block.
        BlockState prev = marker.getState();
        Material markerMat = Material.matchMaterial(cfg.getString("pose-studio.marker-block", "LIME_CARPET"));
        // Unknown names and materials that are not blocks fall back to LIME_CARPET; false skips
        // the physics update.
        marker.setType(markerMat == null || !markerMat.isBlock() ? Material.LIME_CARPET : markerMat, false);
        Location base = marker.getLocation().add(0.5, 0.0, 0.5);

        // Not persistent, so the preview is never written to the chunk when it saves.
        ItemDisplay disp = base.getWorld().spawn(base, ItemDisplay.class, d -> d.setPersistent(false));
        ItemDisplayPoseStudioSession s = new ItemDisplayPoseStudioSession(plugin, p, poseName, toolKey, prev, base, disp);

        PoseManager.Pose.ItemDisplaySettings st = null;
        // Pose names match case-insensitively and the first match wins. st stays null when no pose
        // matches or when fromMap returns null, and then the global values are used.
        for (Map<?, ?> m : cfg.getMapList("poses")) {
            if (poseName.equalsIgnoreCase(String.valueOf(m.get("name")))) {
                st = PoseManager.Pose.ItemDisplaySettings.fromMap(m.get("item-display"));
                break;
            }
        }

        // A pose without its own item display starts from the global visuals.item-display values,
        // as a corpse with that pose would show.
        if (st != null) {
            s.material = st.material;
            s.customModelData = st.customModelData;
            s.off[0] = st.offX;
            s.off[1] = st.offY;
            s.off[2] = st.offZ;
            s.rot[0] = st.pitch;
            s.rot[1] = st.yaw;
            s.rot[2] = st.roll;
            s.scale = st.scale;
            s.transform = transformOf(st.transform);
        } else {
            // The global section has no roll key, so rot[2] stays at 0.0 on this path.
            Material mat = Material.matchMaterial(String.valueOf(cfg.getString("visuals.item-display.item.material", "PAPER")).trim());
            s.material = mat == null ? Material.PAPER : mat;
            s.customModelData = cfg.getInt("visuals.item-display.item.custom-model-data", 0);
            s.off[0] = cfg.getDouble("visuals.item-display.offset.x", 0.0);
            s.off[1] = cfg.getDouble("visuals.item-display.offset.y", 0.5);
            s.off[2] = cfg.getDouble("visuals.item-display.offset.z", 0.0);
            s.rot[0] = cfg.getDouble("visuals.item-display.rotation.pitch", 0.0);
            s.rot[1] = cfg.getDouble("visuals.item-display.rotation.yaw", 0.0);
            s.scale = cfg.getDouble("visuals.item-display.scale", 0.75);
            // transformOf turns a missing or unknown name into GROUND.
            s.transform = transformOf(cfg.getString("visuals.item-display.transform", "GROUND"));
        }
        s.apply();
        return s;
    }

    void begin() {
        // Messages only; the hotbar and status follow.
        plugin.msg(player, "§eItemDisplay Pose Studio: §f" + poseName);
        plugin.msg(player, "§7Use the hotbar tools. Finish: §fRight-click§7 to §aSave§7, §fLeft-click§7 to §cCancel§7.");
        setupHotbar();
        sendStatus();
    }

    /**
     * Cleanup and inventory restore sit in finally so they run even if saving throws.
     */
    void finish(Result result) {
        try {
            if (result == Result.SAVE) {
                save();
                plugin.msg(player, "§aSaved ItemDisplay settings for pose §f" + poseName + "§a.");
            } else {
                plugin.msg(player, "§7ItemDisplay Pose Studio closed.");
            }
        } finally {
            // The preview may already be gone, so remove is only called while it is still valid.
            if (display.isValid()) {
                display.remove();
            }
            // update(true, false) forces the old block type back without triggering physics.
            markerPrevState.update(true, false);
            restoreInventory();
        }
    }

    /**
     * Read from the chat side; the volatile field makes the flag set by the ITEM tool visible
     * there.
     */
    boolean isAwaitingChatInput() {
        return awaitingChat;
    }

    /**
     * Takes "<material> [custom-model-data]" for the model item; "cancel" keeps the current one.
     */
    void handleChatInput(String msg) {
        // Cleared first, so any reply ends the wait, even a bad one; to try again the player
        // clicks the ITEM tool again.
        awaitingChat = false;
        if (msg.equalsIgnoreCase("cancel")) {
            plugin.msg(player, "§7Model item unchanged.");
            return;
        }
        // For example, "diamond 12" gives DIAMOND with model data 12, "stick" gives STICK with 0,
        // and "stick x" fails. A failure changes nothing, because material is assigned last and
        // customModelData is left as it was when parsing fails.
        String[] parts = msg.split("\\s+");
        Material mat = Material.matchMaterial(parts[0].toUpperCase(Locale.ROOT));
        if (mat == null) {
            plugin.msg(player, "§cUnknown item: §f" + parts[0]);
            return;
        }
        try {
            customModelData = parts.length > 1 ? Integer.parseInt(parts[1]) : 0;
        } catch (NumberFormatException ex) {
            plugin.msg(player, "§cCustomModelData must be a whole number.");
            return;
        }
        material = mat;
        apply();
        sendStatus();
    }

    /**
     * Left-click adds and right-click subtracts. The service has already cancelled the event.
     */
    Result handleInteract(PlayerInteractEvent e) {
        ItemStack item = e.getItem();
        ItemMeta meta = item == null ? null : item.getItemMeta();
        // Clicks with an item that does not carry the tool tag return NONE and edit nothing.
        String tool = meta == null ? null : meta.getPersistentDataContainer().get(toolKey, PersistentDataType.STRING);
        if (tool == null) {
            return Result.NONE;
        }

        // Only the two right-click actions count as right; every other action adds.
        boolean right = e.getAction() == Action.RIGHT_CLICK_AIR || e.getAction() == Action.RIGHT_CLICK_BLOCK;
        int dir = right ? -1 : 1;
        switch (tool) {
            // AXIS and STEP ignore dir: both buttons always cycle forward.
            case "AXIS" -> axisIndex = (axisIndex + 1) % 3;
            case "STEP" -> stepIndex = (stepIndex + 1) % MOVE_STEPS.length;
            // Example: with axis Y and step index 2, a left click adds 0.10 to off[1] and a right
            // click takes 0.10 away.
            case "MOVE" -> off[axisIndex] += dir * MOVE_STEPS[stepIndex];
            case "ROTATE" -> rot[axisIndex] += dir * ROT_STEPS[stepIndex];
            // Clamped to the range 0.10 to 3.00, so 0.10 minus 0.05 stays 0.10, and 2.98 plus 0.05
            // becomes 3.00.
            case "SCALE" -> scale = Math.max(0.10, Math.min(3.00, scale + dir * 0.05));
            case "TRANSFORM" -> {
                ItemDisplay.ItemDisplayTransform[] all = ItemDisplay.ItemDisplayTransform.values();
                // Wraps from the last enum constant back to the first.
                transform = all[(transform.ordinal() + 1) % all.length];
            }
            case "ITEM" -> {
                awaitingChat = true;
                plugin.msg(player, "§eType the model item in chat: §f<material> [custom-model-data]§e, or §fcancel§e.");
                // Returns before apply, because nothing changes until handleChatInput runs.
                return Result.NONE;
            }
            case "FINISH" -> {
                return right ? Result.SAVE : Result.CANCEL;
            }
            default -> {
                return Result.NONE;
            }
        }
        // Only the tools that change values reach this point; ITEM, FINISH and unknown ids return
        // early.
        apply();
        sendStatus();
        return Result.NONE;
    }

    /**
     * Builds the preview as CorpseManager builds a pose's item display: item and transform on the
     * display, yaw and pitch on the entity, scale and roll in its transformation.
     */
    private void apply() {
        // Once the preview is gone, edits still update the fields and save still writes them, but
        // nothing is drawn.
        if (!display.isValid()) {
            return;
        }
        ItemStack item = new ItemStack(material);
        ItemMeta meta = item.getItemMeta();
        if (customModelData > 0 && meta != null) {
            meta.setCustomModelData(customModelData);
            item.setItemMeta(meta);
        }
        display.setItemStack(item);
        display.setItemDisplayTransform(transform);

        // Offsets go onto a clone, so base stays the fixed anchor. Pitch and yaw are set on the
        // entity's location.
        Location l = base.clone().add(off[0], off[1], off[2]);
        l.setYaw((float) rot[1]);
        l.setPitch((float) rot[0]);
        display.teleport(l);

        Transformation t = display.getTransformation();
        Vector3f sc = new Vector3f((float) scale, (float) scale, (float) scale);
        // The left rotation is rebuilt from rot[2] each time, so roll is absolute: 45 degrees
        // gives rotateZ of about 0.785 radians. The translation and right rotation are kept as
        // they are.
        Quaternionf left = new Quaternionf().rotateZ((float) Math.toRadians(rot[2]));
        display.setTransformation(new Transformation(t.getTranslation(), left, sc, t.getRightRotation()));
    }

    /**
     * Writes the pose's item-display map in the nested form PoseManager reads, creating the pose
     * (pinned to ITEM_DISPLAY) when none has this name, then saves and reloads.
     */
    private void save() {
        FileConfiguration cfg = plugin.getConfig();
        // getMapList returns Map<?, ?>, so each entry is copied with String keys. Only the first
        // pose whose name matches is edited; later entries with the same name are kept unchanged.
        List<Map<String, Object>> poses = new ArrayList<>();
        Map<String, Object> entry = null;
        for (Map<?, ?> m : cfg.getMapList("poses")) {
            Map<String, Object> copy = new LinkedHashMap<>();
            m.forEach((k, v) -> copy.put(String.valueOf(k), v));
            if (entry == null && poseName.equalsIgnoreCase(String.valueOf(m.get("name")))) {
                entry = copy;
            }
            poses.add(copy);
        }
        // A pose not found by name is appended at the end of the list.
        if (entry == null) {
            entry = map("name", poseName, "visual-mode", "ITEM_DISPLAY");
            poses.add(entry);
        }
        // Replaces the whole item-display map while keeping the entry's other keys. The rotation
        // keys follow rot's order of pitch, yaw, roll by name, not by index.
        entry.put("item-display", map(
                "item", map("material", material.name(), "custom-model-data", customModelData),
                "offset", map("x", off[0], "y", off[1], "z", off[2]),
                "scale", scale,
                "rotation", map("yaw", rot[1], "pitch", rot[0], "roll", rot[2]),
                "transform", transform.name()));

        cfg.set("poses", poses);
        plugin.saveConfigFile();
        plugin.reload();
    }

    private void sendStatus() {
        // Locale.ROOT keeps '.' as the decimal point. The step is shown as a move and rotation
        // pair, for example "0.05/5°".
        TextCompat.sendActionBar(player, String.format(Locale.ROOT,
                "§6%s§7: §f%s#%d §8| §eAxis §f%s §8| §aStep §f%.2f/%.0f° §8| §7Off §f%.2f %.2f %.2f"
                        + " §8| §7P/Y/R §f%.0f %.0f %.0f §8| §7Scale §f%.2f §8| §f%s",
                poseName, material, customModelData, "XYZ".charAt(axisIndex), MOVE_STEPS[stepIndex], ROT_STEPS[stepIndex],
                off[0], off[1], off[2], rot[0], rot[1], rot[2], scale, transform));
    }

    private void setupHotbar() {
        PlayerInventory inv = player.getInventory();
        // Clears storage, armour and off-hand, so only the tools remain. Slot 7 is left empty.
        inv.clear();
        inv.setArmorContents(new ItemStack[4]);
        inv.setItemInOffHand(null);

        inv.setItem(0, tool(Material.COMPASS, "AXIS", "§eAxis", "§7Click: cycle X / Y / Z"));
        inv.setItem(1, tool(Material.COMPARATOR, "STEP", "§eStep", "§7Click: cycle move and rotation step"));
        inv.setItem(2, tool(Material.LIME_DYE, "MOVE", "§aOffset", "§7Left-click: + step", "§7Right-click: - step"));
        inv.setItem(3, tool(Material.GOLD_NUGGET, "ROTATE", "§bRotate", "§7Left-click: + step", "§7Right-click: - step",
                "§7Axis X: pitch, Y: yaw, Z: roll"));
        inv.setItem(4, tool(Material.SLIME_BALL, "SCALE", "§aScale", "§7Left-click: +0.05", "§7Right-click: -0.05"));
        inv.setItem(5, tool(Material.ITEM_FRAME, "TRANSFORM", "§dTransform", "§7Click: cycle display transform"));
        inv.setItem(6, tool(Material.NAME_TAG, "ITEM", "§eSet Model Item", "§7Click, then type in chat:",
                "§f<material> [custom-model-data]"));
        inv.setItem(8, tool(Material.EMERALD, "FINISH", "§aSave §7/ §cCancel", "§7Right-click: §aSave", "§7Left-click: §cCancel"));
        inv.setHeldItemSlot(0);
    }

    /**
     * handleInteract switches on the id stored under toolKey; the name and lore are for display
     * only.
     */
    private ItemStack tool(Material mat, String id, String name, String... lore) {
        ItemStack it = new ItemStack(mat);
        ItemMeta meta = it.getItemMeta();
        meta.setDisplayName(name);
        meta.setLore(Arrays.asList(lore));
        meta.getPersistentDataContainer().set(toolKey, PersistentDataType.STRING, id);
        it.setItemMeta(meta);
        return it;
    }

    private void restoreInventory() {
        PlayerInventory inv = player.getInventory();
        // Clones again, so the saved snapshot is not handed to the inventory.
        inv.setStorageContents(deepClone(storageContents));
        inv.setArmorContents(deepClone(armorContents));
        inv.setItemInOffHand(offHand == null ? null : offHand.clone());
        inv.setHeldItemSlot(heldSlot);
    }

    /**
     * Any failure, including a null name (which becomes "null") or an unknown one, gives GROUND.
     */
    private static ItemDisplay.ItemDisplayTransform transformOf(String name) {
        try {
            return ItemDisplay.ItemDisplayTransform.valueOf(String.valueOf(name).trim().toUpperCase(Locale.ROOT));
        } catch (Exception ignored) {
            return ItemDisplay.ItemDisplayTransform.GROUND;
        }
    }

    /**
     * Takes arguments in key, value pairs; every caller passes an even count with String keys.
     */
    private static Map<String, Object> map(Object... keysAndValues) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            m.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return m;
    }

    private static ItemStack[] deepClone(ItemStack[] input) {
        ItemStack[] out = new ItemStack[input.length];
        for (int i = 0; i < input.length; i++) {
            out[i] = input[i] == null ? null : input[i].clone();
        }
        return out;
    }

    /**
     * The first non-passable block below the point dist blocks ahead of the player gives the
     * ground; the marker goes in the block above it, which must be passable. Null if there is none.
     */
    private static Block findMarkerBlock(Player p, double dist) {
        // Only the horizontal direction is used. When the player looks nearly straight up or down,
        // that vector is almost zero, so +X is used instead. Example: with dist 2 and facing +Z,
        // the target is 2 blocks along +Z.
        Location from = p.getLocation();
        Vector dir = from.getDirection().clone();
        dir.setY(0);
        if (dir.lengthSquared() < 0.01) {
            dir = new Vector(1, 0, 0);
        }
        dir.normalize().multiply(dist);
        Location target = from.clone().add(dir);

        World w = p.getWorld();
        // Scans down from the player's own block height to the world's minimum height. A solid
        // block at foot height ahead counts as ground, so the marker goes on top of it if the
        // block above is passable.
        for (int y = from.getBlockY(); y >= w.getMinHeight(); y--) {
            Block b = w.getBlockAt(target.getBlockX(), y, target.getBlockZ());
            if (!b.isPassable()) {
                Block marker = b.getRelative(0, 1, 0);
                return marker.isPassable() ? marker : null;
            }
        }
        return null;
    }
}
