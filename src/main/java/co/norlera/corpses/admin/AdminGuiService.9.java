package co.norlera.corpses.admin;

import co.norlera.corpses.CorpsesPlugin;
import co.norlera.corpses.displaypose.ItemDisplayPoseStudioService;
import co.norlera.corpses.placement.PlacementMode;
import co.norlera.corpses.pose.PoseStudioService;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Sound;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;

/**
 * Lightweight admin GUI for configuring corpses at runtime.
 *
 * <p>Changes are persisted via {@link CorpsesPlugin#saveConfigFile()} and
 * immediately applied with {@link CorpsesPlugin#reload()}.</p>
 */
public final class AdminGuiService implements Listener {

	private final CorpsesPlugin plugin;
	private final PoseStudioService poseStudio;
	private final ItemDisplayPoseStudioService itemDisplayPoseStudio;
	private final NamespacedKey poseItemKey;
	private final NamespacedKey stringItemKey;

	private enum PromptType {
		CONTAINER_TITLE,
		ADD_WORLD,
		ADD_PDC_KEY,
		ADD_LORE_TOKEN,
		FORCE_POSE,
		DEATH_MOB_SEARCH,
		MOB_CORPSE_ALLOW_TYPE,
		MOB_CORPSE_DENY_TYPE,
		MOB_CORPSES_MYTHIC_ADD_ID,
		MOB_CORPSES_MYTHIC_REMOVE_ID,
		PLAYER_POSE_POOL,
		NAMEPLATE_FORMAT,
		DESPAWN_GLOBAL_POOL,
		DESPAWN_POSE_POOL
	}

