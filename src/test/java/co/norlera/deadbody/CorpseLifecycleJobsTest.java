/*
 * Follows a corpse through its life after death: how it is posed when spawned, where it settles,
 * how it resists damage and stripping, and how it despawns when its lifetime ends. The despawn
 * plays an animation with particles and a sound, and can drop the items left inside. Each test
 * configures the plugin, starts or restarts the scripted server and kills a player at chosen
 * coordinates. It then finds the resulting armour stand by its exact x and z and reads its pose
 * back from the stand's console description.
 */
package co.norlera.deadbody;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.entity.ArmorStand;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Interaction;
import org.bukkit.entity.Item;
import org.bukkit.entity.ItemDisplay;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerArmorStandManipulateEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.junit.jupiter.api.Test;

/** Timed despawn, protection, placement and death poses. */
class CorpseLifecycleJobsTest extends ServerTest {

    private <T extends Entity> List<T> all(Class<T> type) {
        return entities().stream().filter(type::isInstance).map(type::cast).toList();
    }

    private ArmorStand standAt(double x, double z) {
        // Exact double comparison works because each death happens at a .5 position and placement
        // changes only y.
        return all(ArmorStand.class).stream().filter(s -> s.getLocation().getX() == x && s.getLocation().getZ() == z).findFirst().orElseThrow();
    }

    /** The head and body angles as the console shows them. */
    private String pose(ArmorStand stand) {
        String d = stand.describe();
        // Takes the text after "pose head ", which is 10 characters, up to the next " arms ",
        // giving for example "90/0/0 body 0/0/0".
        return d.substring(d.indexOf("pose head ") + 10, d.indexOf(" arms ", d.indexOf("pose head ")));
    }

    @Test
    void corpseDespawnsAtItsLifetimeWithThePosesAnimation() throws Exception {
        // A one-minute lifetime ends at tick 1200, and the only pose defined, flat, is mapped to
        // the SHRINK animation.
        config("dead-body.yml", "lifetime-minutes", 1, "visuals.mode", "ITEM_DISPLAY",
                "poses", List.of(Map.of("name", "flat", "head", List.of(90, 0, 0))),
                "animated-despawn.pose-overrides", List.of(Map.of("pose", "flat", "animation", "SHRINK")));
        start();
        run("join Steve", "give Steve DIAMOND 3", "die Steve", "tick 1190");
        // Ten ticks before the end the display still has its resting scale of 0.75.
        assertEquals(0.75f, all(ItemDisplay.class).get(0).getTransformation().getScale().x(), 1e-6);

        run("tick 20");
        // Twenty ticks later, past the 1200-tick end, the scale has begun to shrink but has not
        // finished.
        float scale = all(ItemDisplay.class).get(0).getTransformation().getScale().x();
        assertTrue(scale < 0.75f && scale > 0.04f, "the pose's SHRINK animation plays: " + scale);
        String shown = printed("tick 40");
        // The animation's finish prints the cloud particles and the gravel sound, and every part
        // of the corpse goes without leaving items, since drop-items-on-despawn is off.
        assertTrue(shown.contains("particle CLOUD x8") && shown.contains("sound block.gravel.break"), shown);
        assertEquals(List.of(), all(ArmorStand.class));
        assertEquals(List.of(), all(ItemDisplay.class));
        assertEquals(List.of(), all(Interaction.class));
        assertEquals(List.of(), all(Item.class), "the items go with the corpse");

        config("dead-body.yml", "despawn.drop-items-on-despawn", true);
        run("/deadbody reload", "give Steve DIAMOND 3", "die Steve", "tick 1250");
        assertEquals(List.of(), all(ArmorStand.class));
        // This time the three diamonds still inside drop as one stack when the corpse despawns.
        assertEquals(3, all(Item.class).get(0).getItemStack().getAmount(), "despawn drops the remaining items");
    }

    @Test
    void corpseCannotBeDamagedOrStripped() {
        start();
        run("join Steve", "join Alex", "give Steve DIAMOND 3", "die Steve", "tick 2", "give Alex STICK");
        ArmorStand stand = all(ArmorStand.class).get(0);
        double health = stand.getHealth();

        // Alex hits and right-clicks with a stick; the stand survives with its health unchanged,
        // and no item changes hands.
        run("hit Alex " + stand.getEntityId(), "interact Alex " + stand.getEntityId());
        assertTrue(stand.isValid());
        assertEquals(health, stand.getHealth());
        assertEquals(Material.DIAMOND, stand.getEquipment().getItemInMainHand().getType());
        assertEquals(Material.STICK, player("Alex").getInventory().getItemInMainHand().getType());

        Player alex = player("Alex");
        // The manipulate event is fired directly as an attempt to take the stand's diamond, and
        // the plugin must cancel it.
        PlayerArmorStandManipulateEvent take = new PlayerArmorStandManipulateEvent(alex, stand,
                alex.getInventory().getItemInMainHand(), stand.getEquipment().getItemInMainHand(), EquipmentSlot.HAND, EquipmentSlot.HAND);
        Bukkit.getPluginManager().callEvent(take);
        assertTrue(take.isCancelled());
    }

