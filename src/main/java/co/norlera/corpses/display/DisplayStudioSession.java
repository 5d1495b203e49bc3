/*
 * Runs one editing session for the corpse ItemDisplay. create finds solid ground a few blocks
 * ahead of the player and snapshots the player's inventory and the block there. It then places a
 * marker block and spawns a non-persistent ItemDisplay from the configured offset, scale, rotation
 * and item. begin replaces the inventory with nine tagged tools, and handleInteract reads each
 * clicked tool's tag to change the axis, step, offset, rotation or scale, with apply pushing each
 * change to the entity. finish may write the values back to config, then always removes the
 * display, restores the block and returns the inventory.
 */
package co.norlera.corpses.display;

import co.norlera.corpses.CorpsesPlugin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockState;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.ItemDisplay;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.util.Transformation;
import org.bukkit.util.Vector;
import org.joml.Vector3f;

final class DisplayStudioSession {

    private static final String TOOL_KEY = "ds_tool";

    private final CorpsesPlugin plugin;
    private final Player player;

    /**
     * These four fields hold cloned snapshots taken in create. restoreInventory clones them again,
     * so the snapshot arrays themselves are never handed to the live inventory.
     */
    private final ItemStack[] storageContents;
    private final ItemStack[] armorContents;
    private final ItemStack offHand;
    private final int heldSlot;

    private final Block markerBlock;
    private final BlockState markerPreviousState;
    private final ItemDisplay display;

    /**
     * base is the centre of the top face of the chosen ground block (x+0.5, y+1, z+0.5); every
     * offset is measured from it.
     */
    private final Location base;

    private double offX;
    private double offY;
    private double offZ;
    private double scale;
    private float yaw;
    private float pitch;

    /**
     * Only 0 to 2 are ever stored, because AXIS advances it modulo 3.
     */
    private int axisIndex = 0; // 0=X,1=Y,2=Z
    /**
     * The step starts at 0.05, and STEP cycles it 0.05, 0.10, 0.25, 0.01, then back to 0.05.
     */
    private int stepIndex = 1;
    private final double[] steps = new double[]{0.01, 0.05, 0.10, 0.25};

    private DisplayStudioSession(
            CorpsesPlugin plugin,
            Player player,
            ItemStack[] storageContents,
            ItemStack[] armorContents,
            ItemStack offHand,
            int heldSlot,
            Block markerBlock,
            BlockState markerPreviousState,
            ItemDisplay display,
            Location base
    ) {
        this.plugin = plugin;
        this.player = player;
        this.storageContents = storageContents;
        this.armorContents = armorContents;
        this.offHand = offHand;
        this.heldSlot = heldSlot;
        this.markerBlock = markerBlock;
        this.markerPreviousState = markerPreviousState;
        this.display = display;
        this.base = base;
    }