	private void handleInteractionClick(Player p, int slot, ClickType click) {
		FileConfiguration c = plugin.getConfig();

		switch (slot) {
			case 10 -> { // Open delay
				int cur = c.getInt("interaction.open-delay-seconds", 3);
				// A shift-click steps by 5 instead of 1, and a right-click negates the step. The
				// result is floored at 0, so with cur 3, a shift-right click gives -2, which is
				// stored as 0.
				int delta = (click.isShiftClick() ? 5 : 1) * (click.isRightClick() ? -1 : 1);
				int next = Math.max(0, cur + delta);
				c.set("interaction.open-delay-seconds", next);
				// Save, then reload, then reopen the menu, so the menu is rebuilt after the new
				// value has been applied. Every handler in this class follows that order.
				plugin.saveConfigFile();
				plugin.reload();
				openInteraction(p);
			}
			case 11 -> { // Require grounded
				// When the key is absent, the default passed here decides the first toggle. An
				// absent key reads as true, so the first click writes false.
				boolean next = !c.getBoolean("interaction.require-grounded", true);
				c.set("interaction.require-grounded", next);
				plugin.saveConfigFile();
				plugin.reload();
				openInteraction(p);
			}
			case 12 -> { // Post-landing extra
				int cur = c.getInt("interaction.post-landing-extra-seconds", 1);
				int delta = (click.isShiftClick() ? 5 : 1) * (click.isRightClick() ? -1 : 1);
				int next = Math.max(0, cur + delta);
				c.set("interaction.post-landing-extra-seconds", next);
				plugin.saveConfigFile();
				plugin.reload();
				openInteraction(p);
			}
			case 13 -> { // Loot access enabled
				boolean next = !c.getBoolean("interaction.loot-access.enabled", true);
				c.set("interaction.loot-access.enabled", next);
				plugin.saveConfigFile();
				plugin.reload();
				openInteraction(p);
			}
			case 14 -> { // Empty auto remove
				boolean next = !c.getBoolean("despawn.empty-auto-remove", true);
				c.set("despawn.empty-auto-remove", next);
				plugin.saveConfigFile();
				plugin.reload();
				openInteraction(p);
			}
			case 15 -> { // Empty grace seconds
				int cur = c.getInt("despawn.empty-grace-seconds", 3);
				int delta = (click.isShiftClick() ? 5 : 1) * (click.isRightClick() ? -1 : 1);
				int next = Math.max(0, cur + delta);
				c.set("despawn.empty-grace-seconds", next);
				plugin.saveConfigFile();
				plugin.reload();
				openInteraction(p);
			}
			case 16 -> { // Drop items on despawn
				boolean next = !c.getBoolean("despawn.drop-items-on-despawn", false);
				c.set("despawn.drop-items-on-despawn", next);
				plugin.saveConfigFile();
				plugin.reload();
				openInteraction(p);
			}
			case 17 -> { // Cleanup on startup
				boolean next = !c.getBoolean("despawn.cleanup-on-startup", true);
				c.set("despawn.cleanup-on-startup", next);
				plugin.saveConfigFile();
				plugin.reload();
				openInteraction(p);
			}
			case 18 -> { // Owner always allowed
				boolean next = !c.getBoolean("interaction.loot-access.owner-always-allowed", true);
				c.set("interaction.loot-access.owner-always-allowed", next);
				plugin.saveConfigFile();
				plugin.reload();
				openInteraction(p);
			}
			case 19 -> { // Only interact flagged
				boolean next = !c.getBoolean("only-interact-flagged-stands", true);
				c.set("only-interact-flagged-stands", next);
				plugin.saveConfigFile();
				plugin.reload();
				openInteraction(p);
			}
			case 20 -> { // Prevent explosive damage
				boolean next = !c.getBoolean("prevent-explosive-damage", true);
				c.set("prevent-explosive-damage", next);
				plugin.saveConfigFile();
				plugin.reload();
				openInteraction(p);
			}
			case 21 -> { // Prevent physics
				boolean next = !c.getBoolean("prevent-physics", true);
				c.set("prevent-physics", next);
				plugin.saveConfigFile();
				plugin.reload();
				openInteraction(p);
			}
			case 23 -> { // Admin bypass enabled
				boolean next = !c.getBoolean("interaction.loot-access.admin-bypass-enabled", true);
				c.set("interaction.loot-access.admin-bypass-enabled", next);
				plugin.saveConfigFile();
				plugin.reload();
				openInteraction(p);
			}
			case 24 -> { // Player corpses require permission
				boolean next = !c.getBoolean("interaction.loot-access.player-corpses-require-permission", false);
				c.set("interaction.loot-access.player-corpses-require-permission", next);
				plugin.saveConfigFile();
				plugin.reload();
				openInteraction(p);
			}
			case 25 -> { // Mob corpses require permission
				boolean next = !c.getBoolean("interaction.loot-access.mob-corpses-require-permission", false);
				c.set("interaction.loot-access.mob-corpses-require-permission", next);
				plugin.saveConfigFile();
				plugin.reload();
				openInteraction(p);
			}
		}
	}

	private void handleFiltersClick(Player p, int slot, ClickType click, ItemStack current) {
		FileConfiguration c = plugin.getConfig();
		// Slots 0 to 44 hold blacklist entries. Each entry carries its material name under
		// stringItemKey, and clicks on items without that tag are ignored.
		if (slot >= 0 && slot < 45) {
			// Remove from blacklist by clicking an entry
			if (current == null || current.getType() == Material.AIR) return;
			ItemMeta meta = current.getItemMeta();
			if (meta == null) return;
			String mat = meta.getPersistentDataContainer().get(stringItemKey, PersistentDataType.STRING);
			if (mat == null || mat.isBlank()) return;

			List<String> list = new ArrayList<>(c.getStringList("filters.materials"));
			// The match is case-insensitive and removes every duplicate of the material, not just
			// the first one.
			list.removeIf(s -> s != null && s.equalsIgnoreCase(mat));
			c.set("filters.materials", list);
			plugin.saveConfigFile();
			plugin.reload();
			openFilters(p);
			return;
		}

		if (slot == 45) {
			// Add held item material
			Material held = p.getInventory().getItemInMainHand().getType();
			if (held == Material.AIR) {
				plugin.msg(p, "§cHold an item to add its material to the blacklist.");
				return;
			}
			List<String> list = new ArrayList<>(c.getStringList("filters.materials"));
			String name = held.name();
			boolean exists = list.stream().anyMatch(s -> s != null && s.equalsIgnoreCase(name));
			// The list is written and reloaded even when the material was already present; it just
			// isn't added twice.
			if (!exists) list.add(name);
			c.set("filters.materials", list);
			plugin.saveConfigFile();
			plugin.reload();
			openFilters(p);
			return;
		}

		if (slot == 46) {
			// Clear blacklist (shift confirm)
			if (!click.isShiftClick()) {
				plugin.msg(p, "§eShift-click to clear the entire material blacklist.");
				return;
			}
			c.set("filters.materials", Collections.emptyList());
			plugin.saveConfigFile();
			plugin.reload();
			openFilters(p);
		}
	}

