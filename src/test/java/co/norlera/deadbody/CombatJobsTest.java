/*
 * Tests combat tagging and proxies end to end with ServerTest's scripted commands. They cover
 * entering and leaving combat, quitting or being kicked while tagged, a proxy's death and the
 * owner's next join, the /logout countdown, and the zones and modes that clear or prevent combat.
 * They also cover the admin command and the removal of stray proxies. Each test starts the server
 * itself, and several change a config file and then reload or restart.
 */
package co.norlera.deadbody;

import static org.junit.jupiter.api.Assertions.*;

import co.norlera.combatbodies.util.PDCKeys;

import java.util.Arrays;
import java.util.List;
import java.util.Objects;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.entity.ArmorStand;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Item;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.entity.EntityCombustEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.PluginManager;
import org.junit.jupiter.api.Test;

class CombatJobsTest extends ServerTest {

    /** The mobs in the world: a spawned zombie or the proxies (zombies) that tagged players leave. */
    private List<LivingEntity> mobs() {
        // Players and armour stands are left out, so corpses, which the tests open through their
        // armour stand, are not counted as mobs.
        return entities().stream().filter(e -> e instanceof LivingEntity && !(e instanceof Player) && !(e instanceof ArmorStand))
                .map(e -> (LivingEntity) e).toList();
    }

    private int idOf(Class<? extends Entity> type) {
        // The first entity of the type; throws if there is none.
        return entities().stream().filter(type::isInstance).findFirst().orElseThrow().getEntityId();
    }


    @Test
    void pvpAndPveDamageTagWithEnterAndExitMessages() throws Exception {
        // With a zero duration, the short sleep and 20 ticks are enough for all three tags to end.
        config("combat-bodies.yml", "combat-tag.duration-seconds", 0);
        start();
        run("join Steve", "join Alex", "join Notch", "hit Alex Steve", "spawn ZOMBIE");
        // A zombie hitting Notch checks tagging from PvE damage.
        run("hit " + mobs().get(0).getEntityId() + " Notch");
        for (String name : new String[] {"Steve", "Alex", "Notch"}) {
            assertTrue(told(name).contains("You are now in combat."), name);
            assertFalse(told(name).contains("no longer in combat"), name);
        }
        Thread.sleep(5);
        run("tick 20");
        for (String name : new String[] {"Steve", "Alex", "Notch"}) assertTrue(told(name).contains("You are no longer in combat."), name);

        config("combat-bodies.yml", "combat-tag.enabled", false);
        assertTrue(printed("/combatbodies reload", "/combatbodies status").contains("enabled=false"));
        run("hit Alex Steve", "hit " + mobs().get(0).getEntityId() + " Notch");
        // After tagging is disabled, each player still has exactly one "now in combat" message;
        // split with -1 keeps trailing parts, so the count is exact.
        for (String name : new String[] {"Steve", "Alex", "Notch"}) assertEquals(1, told(name).split("now in combat", -1).length - 1, name);
    }

    @Test
    void taggedPlayerWhoQuitsOrIsKickedLeavesAProxyThatBlocksLoginUntilItTimesOut() throws Exception {
        start();
        run("join Steve", "join Alex", "give Steve DIAMOND_SWORD");
        player("Steve").getInventory().setItem(39, new ItemStack(Material.IRON_HELMET));
        // A tagged quit leaves a proxy, so the immediate rejoin is refused.
        run("hit Alex Steve", "quit Steve", "join Steve");
        assertFalse(player("Steve").isOnline());
        LivingEntity proxy = mobs().get(0);
        assertEquals("Steve [LOGGED OUT]", proxy.getCustomName());
        assertEquals(Material.IRON_HELMET, proxy.getEquipment().getHelmet().getType());
        assertEquals(Material.DIAMOND_SWORD, proxy.getEquipment().getItemInMainHand().getType());

        // At 1199 ticks the join is still refused, and after the 1200th tick (60 seconds) it works
        // and the proxy is gone.
        run("tick 1199", "join Steve");
        assertFalse(player("Steve").isOnline());
        run("tick 1", "join Steve");
        assertTrue(player("Steve").isOnline());
        assertTrue(mobs().isEmpty());

        run("hit Steve Alex");
        // A kick while tagged leaves a proxy just as a quit does.
        player("Alex").kickPlayer("Kicked");
        assertEquals(List.of("Alex [LOGGED OUT]"), mobs().stream().map(Entity::getCustomName).toList());

        // With proxies disabled, Steve's tagged quit adds none; the single mob left is Alex's
        // proxy.
        config("combat-bodies.yml", "proxy.enabled", false);
        run("/combatbodies reload", "join Bob", "hit Bob Steve", "quit Steve", "join Steve");
        assertTrue(player("Steve").isOnline());
        assertEquals(1, mobs().size());
    }

