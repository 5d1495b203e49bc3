/*
 * Checks one start and stop cycle. Starting moves an old plugins/Corpses folder away, carrying
 * lifetime-minutes 7 into dead-body.yml, and writes combat-bodies.yml. The combat module answers
 * /logout. Stopping removes the corpse's armour stand while the corpse file keeps data.
 */
package co.norlera.deadbody;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;

import org.bukkit.entity.ArmorStand;
import org.junit.jupiter.api.Test;

class StartStopTest extends ServerTest {

    @Test
    void startMovesLegacyFilesWritesDefaultsAndStopRemovesCorpses() throws Exception {
        File legacy = new File(dir.toFile(), "plugins/Corpses");
        legacy.mkdirs();
        Files.writeString(new File(legacy, "corpses.yml").toPath(), "worlds-enabled: [world]\nlifetime-minutes: 7\n");
        start();
        assertFalse(legacy.exists());
        assertEquals(7, yaml("dead-body.yml").getInt("lifetime-minutes", 0));
        assertTrue(file("combat-bodies.yml").exists());
        assertTrue(console.plugin.isEnabled());

        run("join Steve", "as Steve /logout");
        assertTrue(player("Steve").getMessages().size() > 0, "the combat module answers /logout");
        run("give Steve DIAMOND 3", "die Steve");
        assertEquals(1, entities().stream().filter(e -> e instanceof ArmorStand).count());
        // Called directly so that the entities can be checked right after stopping; console is
        // then cleared so the AfterEach stop does not run again.
        console.stop();
        assertEquals(0, entities().stream().filter(e -> e instanceof ArmorStand).count());
        console = null;
        assertTrue(yaml("dead-body.db.yml").getKeys(true).size() > 0);
    }
}