    static DisplayStudioSession create(CorpsesPlugin plugin, Player player) {
        if (plugin == null || player == null) {
            return null;
        }

        // Nothing in the world or inventory has changed yet, so returning null here needs no
        // cleanup.
        Location base = findGroundBlockInFront(player, plugin.getConfig());
        if (base == null) {
            plugin.msg(player, ChatColor.RED + "No suitable ground block found in front of you.");
            return null;
        }

        PlayerInventory inv = player.getInventory();
        // The clones keep the snapshot intact when setupHotbar later clears the live inventory.
        ItemStack[] storage = deepClone(inv.getStorageContents());
        ItemStack[] armor = deepClone(inv.getArmorContents());
        ItemStack offHand = inv.getItemInOffHand() == null ? null : inv.getItemInOffHand().clone();
        int held = inv.getHeldItemSlot();

        Block block = base.getBlock();
        // The block state, with any stored contents, is captured before the marker overwrites it,
        // and cleanupEntities puts it back. The false flag skips physics updates for the temporary
        // marker.
        BlockState prev = block.getState();
        // An unknown name, or a material that is not a block, falls back to yellow carpet.
        Material markerMat = Material.matchMaterial(plugin.getConfig().getString("pose-studio.marker-block", "YELLOW_CARPET"));
        if (markerMat == null || !markerMat.isBlock()) {
            markerMat = Material.YELLOW_CARPET;
        }
        block.setType(markerMat, false);

        FileConfiguration cfg = plugin.getConfig();

        double ox = cfg.getDouble("visuals.item-display.offset.x", 0.0);
        double oy = cfg.getDouble("visuals.item-display.offset.y", 0.5);
        double oz = cfg.getDouble("visuals.item-display.offset.z", 0.0);
        double sc = cfg.getDouble("visuals.item-display.scale", 0.75);
        float yaw = (float) cfg.getDouble("visuals.item-display.rotation.yaw", 0.0);
        float pitch = (float) cfg.getDouble("visuals.item-display.rotation.pitch", 0.0);

        Location spawnAt = base.clone().add(ox, oy, oz);
        spawnAt.setYaw(yaw);
        spawnAt.setPitch(pitch);

        // The callback sets up the entity before it is added to the world. setPersistent(false)
        // keeps the display from being saved with the chunk.
        ItemDisplay disp = base.getWorld().spawn(spawnAt, ItemDisplay.class, d -> {
            d.setPersistent(false);

            Material mat = Material.matchMaterial(cfg.getString("visuals.item-display.item.material", "CHEST"));
            if (mat == null) {
                mat = Material.CHEST;
            }
            ItemStack item = new ItemStack(mat);

            // A value of zero or less leaves the item without custom model data.
            int cmd = cfg.getInt("visuals.item-display.item.custom-model-data", 0);
            if (cmd > 0) {
                ItemMeta meta = item.getItemMeta();
                if (meta != null) {
                    meta.setCustomModelData(cmd);
                    item.setItemMeta(meta);
                }
            }

            d.setItemStack(item);

            // An unknown transform name makes valueOf throw, and the catch falls back to GROUND.
            try {
                String tr = cfg.getString("visuals.item-display.transform", "GROUND");
                d.setItemDisplayTransform(ItemDisplay.ItemDisplayTransform.valueOf(tr));
            } catch (Exception ignored) {
                d.setItemDisplayTransform(ItemDisplay.ItemDisplayTransform.GROUND);
            }
        });

        DisplayStudioSession session = new DisplayStudioSession(
                plugin,
                player,
                storage,
                armor,
                offHand,
                held,
                block,
                prev,
                disp,
                base
        );
        session.offX = ox;
        session.offY = oy;
        session.offZ = oz;
        session.scale = sc;
        session.yaw = yaw;
        session.pitch = pitch;
        // spawnAt already carried the offset and rotation, but scale is only applied here through
        // the transformation.
        session.apply();
        return session;
    }

    void begin() {
        plugin.msg(player,
                ChatColor.YELLOW + "Display Studio:" + ChatColor.GRAY + " edit ItemDisplay offset/scale/rotation.\n"
                        + ChatColor.DARK_GRAY + "Right-click " + ChatColor.GREEN + "Finish" + ChatColor.DARK_GRAY + " to save, left-click to cancel.");

        setupHotbar();
    }

    /**
     * The finally block restores the world and inventory even if writing or saving the config
     * throws.
     */
    void finish(boolean save) {
        try {
            if (save) {
                FileConfiguration cfg = plugin.getConfig();
                cfg.set("visuals.item-display.offset.x", offX);
                cfg.set("visuals.item-display.offset.y", offY);
                cfg.set("visuals.item-display.offset.z", offZ);
                cfg.set("visuals.item-display.scale", scale);

                // Saving always marks rotation as enabled, even when both yaw and pitch are zero.
                cfg.set("visuals.item-display.rotation.enabled", true);
                cfg.set("visuals.item-display.rotation.yaw", (double) yaw);
                cfg.set("visuals.item-display.rotation.pitch", (double) pitch);

                plugin.saveConfigFile();

                plugin.msg(player, ChatColor.GREEN + "Saved ItemDisplay settings to config.");
            } else {
                plugin.msg(player, ChatColor.GRAY + "Display Studio closed.");
            }
        } finally {
            cleanupEntities();
            restoreInventory();
        }
    }

