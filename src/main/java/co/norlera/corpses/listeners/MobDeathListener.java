/*
 * Moves the drops of a dying living entity that is not a player into a mob corpse when mob corpses
 * are enabled. The death handler checks the enabled worlds, the type deny and allow lists and the
 * corpse cap in that order. When the Mythic hook and its setting are both on, the Mythic id filter
 * follows. Any failed check leaves the drops untouched. Drops that pass the item filter are cloned
 * into the new corpse, and they leave the event only after the manager returns a corpse.
 */
package co.norlera.corpses.listeners;

import co.norlera.corpses.CorpsesPlugin;
import co.norlera.corpses.hook.MythicMobInfo;
import co.norlera.corpses.managers.CorpseManager;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.Material;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDeathEvent;
import org.bukkit.inventory.ItemStack;

/**
 * Optional: create corpses for living entities (including Mythic mobs).
 * Disabled by default.
 */
public final class MobDeathListener implements Listener {

    private final CorpsesPlugin plugin;
    private final CorpseManager corpseManager;

    public MobDeathListener(CorpsesPlugin plugin, CorpseManager corpseManager) {
        this.plugin = plugin;
        this.corpseManager = corpseManager;
    }

    /**
     * HIGHEST priority means the drop list is read after lower-priority listeners have changed it.
     */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onEntityDeath(EntityDeathEvent event) {
        if (event.getEntity() instanceof Player) return;
        if (!(event.getEntity() instanceof LivingEntity mob)) return;
        if (!plugin.getConfig().getBoolean("mob-corpses.enabled", false)) return;

        // Respect enabled-worlds
        if (mob.getWorld() == null || !plugin.isWorldEnabled(mob.getWorld())) return;

        // Allow/deny types
        if (!isAllowedType(mob.getType().name())) return;
        // At max-corpses no corpse is made and the drops fall as usual.
        if (corpseManager.isAtMaxCorpses()) return;

        // Optional Mythic gating
        if (plugin.getMythicMobsHook() != null && plugin.getConfig().getBoolean("mob-corpses.mythic-mobs.enabled", false)) {
            MythicMobInfo mm = plugin.getMythicMobsHook().getMobInfo(mob);
            // Only an entity that the hook reports with a non-blank internal name goes through the
            // Mythic id filter.
            if (mm != null && mm.internalName() != null && !mm.internalName().isBlank()) {
                if (!isAllowedMythicMob(mm.internalName())) return;
            }
            // Non-Mythic mobs are only checked by the type rules.
        }

        // Collect the drops for the corpse
        List<ItemStack> kept = new ArrayList<>();
        // Iterates a copy of the drops and skips null, air, zero-amount and filter-excluded
        // stacks; each kept stack is cloned before it goes to the corpse.
        for (ItemStack it : new ArrayList<>(event.getDrops())) {
            if (it == null || it.getType() == Material.AIR || it.getAmount() <= 0) continue;
            if (plugin.getFilterService() != null && plugin.getFilterService().exclude(it)) continue;
            kept.add(it.clone());
        }

        boolean spawnWhenEmpty = plugin.getConfig().getBoolean("mob-corpses.spawn-when-empty", false);

        // With nothing kept, a corpse spawns only when spawn-when-empty is set.
        if (kept.isEmpty() && !spawnWhenEmpty) {
            return;
        }

        // The items go into the corpse instead of dropping; a refused corpse leaves them to fall, and
        // what the filters exclude falls either way.
        if (corpseManager.spawnMobCorpse(mob, kept) != null) {
            // Removes every drop the filter does not exclude; with no filter service, every drop
            // is removed.
            event.getDrops().removeIf(it -> it == null || plugin.getFilterService() == null || !plugin.getFilterService().exclude(it));
        }
    }

    /**
     * Keeps only letters and digits, lowercased, so Skeleton_King and skeleton-king both become
     * skeletonking; null gives an empty string.
     */
    private static String normalizeMythicId(String s) {
        if (s == null) return "";
        StringBuilder out = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (Character.isLetterOrDigit(c)) out.append(Character.toLowerCase(c));
        }
        return out.toString();
    }

    private boolean isAllowedMythicMob(String internalName) {
        if (!plugin.getConfig().getBoolean("mob-corpses.mythic-mobs.enabled", false)) return true;

        // filter-mode is read first, then mode, then BLACKLIST; any value other than WHITELIST,
        // ignoring case, acts as a blacklist.
        String mode = plugin.getConfig().getString("mob-corpses.mythic-mobs.filter-mode",
                plugin.getConfig().getString("mob-corpses.mythic-mobs.mode", "BLACKLIST"));

        if (internalName == null || internalName.isBlank()) {
            // Without an internal name only a whitelist rejects the mob.
            return !"WHITELIST".equalsIgnoreCase(mode);
        }

        List<String> ids = plugin.getConfig().getStringList("mob-corpses.mythic-mobs.ids");
        // An empty id list allows every Mythic mob in either mode.
        if (ids == null || ids.isEmpty()) return true;

        String normInternal = normalizeMythicId(internalName);
        boolean listed = false;
        for (String id : ids) {
            if (normalizeMythicId(id).equals(normInternal)) {
                listed = true;
                break;
            }
        }

        if ("WHITELIST".equalsIgnoreCase(mode)) return listed;
        return !listed;
    }

    /**
     * Deny wins over allow, so a type in both lists is rejected. Matching ignores case, and an
     * empty allow list admits every type that is not denied.
     */
    private boolean isAllowedType(String typeName) {
        List<String> deny = plugin.getConfig().getStringList("mob-corpses.deny-types");
        for (String d : deny) {
            if (d != null && d.equalsIgnoreCase(typeName)) return false;
        }

        List<String> allow = plugin.getConfig().getStringList("mob-corpses.allowed-types");
        if (allow == null || allow.isEmpty()) return true;

        for (String a : allow) {
            if (a != null && a.equalsIgnoreCase(typeName)) return true;
        }
        return false;
    }
}