	private void handlePoseClick(Player p, int slot, ClickType click) {
		FileConfiguration c = plugin.getConfig();

		if (slot == 10) {
			if (click.isShiftClick()) {
				// A shift-click clears the forced pose immediately without opening a chat prompt.
				c.set("poses-force-name", "");
				plugin.saveConfigFile();
				plugin.reload();
				plugin.msg(p, "§aForced pose cleared.");
				openPose(p);
				return;
			}

			// Start prompt for forced pose.
			p.closeInventory();
			startPrompt(p, PromptType.FORCE_POSE, Menu.POSE,
					"§eType a pose name to force for all corpses.",
					"§7Type 'off' to disable.",
					"§7Type 'cancel' to abort.");
			return;
		}

		switch (slot) {
			case 11 -> {
				// Start ArmorStand pose creation prompt
				p.closeInventory();
				plugin.msg(p, "§eType the pose name in chat. §7Type 'cancel' to abort.");
				poseStudio.beginNamePrompt(p);
			}
			case 12 -> {
				// Start ItemDisplay pose creation prompt
				p.closeInventory();
				plugin.msg(p, "§eType the pose name in chat for ItemDisplay Pose Studio. §7Type 'cancel' to abort.");
				itemDisplayPoseStudio.beginNamePrompt(p);
			}
			case 13 -> openPoseList(p);
			case 15 -> {
				p.closeInventory();
				poseStudio.cancel(p, "Cancelled.");
				// Cancel both studios, because the player may be in either one.
				itemDisplayPoseStudio.cancel(p, "Cancelled.");
			}
		}
	}

	private void handlePoseListClick(Player p, int slot, ClickType click, ItemStack current) {
		if (slot == 45) {
			p.closeInventory();
			plugin.msg(p, "§eType the pose name in chat. §7Type 'cancel' to abort.");
			poseStudio.beginNamePrompt(p);
			return;
		}
		if (slot == 49) {
			openPose(p);
			return;
		}
		if (slot == 53) {
			p.closeInventory();
			return;
		}

		// The control slots 45, 49 and 53 are handled above, so only the pose grid in slots 0 to
		// 44 reaches the lookup below.
		if (slot < 0 || slot >= 45) {
			return;
		}
		if (current == null || current.getType() == Material.AIR) return;
		if (!current.hasItemMeta()) return;
		ItemMeta meta = current.getItemMeta();
		// The pose name comes from the poseItemKey tag written by poseItem and poseItemWithLore,
		// not from the display name.
		String poseName = meta.getPersistentDataContainer().get(poseItemKey, PersistentDataType.STRING);
		if (poseName == null || poseName.isBlank()) return;

		// Check shift-right before the plain right-click branch, because SHIFT_RIGHT also counts
		// as a right click and would otherwise open the ItemDisplay editor instead of deleting.
		// Shift-left still falls through to the ArmorStand editor.
		if (click == ClickType.SHIFT_RIGHT) {
			poseStudio.deletePose(p, poseName);
			p.playSound(p.getLocation(), Sound.UI_BUTTON_CLICK, 1f, 0.8f);
			openPoseList(p);
			return;
		}

		if (click.isLeftClick()) {
			p.closeInventory();
			poseStudio.startEdit(p, poseName);
			return;
		}
		if (click.isRightClick()) {
			p.closeInventory();
			itemDisplayPoseStudio.startEdit(p, poseName);
		}
	}