    @Test
    void eachPlacementPutsTheCorpseOnTheGround() throws Exception {
        config("dead-body.yml", "placement.dynamic-grounding.enabled", true, "visuals.mode", "ITEM_DISPLAY");
        start();
        World w = console.server.getWorlds().get(0);
        // A water column from y 64 to 67 at x 8 and a two-block stone pillar at z 8 give three
        // grounds; setType with false skips physics, so the water stays in place.
        for (int y = 64; y <= 67; y++) w.getBlockAt(8, y, 0).setType(Material.WATER, false);
        w.getBlockAt(0, 64, 8).setType(Material.STONE, false);
        w.getBlockAt(0, 65, 8).setType(Material.STONE, false);
        run("join Steve", "give Steve DIAMOND", "tp Steve 4.5 67 0.5", "die Steve",
                "give Steve DIAMOND", "tp Steve 8.5 67 0.5", "die Steve",
                "give Steve DIAMOND", "tp Steve 0.5 66 8.5", "die Steve", "tick 2");
        // Dying at y 67 over open ground puts the corpse at 64.01, just above the surface, and on
        // the pillar at 66.01, above its top block at 65.
        assertEquals(64.01, standAt(4.5, 0.5).getLocation().getY(), 1e-6, "snapped to the surface");
        assertEquals(66.01, standAt(0.5, 8.5).getLocation().getY(), 1e-6, "snapped onto the pillar");

        w.getBlockAt(0, 64, 8).setType(Material.AIR, false);
        w.getBlockAt(0, 65, 8).setType(Material.AIR, false);
        // With the pillar gone, dynamic grounding gets 100 ticks: the corpse in water sinks and
        // the one on the pillar falls to 64.01, its display staying 0.5 above.
        run("tick 100");
        assertEquals(64.01, standAt(8.5, 0.5).getLocation().getY(), 1e-6, "sunk to the bottom of the water");
        assertEquals(64.01, standAt(0.5, 8.5).getLocation().getY(), 1e-6, "fell when its ground went away");
        assertEquals(64.51, all(ItemDisplay.class).stream().filter(d -> d.getLocation().getZ() == 8.5).findFirst().orElseThrow().getLocation().getY(), 1e-6);

        config("dead-body.yml", "placement.mode", "FALL_TO_GROUND");
        restart();
        run("join Steve", "give Steve DIAMOND", "tp Steve -4.5 66 0.5", "die Steve", "tick 110");
        ArmorStand fallen = standAt(-4.5, 0.5);
        // FALL_TO_GROUND lets the stand drop from y 66; once it lands at 64.01 its gravity is
        // turned off.
        assertEquals(64.01, fallen.getLocation().getY(), 1e-6);
        assertFalse(fallen.hasGravity());
    }

    @Test
    void deathPosesComeFromCauseMobDefaultAndForcedPools() throws Exception {
        // Cause pools cover FALL and ENTITY_ATTACK, the ZOMBIE mob pool holds curled, and any
        // other cause uses the default list holding slump.
        config("dead-body.yml", "poses", List.of(
                        Map.of("name", "flat", "head", List.of(90, 0, 0)),
                        Map.of("name", "curled", "head", List.of(10, 0, 0), "body", List.of(0, 0, 45)),
                        Map.of("name", "slump", "head", List.of(30, 0, 0)),
                        Map.of("name", "model", "head", List.of(45, 0, 0), "visual", "PLAYER_MODEL", "player-model-pose", "SLEEPING")),
                "death-poses.cause-pools", Map.of("FALL", List.of("flat"), "ENTITY_ATTACK", List.of("flat")),
                "death-poses.mob-pools", Map.of("ZOMBIE", List.of("curled")),
                "death-poses.default-pool", "LIST", "death-poses.default-poses", List.of("slump"));
        start();
        run("join Steve", "tp Steve 4.5 64 0.5", "die Steve FALL", "tp Steve 0.5 64 4.5", "die Steve LAVA",
                "tp Steve -4.5 64 0.5", "spawn ZOMBIE");
        LivingEntity zombie = all(LivingEntity.class).stream().filter(e -> e.getType().name().equals("ZOMBIE")).findFirst().orElseThrow();
        // Five zombie hits kill Steve, an ENTITY_ATTACK death caused by a ZOMBIE.
        for (int i = 0; i < 5; i++) run("hit " + zombie.getEntityId() + " Steve");
        run("tick 2");
        assertEquals("90/0/0 body 0/0/0", pose(standAt(4.5, 0.5)), "cause pool");
        // LAVA is in no cause pool, so the default list picks slump.
        assertEquals("30/0/0 body 0/0/0", pose(standAt(0.5, 4.5)), "default pool");
        assertEquals("10/0/0 body 0/0/45", pose(standAt(-4.5, 0.5)), "the mob pool wins over the cause pool");

        // Forcing the model pose overrides every pool; its PLAYER_MODEL visual has no renderer
        // here, so its head angle goes on an armour stand wearing a player head.
        config("dead-body.yml", "poses-force-name", "model");
        restart();
        run("join Steve", "tp Steve 0.5 64 -4.5", "die Steve FALL", "tick 2");
        ArmorStand forced = standAt(0.5, -4.5);
        assertEquals("45/0/0 body 0/0/0", pose(forced), "forced pose, drawn on the stand without a player-model renderer");
        assertEquals(Material.PLAYER_HEAD, forced.getEquipment().getHelmet().getType());
    }
}