    @Test
    void killedProxyLeavesACorpseOrDropsAndTheNextJoinAppliesTheDeath() throws Exception {
        config("dead-body.yml", "filters.materials", List.of("DIRT"));
        start();
        run("join Steve", "join Alex", "give Steve DIAMOND_SWORD", "give Steve DIRT 5", "move Steve 20 64 0", "move Alex 21 64 0");
        player("Steve").getInventory().setItem(39, new ItemStack(Material.IRON_HELMET));
        // Low health before the quit, so the full health after rejoining shows that the death was
        // applied.
        player("Steve").setHealth(5);
        run("hit Alex Steve", "quit Steve");
        // Killing the proxy stands in for the owner's death and leaves a corpse, which Alex opens
        // through its armour stand.
        run("kill " + mobs().get(0).getEntityId(), "tick 5");
        run("interact Alex " + idOf(ArmorStand.class));
        List<Material> held = Arrays.stream(player("Alex").getOpenTop().getContents()).filter(Objects::nonNull).map(ItemStack::getType).toList();
        // The corpse holds the sword and the helmet; the filtered DIRT is not among its contents.
        assertEquals(List.of(Material.DIAMOND_SWORD, Material.IRON_HELMET), held);
        assertEquals(List.of(Material.DIRT), entities().stream().filter(e -> e instanceof Item).map(e -> ((Item) e).getItemStack().getType()).toList(),
                "the filtered item falls");
        entities().stream().filter(e -> e instanceof Item).forEach(Entity::remove);

        run("join Steve", "tick 2");
        Player steve = player("Steve");
        // After the next join the death is applied: the inventory is empty, health is full and the
        // player is back at x 0.5.
        assertTrue(Arrays.stream(steve.getInventory().getContents()).allMatch(it -> it == null || it.getType() == Material.AIR));
        assertEquals(steve.getMaxHealth(), steve.getHealth());
        assertEquals(0.5, steve.getLocation().getX());

        // Where Dead Body takes no corpse (world not enabled for it), the items drop.
        config("dead-body.yml", "worlds-enabled", List.of("other"));
        restart();
        run("join Steve", "join Alex", "give Steve DIRT 5", "hit Alex Steve", "quit Steve");
        run("kill " + mobs().get(0).getEntityId());
        assertEquals(List.of(Material.DIRT), entities().stream().filter(e -> e instanceof Item).map(e -> ((Item) e).getItemStack().getType()).toList());
    }

    @Test
    void logoutCountsDownThenKicksWithoutAProxyAndMovingOrHurtCancels() {
        start();
        // The first /logout is cancelled by moving and the second by a hit 21 ticks in. Neither
        // gets far enough to show "in 8s", and Steve stays online.
        run("join Steve", "join Alex", "hit Alex Steve", "as Steve /logout", "tick 1", "move Steve 3 64 3", "tick 40",
                "as Steve /logout", "tick 21", "hit Alex Steve", "tick 40");
        assertEquals(2, told("Steve").split("Safe logout cancelled.", -1).length - 1);
        assertFalse(told("Steve").contains("in 8s"));
        assertTrue(player("Steve").isOnline());

        // 221 ticks let the countdown run out: the portal sound and particle are printed, Steve is
        // kicked and no proxy is left.
        String shown = printed("as Steve /logout", "tick 221");
        assertTrue(shown.contains("sound BLOCK_PORTAL_TRAVEL") && shown.contains("particle PORTAL"), shown);
        assertTrue(told("Steve").contains("Logging out safely in 1s"));
        assertFalse(player("Steve").isOnline());
        assertTrue(mobs().isEmpty());

        // The console gets the player-only refusal.
        assertTrue(printed("/logout").contains("Only players can use this command."));
    }