	private void fillBorder(Inventory inv) {
		ItemStack glass = button(Material.BLACK_STAINED_GLASS_PANE, " ", List.of());
		int size = inv.getSize();
		for (int i = 0; i < size; i++) {
			int row = i / 9;
			int col = i % 9;
			// Fills the top row, the bottom row and columns 0 and 8. For a 54-slot inventory the
			// bottom row is row 5. This assumes the size is a multiple of 9.
			boolean border = row == 0 || row == (size / 9 - 1) || col == 0 || col == 8;
			if (border) inv.setItem(i, glass);
		}
	}

	private ItemStack button(Material type, String name, List<String> lore) {
		ItemStack it = new ItemStack(type);
		ItemMeta meta = it.getItemMeta();
		meta.setDisplayName(name);
		// A null or empty lore list leaves the item without lore.
		if (lore != null && !lore.isEmpty()) meta.setLore(lore);
		meta.addItemFlags(ItemFlag.HIDE_ATTRIBUTES);
		meta.addItemFlags(ItemFlag.HIDE_ENCHANTS);
		it.setItemMeta(meta);
		return it;
	}

	private ItemStack poseItem(String poseName) {
		ItemStack it = new ItemStack(Material.ARMOR_STAND);
		ItemMeta meta = it.getItemMeta();
		meta.setDisplayName("§e" + poseName);
		meta.setLore(List.of(
				"§7Left-click: edit ArmorStand pose",
				"§7Right-click: edit ItemDisplay pose",
				"§8In ItemDisplay studio: use §fSet Model Item§8 to type material + CMD",
				"§7Shift-right: delete"
		));
		meta.addItemFlags(ItemFlag.HIDE_ATTRIBUTES);
		meta.addItemFlags(ItemFlag.HIDE_ENCHANTS);
		meta.getPersistentDataContainer().set(poseItemKey, PersistentDataType.STRING, poseName);
		it.setItemMeta(meta);
		return it;
	}

	private ItemStack poseItemWithLore(String poseName, List<String> lore) {
		ItemStack it = new ItemStack(Material.ARMOR_STAND);
		ItemMeta meta = it.getItemMeta();
		meta.setDisplayName("§e" + poseName);
		if (lore != null && !lore.isEmpty()) {
			meta.setLore(lore);
		}
		meta.addItemFlags(ItemFlag.HIDE_ATTRIBUTES);
		meta.addItemFlags(ItemFlag.HIDE_ENCHANTS);
		meta.getPersistentDataContainer().set(poseItemKey, PersistentDataType.STRING, poseName);
		it.setItemMeta(meta);
		return it;
	}

	private ItemStack stringItem(Material icon, String name, String value, List<String> lore) {
		ItemStack base = button(icon, name, lore);
		return stringItem(value, base);
	}

	private ItemStack stringItem(String value, ItemStack base) {
		// The base item is cloned so that tagging it doesn't change the caller's item.
		ItemStack it = base.clone();
		ItemMeta meta = it.getItemMeta();
		meta.getPersistentDataContainer().set(stringItemKey, PersistentDataType.STRING, value);
		it.setItemMeta(meta);
		return it;
	}

	private String getString(ItemStack item, NamespacedKey key) {
		if (item == null || key == null) return null;
		ItemMeta meta = item.getItemMeta();
		if (meta == null) return null;
		return meta.getPersistentDataContainer().get(key, PersistentDataType.STRING);
	}

	/**
	 * The current value is always the first lore line, followed by any help lines. A null help
	 * array is tolerated.
	 */
	private ItemStack valueButton(Material type, String label, String value, String... help) {
		List<String> lore = new ArrayList<>();
		lore.add("§7Value: §f" + value);
		if (help != null) {
			for (String h : help) lore.add(h);
		}
		return button(type, "§e" + label, lore);
	}

	private String bool(boolean b) { return b ? "§aON" : "§cOFF"; }
	/**
	 * Locale.ROOT forces a dot as the decimal separator regardless of the server locale, so 1.5 is
	 * shown as "1.50".
	 */
	private String fmt(double d) { return String.format(Locale.ROOT, "%.2f", d); }