    /**
     * Returns true only for a recognised tool tag. Items without the tag, or with an unknown tag,
     * are ignored, and the service has already cancelled the event either way.
     */
    boolean handleInteract(PlayerInteractEvent e) {
        ItemStack item = e.getItem();
        if (item == null) {
            return false;
        }

        String tool = getToolId(item);
        if (tool == null) {
            return false;
        }

        switch (tool) {
            case "AXIS" -> {
                axisIndex = (axisIndex + 1) % 3;
                plugin.msg(player, ChatColor.YELLOW + "Axis: " + ChatColor.WHITE + axisName());
                return true;
            }
            case "STEP" -> {
                stepIndex = (stepIndex + 1) % steps.length;
                plugin.msg(player, ChatColor.YELLOW + "Step: " + ChatColor.WHITE + steps[stepIndex]);
                return true;
            }
            case "PLUS" -> {
                adjustOffset(steps[stepIndex]);
                apply();
                return true;
            }
            case "MINUS" -> {
                adjustOffset(-steps[stepIndex]);
                apply();
                return true;
            }
            case "YAW_PLUS" -> {
                if (player.isSneaking()) {
                    // Pitch is held to the range -90 to 90, so 88 plus 5 gives 90. Yaw is not
                    // bounded, so 72 clicks of plus 5 reach 360.
                    pitch = (float) clamp(pitch + 5.0f, -90.0, 90.0);
                } else {
                    yaw = yaw + 5.0f;
                }
                apply();
                return true;
            }
            case "YAW_MINUS" -> {
                if (player.isSneaking()) {
                    pitch = (float) clamp(pitch - 5.0f, -90.0, 90.0);
                } else {
                    yaw = yaw - 5.0f;
                }
                apply();
                return true;
            }
            case "SCALE_PLUS" -> {
                // Scale stays between 0.10 and 3.00. For example, 0.12 minus 0.05 gives 0.07,
                // which is raised to 0.10.
                scale = clamp(scale + 0.05, 0.10, 3.00);
                apply();
                return true;
            }
            case "SCALE_MINUS" -> {
                scale = clamp(scale - 0.05, 0.10, 3.00);
                apply();
                return true;
            }
            case "FINISH" -> {
                // Only a right-click saves. Left-click on air or a block, or any other action,
                // closes the session without saving.
                boolean save = switch (e.getAction()) {
                    case RIGHT_CLICK_AIR, RIGHT_CLICK_BLOCK -> true;
                    default -> false;
                };
                // The session ends through the service so its map entry is removed before finish
                // runs.
                plugin.getDisplayStudio().end(player, save);
                return true;
            }
            default -> {
                return false;
            }
        }
    }

    /**
     * No default branch is needed because axisIndex only ever holds 0, 1 or 2.
     */
    private void adjustOffset(double delta) {
        switch (axisIndex) {
            case 0 -> offX += delta;
            case 1 -> offY += delta;
            case 2 -> offZ += delta;
        }
    }

    private String axisName() {
        return switch (axisIndex) {
            case 0 -> "X";
            case 1 -> "Y";
            case 2 -> "Z";
            default -> "?";
        };
    }

    /**
     * Position and rotation are set by teleporting to base plus the offsets. For example, base
     * (10.5, 64, 3.5) with offsets (0, 0.5, 0) gives (10.5, 64.5, 3.5). Scale is set on the
     * transformation, keeping its existing translation and rotations.
     */
    private void apply() {
        if (display == null || !display.isValid()) {
            return;
        }

        Location l = base.clone().add(offX, offY, offZ);
        l.setYaw(yaw);
        l.setPitch(pitch);
        display.teleport(l);

        Transformation t = display.getTransformation();
        Vector3f sc = new Vector3f((float) scale, (float) scale, (float) scale);
        display.setTransformation(new Transformation(t.getTranslation(), t.getLeftRotation(), sc, t.getRightRotation()));
    }

    /**
     * Each step has its own try, so a failure while removing the display does not stop the block
     * from being restored.
     */
    private void cleanupEntities() {
        try {
            if (display != null && display.isValid()) {
                display.remove();
            }
        } catch (Exception ignored) {
        }

        try {
            if (markerBlock != null) {
                // update(true, false) forces the captured type and data back, replacing the
                // marker, without applying physics.
                markerPreviousState.update(true, false);
            }
        } catch (Exception ignored) {
        }
    }

    private void restoreInventory() {
        PlayerInventory inv = player.getInventory();
        inv.setStorageContents(deepClone(storageContents));
        inv.setArmorContents(deepClone(armorContents));
        inv.setItemInOffHand(offHand == null ? null : offHand.clone());
        inv.setHeldItemSlot(heldSlot);
    }

    private void setupHotbar() {
        PlayerInventory inv = player.getInventory();
        // clear() empties the inventory. Armor and off-hand are also emptied explicitly so only
        // the nine tools in hotbar slots 0 to 8 remain.
        inv.clear();
        inv.setArmorContents(new ItemStack[]{null, null, null, null});
        inv.setItemInOffHand(null);

        inv.setItem(0, tool(Material.COMPASS, ChatColor.YELLOW + "Axis", Arrays.asList(
                ChatColor.GRAY + "Cycle axis: X / Y / Z"
        ), "AXIS"));

        inv.setItem(1, tool(Material.LIME_DYE, ChatColor.GREEN + "+ Offset", Arrays.asList(
                ChatColor.GRAY + "Add step on selected axis"
        ), "PLUS"));

        inv.setItem(2, tool(Material.RED_DYE, ChatColor.RED + "- Offset", Arrays.asList(
                ChatColor.GRAY + "Subtract step on selected axis"
        ), "MINUS"));

        inv.setItem(3, tool(Material.COMPARATOR, ChatColor.YELLOW + "Step", Arrays.asList(
                ChatColor.GRAY + "Cycle step size"
        ), "STEP"));

        inv.setItem(4, tool(Material.GOLD_NUGGET, ChatColor.YELLOW + "Yaw / Pitch +", Arrays.asList(
                ChatColor.GRAY + "Click: +5 yaw",
                ChatColor.DARK_GRAY + "Sneak: +5 pitch"
        ), "YAW_PLUS"));

        inv.setItem(5, tool(Material.IRON_NUGGET, ChatColor.YELLOW + "Yaw / Pitch -", Arrays.asList(
                ChatColor.GRAY + "Click: -5 yaw",
                ChatColor.DARK_GRAY + "Sneak: -5 pitch"
        ), "YAW_MINUS"));

        inv.setItem(6, tool(Material.SLIME_BALL, ChatColor.GREEN + "Scale +", Arrays.asList(
                ChatColor.GRAY + "Increase scale"
        ), "SCALE_PLUS"));

        inv.setItem(7, tool(Material.MAGMA_CREAM, ChatColor.RED + "Scale -", Arrays.asList(
                ChatColor.GRAY + "Decrease scale"
        ), "SCALE_MINUS"));

        inv.setItem(8, tool(Material.EMERALD, ChatColor.GREEN + "Finish", Arrays.asList(
                ChatColor.GRAY + "Right click: Save",
                ChatColor.GRAY + "Left click: Cancel"
        ), "FINISH"));
    }