    @Test
    void spawnZoneDeathAndCreativeClearOrPreventCombat() throws Exception {
        // With a spawn radius of 10, a hit near spawn does not tag.
        config("combat-bodies.yml", "safe-zones.spawn-radius", 10);
        start();
        run("join Steve", "join Alex", "hit Alex Steve");
        assertFalse(told("Steve").contains("now in combat"));

        // Steve is tagged at x 30, then a teleport into the spawn zone clears the tag, so his quit
        // leaves no proxy.
        run("move Steve 30 64 0", "move Alex 31 64 0", "hit Alex Steve", "tp Steve 0.5 64 3", "tp Steve 30 64 0", "quit Steve");
        assertTrue(told("Steve").contains("now in combat"));
        // Switching Alex to creative clears his tag, so his quit leaves no proxy either.
        player("Alex").setGameMode(GameMode.CREATIVE);
        player("Alex").setGameMode(GameMode.SURVIVAL);
        run("quit Alex", "join Steve", "join Alex", "hit Alex Steve", "die Steve", "move Steve 30 64 0", "quit Steve");
        // None of the three cleared cases leaves a proxy.
        assertTrue(mobs().isEmpty());
    }

    @Test
    void combatbodiesCommandsNeedTheAdminPermissionAndComplete() throws Exception {
        config("combat-bodies.yml", "safe-zones.spawn-radius", 10);
        start();
        run("join Steve op", "join Alex", "join Bob", "move Alex 30 64 0", "hit Alex Steve", "quit Alex", "as Bob /combatbodies sessions", "as Steve /combatbodies sessions");
        assertTrue(told("Bob").contains("You do not have permission"));
        assertTrue(told("Steve").contains("- Alex [state=ACTIVE, proxy=alive]"));
        // Completing "s" offers status and sessions to the op and nothing to Bob.
        assertEquals(List.of("status", "sessions"), console.server.tabComplete(player("Steve"), "combatbodies s"));
        assertEquals(List.of(), console.server.tabComplete(player("Bob"), "combatbodies s"));

        config("combat-bodies.yml", "safe-zones.spawn-radius", 0);
        // With the radius at 0, Bob is tagged near spawn, so his quit adds a second proxy next to
        // Alex's.
        run("as Steve /combatbodies reload", "as Steve /combatbodies status", "hit Steve Bob", "tp Bob 0.5 64 3", "quit Bob");
        assertTrue(told("Steve").contains("spawnRadius=0"));
        assertEquals(2, mobs().size());

        // cleanup removes both proxies, and Alex can join at once.
        run("as Steve /combatbodies cleanup", "join Alex");
        assertTrue(mobs().isEmpty());
        assertTrue(player("Alex").isOnline());
    }

    @Test
    void strayProxiesGoOnStartStopAndChunkLoadAndProxiesDoNotBurn() {
        start();
        run("join Steve", "join Alex", "hit Alex Steve", "quit Steve");
        LivingEntity proxy = mobs().get(0);
        PluginManager pm = console.server.getPluginManager();
        EntityCombustEvent fire = new EntityCombustEvent(proxy, 8);
        pm.callEvent(fire);
        // Proxies are kept from burning by cancelling their combust events.
        assertTrue(fire.isCancelled());

        // Disabling the plugin removes the live proxy.
        pm.disablePlugin(console.plugin);
        assertFalse(proxy.isValid());

        // Proxies left by an earlier run: one near spawn, one in a chunk not yet loaded.
        World w = console.server.getWorlds().get(0);
        Entity nearSpawn = w.spawnEntity(new Location(w, 5, 64, 5), EntityType.ZOMBIE);
        PDCKeys.markProxy(nearSpawn.getPersistentDataContainer());
        // Enabling the plugin sweeps the marked zombie near spawn.
        pm.enablePlugin(console.plugin);
        assertFalse(nearSpawn.isValid());

        Entity far = w.spawnEntity(new Location(w, 1000, 64, 0), EntityType.ZOMBIE);
        PDCKeys.markProxy(far.getPersistentDataContainer());
        // Moving Alex to x 1000 loads the chunk there, and the marked zombie in it is removed.
        run("move Alex 1000 64 0");
        assertFalse(far.isValid());
    }
}