	private String trimValue(String s) {
		if (s == null) return "(null)";
		String one = s.replace("\r", " ").replace("\n", " ").trim();
		if (one.isEmpty()) return "(empty)";
		// Newlines are flattened to spaces first. Longer text keeps 35 characters plus "...", so
		// the shown value is at most 38 characters long.
		int max = 36;
		if (one.length() <= max) return one;
		return one.substring(0, max - 1) + "...";
	}

	private double clamp(double v, double min, double max) {
		return Math.max(min, Math.min(max, v));
	}

	private double round2(double v) {
		// Rounds half up to two decimals: 1.234 becomes 1.23 and 1.235 becomes 1.24 (within double
		// precision).
		return Math.round(v * 100.0) / 100.0;
	}

	private void adjustOffset(FileConfiguration c, String key, ClickType click) {
		double cur = c.getDouble(key, 0.0);
		double step = click.isShiftClick() ? 0.25 : 0.05;
		double next = cur + (click.isRightClick() ? -step : step);
		// Rounding to two decimals stops float drift from being written to the config. For
		// example, 0.1 + 0.05 is stored as 0.15 rather than 0.15000000000000002. Offsets have no
		// lower or upper bound.
		c.set(key, round2(next));
	}

	private void adjustOffset(FileConfiguration c, String key, ClickType click, double def) {
		double cur = c.getDouble(key, def);
		double step = click.isShiftClick() ? 0.25 : 0.05;
		double next = cur + (click.isRightClick() ? -step : step);
		c.set(key, round2(next));
	}

	private String cycle(String current, List<String> options) {
		if (options == null || options.isEmpty()) return current;
		int idx = -1;
		for (int i = 0; i < options.size(); i++) {
			if (options.get(i).equalsIgnoreCase(current)) {
				idx = i;
				break;
			}
		}
		// An unmatched or null current value leaves idx at -1, so the cycle restarts at the first
		// option. A match on the last option wraps to 0.
		int next = (idx + 1) % options.size();
		return options.get(next);
	}

	private String safeMaterial(String in, String def) {
		if (in == null) return def;
		try {
			// valueOf only validates the name. The upper-cased input is returned, and a null or
			// unknown name returns def.
			org.bukkit.Material.valueOf(in.toUpperCase(Locale.ROOT));
			return in.toUpperCase(Locale.ROOT);
		} catch (Exception ex) {
			return def;
		}
	}

