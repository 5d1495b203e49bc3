/*
 * Checks that corpses saved in dead-body.db.yml come back after a restart, driving the server with
 * console lines through ServerTest. The first test makes two ITEM_DISPLAY corpses, switches the
 * config to ARMOR_STAND and adds a world_nether copy of one record while stopped. It then restores
 * the corpse at 500 when its chunk loads and checks the file's records, the sweep of an unknown
 * stand, the unchanged mode and expiry, and the items. The second test checks that a restored
 * armour-stand corpse still shows arms.
 */
package co.norlera.deadbody;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import co.norlera.corpses.util.CorpseKeys;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.ArmorStand;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Interaction;
import org.bukkit.inventory.ItemStack;
import org.bukkit.persistence.PersistentDataType;
import org.junit.jupiter.api.Test;

class PersistenceJobsTest extends ServerTest {

    @Test
    void corpsesComeBackAfterARestartAndUnloadedOnesWhenTheirChunkLoads() throws Exception {
        config("dead-body.yml", "visuals.mode", "ITEM_DISPLAY");
        start();
        // Two deaths leave one corpse at x 0.5 holding the diamonds and one at 500, 64, 500
        // holding the 7 gold ingots.
        run("join Steve op", "give Steve DIAMOND 3", "die Steve", "tp Steve 500 64 500", "give Steve GOLD_INGOT 7", "die Steve");
        // Written while the corpses already exist, so the restart runs in ARMOR_STAND mode while
        // the records still say ITEM_DISPLAY.
        config("dead-body.yml", "visuals.mode", "ARMOR_STAND");
        // Stopping writes the corpse file and clears console, so the start() below builds a new
        // server.
        stopServer();
        // A record in a world that is not loaded yet stays in the file.
        YamlConfiguration db = yaml("dead-body.db.yml");
        // Copied into an ArrayList so that a record can be appended.
        List<Map<?, ?>> records = new ArrayList<>(db.getMapList("corpses"));
        Map<Object, Object> elsewhere = new HashMap<>(records.get(0));
        // Only the world changes: the copy keeps the first record's coordinates and items.
        elsewhere.put("world", "world_nether");
        records.add(elsewhere);
        db.set("corpses", records);
        db.save(file("dead-body.db.yml"));
        start();
        // Kept to show later that loading the chunk does not change the expiry.
        Object expiresAt = record(500).get("expires-at");
        // A corpse stand the manager does not know, in the unloaded chunk: the sweep removes it when the chunk loads.
        World world = console.server.getWorlds().get(0);
        ArmorStand orphan = world.spawn(new Location(world, 505, 64, 505), ArmorStand.class,
                a -> a.getPersistentDataContainer().set(CorpseKeys.KEY_IS_CORPSE, PersistentDataType.BYTE, (byte) 1));
        // Only the corpse at x 0.5 and the orphan have stands: the corpse at 500 waits for its
        // chunk, and the copy waits for its world.
        assertEquals(List.of(0.5, 505.0), standsX());

        // A third death asks for a save after persistence.write-delay-ticks (40): the pending corpse stays in the file.
        run("join Steve op", "give Steve COAL", "move Steve 10 64 10", "die Steve", "tick 45");
        // Four records: the two first corpses, the world_nether copy still kept, and the new
        // corpse at x 10.
        assertEquals(4, yaml("dead-body.db.yml").getMapList("corpses").size());
        // The first entry of the corpse's inventory list is a map whose item key holds the gold
        // stack.
        ItemStack gold = (ItemStack) ((Map<?, ?>) ((List<?>) record(500).get("inventory")).get(0)).get("item");
        assertEquals(Material.GOLD_INGOT, gold.getType());

        run("tp Steve 500 64 500", "tick 1");
        assertFalse(orphan.isValid());
        // The orphan at 505 is gone, and the corpse at 500 now has a stand next to the new one at
        // 10.
        assertEquals(List.of(0.5, 10.0, 500.0), standsX());
        run("tick 45");
        assertEquals(4, yaml("dead-body.db.yml").getMapList("corpses").size());
        assertEquals("ITEM_DISPLAY", record(500).get("visual-mode"));
        assertEquals(expiresAt, record(500).get("expires-at"));

        // The hitbox is matched by its exact x of 500, the position of the restored corpse.
        Entity hitbox = entities().stream().filter(e -> e instanceof Interaction && e.getLocation().getX() == 500).findFirst().orElseThrow();
        run("interact Steve " + hitbox.getEntityId());
        ItemStack back = player("Steve").getOpenTop().getItem(0);
        assertEquals(Material.GOLD_INGOT, back.getType());
        assertEquals(7, back.getAmount());
    }

    @Test
    void restoredArmourStandCorpseStillShowsItsHeldItems() {
        start();
        run("join Steve", "give Steve DIAMOND_SWORD", "die Steve");
        restart();
        assertTrue(entities().stream().anyMatch(e -> e instanceof ArmorStand && e.describe().contains(" arms ")));
    }

    /**
     * The x of each armour stand in the first world, sorted so that entity order does not matter.
     */
    private List<Double> standsX() {
        return entities().stream().filter(e -> e instanceof ArmorStand).map(e -> e.getLocation().getX()).sorted().toList();
    }

    private Map<?, ?> record(double x) {
        // A record is found by its exact x, and orElseThrow fails the test when none matches; the
        // world_nether copy shares its x with the first record, so the first match wins.
        return yaml("dead-body.db.yml").getMapList("corpses").stream().filter(m -> ((Number) m.get("x")).doubleValue() == x).findFirst().orElseThrow();
    }
}