    /**
     * The tool id is stored in the item's persistent data under the plugin-namespaced key.
     * getToolId reads that same key back to tell which tool was clicked.
     */
    private ItemStack tool(Material mat, String name, List<String> lore, String id) {
        ItemStack item = new ItemStack(mat);
        ItemMeta meta = item.getItemMeta();
        if (meta != null) {
            meta.setDisplayName(name);
            meta.setLore(new ArrayList<>(lore));
            meta.getPersistentDataContainer().set(plugin.key(TOOL_KEY), PersistentDataType.STRING, id);
            item.setItemMeta(meta);
        }
        return item;
    }

    private String getToolId(ItemStack item) {
        ItemMeta meta = item.getItemMeta();
        if (meta == null) {
            return null;
        }
        return meta.getPersistentDataContainer().get(plugin.key(TOOL_KEY), PersistentDataType.STRING);
    }

    private static double clamp(double v, double min, double max) {
        return Math.max(min, Math.min(max, v));
    }

    /**
     * A null input gives an empty array, so callers never receive null.
     */
    private static ItemStack[] deepClone(ItemStack[] input) {
        if (input == null) {
            return new ItemStack[0];
        }
        ItemStack[] out = new ItemStack[input.length];
        for (int i = 0; i < input.length; i++) {
            ItemStack it = input[i];
            out[i] = it == null ? null : it.clone();
        }
        return out;
    }

    /**
     * Walks 1 to distance blocks from the player's feet along the horizontal part of the look
     * direction. At each step it scans from that height down through 7 blocks (yStart to yStart-6)
     * and returns the top of the first solid block. For example, with distance 3 and the player at
     * x 100.3 facing east, it probes x 101.3, 102.3 and 103.3. If no probe finds ground, it uses
     * the block under the player; if that is not solid either, it returns null.
     */
    private static Location findGroundBlockInFront(Player player, FileConfiguration cfg) {
        // The distance is at least 1, even when the configured value is zero or negative.
        int distance = Math.max(1, cfg.getInt("pose-studio.marker-distance", 3));

        Location eye = player.getEyeLocation();
        Vector dir = eye.getDirection().clone();
        if (dir.lengthSquared() < 1.0e-6) {
            dir = new Vector(0, 0, 1);
        }
        dir.setY(0);
        // Looking straight up or down leaves no horizontal direction, so the search falls back to
        // positive Z.
        if (dir.lengthSquared() < 1.0e-6) {
            dir = new Vector(0, 0, 1);
        }
        dir.normalize();

        World w = player.getWorld();
        Location start = player.getLocation().clone();

        for (int step = 1; step <= distance; step++) {
            Location probe = start.clone().add(dir.clone().multiply(step));
            int x = probe.getBlockX();
            int z = probe.getBlockZ();
            int yStart = probe.getBlockY();

            for (int y = yStart; y >= yStart - 6; y--) {
                Block b = w.getBlockAt(x, y, z);
                if (b.getType().isAir()) {
                    continue;
                }
                // Non-solid blocks such as carpet or grass are skipped, so the scan keeps going
                // down to real ground.
                if (!b.getType().isSolid()) {
                    continue;
                }
                return new Location(w, x + 0.5, y + 1.0, z + 0.5);
            }
        }

        Location under = player.getLocation().clone();
        Block b = under.subtract(0, 1, 0).getBlock();
        if (!b.getType().isAir() && b.getType().isSolid()) {
            return b.getLocation().add(0.5, 1.0, 0.5);
        }

        return null;
    }
}