	private void handlePlacementClick(Player p, int slot, ClickType click) {
		FileConfiguration c = plugin.getConfig();
		switch (slot) {
			case 10 -> { // Mode cycle
				String cur = String.valueOf(c.getString("placement.mode", PlacementMode.FALL_TO_GROUND.name())).toUpperCase();
				PlacementMode[] vals = PlacementMode.values();
				int idx = 0;
				for (int i = 0; i < vals.length; i++) {
					if (vals[i].name().equalsIgnoreCase(cur)) { idx = i; break; }
				}
				int delta = click.isRightClick() ? -1 : 1;
				// Java's % keeps the sign of the dividend, so stepping back from index 0 yields a
				// negative value that is wrapped here. With three modes, 0 - 1 gives -1 % 3 = -1,
				// which becomes 2. An unrecognised stored mode starts from index 0.
				int next = (idx + delta) % vals.length;
				if (next < 0) next += vals.length;
				c.set("placement.mode", vals[next].name());
				plugin.saveConfigFile();
				plugin.reload();
				openPlacement(p);
			}
			case 11 -> { // Ray depth
				double cur = c.getDouble("placement.ray-depth", 64.0);
				double step = click.isShiftClick() ? 5.0 : 1.0;
				double delta = click.isRightClick() ? -step : step;
				// Ray depth steps by 1, or 5 with shift, and is floored at 1.0.
				double next = Math.max(1.0, cur + delta);
				c.set("placement.ray-depth", next);
				plugin.saveConfigFile();
				plugin.reload();
				openPlacement(p);
			}
			case 12 -> { // Max snap distance
				double cur = c.getDouble("placement.max-snap-distance", 6.0);
				double step = click.isShiftClick() ? 1.0 : 0.25;
				double delta = click.isRightClick() ? -step : step;
				// Snap distance steps by 0.25, or 1.0 with shift, and is floored at 0.
				double next = Math.max(0.0, cur + delta);
				c.set("placement.max-snap-distance", next);
				plugin.saveConfigFile();
				plugin.reload();
				openPlacement(p);
			}
			case 13 -> { // Allow in fluids
				boolean next = !c.getBoolean("placement.allow-in-fluids", false);
				c.set("placement.allow-in-fluids", next);
				plugin.saveConfigFile();
				plugin.reload();
				openPlacement(p);
			}
			case 14 -> { // Fall timeout ticks
				int cur = c.getInt("placement.fall-timeout-ticks", 100);
				int step = (click.isShiftClick() ? 50 : 10) * (click.isRightClick() ? -1 : 1);
				// Fall timeout steps by 10 ticks, or 50 with shift, and never goes below 20 ticks.
				int next = Math.max(20, cur + step);
				c.set("placement.fall-timeout-ticks", next);
				plugin.saveConfigFile();
				plugin.reload();
				openPlacement(p);
			}
			case 15 -> { // Clamp min
				double cur = c.getDouble("placement.clamp-y-offset-min", -3.0);
				double step = click.isShiftClick() ? 1.0 : 0.25;
				double delta = click.isRightClick() ? -step : step;
				double max = c.getDouble("placement.clamp-y-offset-max", 3.0);
				// The min bound can never rise above the current max. Together with the max case
				// below, this keeps clamp-y-offset-min <= clamp-y-offset-max on every click.
				double next = Math.min(max, cur + delta);
				c.set("placement.clamp-y-offset-min", next);
				plugin.saveConfigFile();
				plugin.reload();
				openPlacement(p);
			}
			case 16 -> { // Clamp max
				double cur = c.getDouble("placement.clamp-y-offset-max", 3.0);
				double step = click.isShiftClick() ? 1.0 : 0.25;
				double delta = click.isRightClick() ? -step : step;
				double min = c.getDouble("placement.clamp-y-offset-min", -3.0);
				// The max bound can never drop below the current min.
				double next = Math.max(min, cur + delta);
				c.set("placement.clamp-y-offset-max", next);
				plugin.saveConfigFile();
				plugin.reload();
				openPlacement(p);
			}
		}
	}

	private void handleDeathPosesClick(Player p, int slot, ClickType click) {
		FileConfiguration c = plugin.getConfig();
		switch (slot) {
			case 10 -> { // enabled
				boolean next = !c.getBoolean("death-poses.enabled", true);
				c.set("death-poses.enabled", next);
				plugin.saveConfigFile();
				plugin.reload();
				openDeathPoses(p);
			}
			case 11 -> { // mob overrides cause
				boolean next = !c.getBoolean("death-poses.mob-overrides-cause", true);
				c.set("death-poses.mob-overrides-cause", next);
				plugin.saveConfigFile();
				plugin.reload();
				openDeathPoses(p);
			}
			case 12 -> { // default pool
				String cur = String.valueOf(c.getString("death-poses.default-pool", "ALL")).toUpperCase(Locale.ROOT);
				// Cycle only between ALL and LIST.
				String next = cur.equals("ALL") ? "LIST" : "ALL";
				c.set("death-poses.default-pool", next);
				plugin.saveConfigFile();
				plugin.reload();
				openDeathPoses(p);
			}
			case 13 -> { // edit pool (only if LIST)
				String cur = String.valueOf(c.getString("death-poses.default-pool", "ALL")).toUpperCase(Locale.ROOT);
				// The pool list can only be edited while default-pool is LIST.
				if (!cur.equals("LIST")) {
					plugin.msg(p, "§eDefault pool is set to ALL. Switch to LIST to edit.");
					p.playSound(p.getLocation(), Sound.UI_BUTTON_CLICK, 1f, 0.7f);
					return;
				}
				openDefaultPosePoolEdit(p);
			}
			case 14 -> openDeathCauseList(p);
			case 15 -> openDeathMobList(p);
		}
	}

}
