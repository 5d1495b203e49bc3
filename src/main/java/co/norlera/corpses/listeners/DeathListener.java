package co.norlera.corpses.listeners;

import co.norlera.corpses.CorpsesPlugin;
import co.norlera.corpses.managers.CorpseManager;
import co.norlera.corpses.model.DeathContext;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.persistence.PersistentDataType;

/**
 * Listens for player deaths and creates corpse containers based on the player's real drops.
 */
public class DeathListener implements Listener {

    private final CorpsesPlugin plugin;
    private final CorpseManager corpseManager;

    public DeathListener(CorpsesPlugin plugin, CorpseManager corpseManager) {
        this.plugin = plugin;
        this.corpseManager = corpseManager;
    }

    /**
     * HIGHEST runs after the lower priorities, so drop-list edits made by other listeners are
     * already applied when the corpse captures the drops.
     */
    @EventHandler(priority = EventPriority.HIGHEST)
    public void onDeath(PlayerDeathEvent e) {
        Player p = e.getEntity();

        // One-death suppression
        if (CorpsesPlugin.KEY_SUPPRESS_NEXT_CORPSE != null) {
            // Only a stored byte of exactly 1 skips the corpse. On that path the event drops are
            // left alone and fall normally, as they also do in disabled worlds.
            Byte suppress = p.getPersistentDataContainer().get(CorpsesPlugin.KEY_SUPPRESS_NEXT_CORPSE, PersistentDataType.BYTE);
            if (suppress != null && suppress == (byte) 1) {
                // Consume the flag so future deaths spawn corpses again.
                p.getPersistentDataContainer().remove(CorpsesPlugin.KEY_SUPPRESS_NEXT_CORPSE);
                return;
            }
        }
        // World filtering
        if (!plugin.isWorldEnabled(p.getWorld())) return;
        // At max-corpses no corpse is made and the drops fall as usual.
        if (corpseManager.isAtMaxCorpses()) return;

        // Capture the drop list and clear the event drops (so the corpse holds them instead)
        List<ItemStack> drops = new ArrayList<>(e.getDrops());
        // The copy is taken first. Clearing the event list then stops the same items from also
        // landing on the ground.
        e.getDrops().clear();

        // Respect container.include-armor / include-offhand
        FileConfiguration c = plugin.getConfig();
        // Both settings default to true when the key is missing.
        boolean includeArmor = c.getBoolean("container.include-armor", true);
        boolean includeOffhand = c.getBoolean("container.include-offhand", true);

        // Determine which items are armor/offhand for filtering. Items are matched with isSimilar
        // against the player's actual equipped items at death time.
        ItemStack helm = p.getInventory().getHelmet();
        ItemStack chest = p.getInventory().getChestplate();
        ItemStack legs = p.getInventory().getLeggings();
        ItemStack boots = p.getInventory().getBoots();
        ItemStack off = p.getInventory().getItemInOffHand();

        // isSimilar ignores stack size, so any drop with the same type and meta as a worn piece is
        // left out, including a matching copy from the main inventory. What is left out goes back
        // to the event drops and falls to the ground.
        if (!includeArmor || !includeOffhand) {
            Iterator<ItemStack> it = drops.iterator();
            while (it.hasNext()) {
                ItemStack item = it.next();
                if (item == null || item.getType() == org.bukkit.Material.AIR) continue;

                if (!includeArmor) {
                    if (helm != null && item.isSimilar(helm)) { e.getDrops().add(item); it.remove(); continue; }
                    if (chest != null && item.isSimilar(chest)) { e.getDrops().add(item); it.remove(); continue; }
                    if (legs != null && item.isSimilar(legs)) { e.getDrops().add(item); it.remove(); continue; }
                    if (boots != null && item.isSimilar(boots)) { e.getDrops().add(item); it.remove(); continue; }
                }
                if (!includeOffhand) {
                    if (off != null && item.isSimilar(off)) { e.getDrops().add(item); it.remove(); }
                }
            }
        }

        // Build a real chest inventory
        Inventory chestInv = Bukkit.createInventory(null, plugin.getContainerSize(), plugin.formatTitle(p.getName()));
        for (ItemStack item : drops) {
            if (item == null || item.getType() == org.bukkit.Material.AIR) continue;
            // What the filters exclude falls to the ground.
            if (plugin.getFilterService().exclude(item)) { e.getDrops().add(item); continue; }
            // Cloned so the container never shares ItemStack instances with the captured drop
            // list. What does not fit goes back to the event drops and falls to the ground.
            e.getDrops().addAll(chestInv.addItem(item.clone()).values());
        }

        // Spawn the corpse
        DeathContext ctx = buildDeathContext(p);
        corpseManager.spawnCorpse(p, chestInv, e.getEntity().getLocation(), ctx);
    }

    /**
     * Builds a small context object based on the player's last death cause.
     */
    private DeathContext buildDeathContext(Player p) {
        // This is null when no damage was recorded, and then cause, damager and projectile are all
        // null.
        EntityDamageEvent last = p.getLastDamageCause();
        EntityDamageEvent.DamageCause cause = (last == null) ? null : last.getCause();

        EntityType damagerType = null;
        EntityType projectileType = null;

        if (last instanceof EntityDamageByEntityEvent) {
            EntityDamageByEntityEvent byEntity = (EntityDamageByEntityEvent) last;
            Entity damager = byEntity.getDamager();

            // For projectiles the damager is the shooter. For example, a skeleton's arrow gives
            // damager SKELETON and projectile ARROW. When the shooter is not an entity, the
            // projectile's own type is used.
            if (damager instanceof Projectile) {
                Projectile proj = (Projectile) damager;
                projectileType = proj.getType();

                Object shooter = proj.getShooter();
                if (shooter instanceof Entity) damagerType = ((Entity) shooter).getType();
                else damagerType = damager.getType();
            } else {
                if (damager != null) damagerType = damager.getType();
            }
        }

        return new DeathContext(cause, damagerType, projectileType);
    }
}
