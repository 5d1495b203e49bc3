/*
 * Drives the three studios through hotbar tools and commands, then checks the saved config: the
 * armour-stand pose studio, the item-display studio and the ItemDisplay pose studio. In each, a
 * right click with the slot-8 tool saves. Leaving through a left click on slot 8, a GUI button or
 * a cancel command must leave dead-body.yml unchanged byte for byte. After every session,
 * assertStudioGone checks the preview and marker blocks are removed and Steve's own hotbar is
 * back.
 */
package co.norlera.deadbody;

import static org.junit.jupiter.api.Assertions.*;

import co.norlera.corpses.managers.PoseManager;

import java.nio.file.Files;
import java.util.List;
import java.util.Map;

import org.bukkit.Material;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.ArmorStand;
import org.bukkit.entity.ItemDisplay;
import org.bukkit.inventory.PlayerInventory;
import org.junit.jupiter.api.Test;

class StudioJobsTest extends ServerTest {

    @Test
    void poseStudioSavesToolEditsAndCancelLeavesConfig() throws Exception {
        start();
        // Two left clicks with the slot-3 tool end at a body of 10.00, and one with slot 5 at an
        // offset-y of 0.05.
        run("join Steve op", "give Steve DIAMOND 5", "as Steve /deadbody pose create test",
                "hold Steve 3", "use Steve LEFT", "use Steve LEFT", "hold Steve 5", "use Steve LEFT",
                "hold Steve 8", "use Steve RIGHT");
        // The pose is looked up by name in the poses list, so a missing entry gives null instead
        // of an error.
        Map<?, ?> pose = pose(yaml("dead-body.yml"), "test");
        assertEquals("10.00, 0.00, 0.00", pose.get("body"));
        assertEquals(0.05, ((Number) pose.get("offset-y")).doubleValue(), 1e-9);
        assertStudioGone(ArmorStand.class);

        // The file text is kept so that the cancelled edit can be compared byte for byte.
        String saved = Files.readString(file("dead-body.yml").toPath());
        run("as Steve /deadbody pose edit test");
        // The tools show the loaded pose, not the fresh session's zeroes.
        assertEquals("§eOffset-Y: §f0.05", player("Steve").getInventory().getItem(5).getItemMeta().getDisplayName());
        // Two left clicks with slot 8 leave without saving, even after a slot-3 edit.
        run("hold Steve 3", "use Steve LEFT", "hold Steve 8", "use Steve LEFT", "use Steve LEFT");
        assertEquals(saved, Files.readString(file("dead-body.yml").toPath()));
        assertStudioGone(ArmorStand.class);

        run("as Steve /deadbody pose delete test");
        assertNull(pose(yaml("dead-body.yml"), "test"));
    }

    @Test
    void displayStudioSavesToolEditsAndCancelLeavesConfig() throws Exception {
        config("dead-body.yml", "visuals.mode", "ITEM_DISPLAY");
        start();
        // Edits with slots 0, 1, 6 and 4, one of them while sneaking, before the save; they are
        // asserted below as offset y 0.55 and scale 0.80.
        run("join Steve op", "give Steve DIAMOND 5", "as Steve /deadbody display",
                "hold Steve 0", "use Steve LEFT", "hold Steve 1", "use Steve LEFT",
                "hold Steve 6", "use Steve LEFT", "hold Steve 4", "use Steve LEFT", "use Steve LEFT sneak",
                "hold Steve 8", "use Steve RIGHT");
        YamlConfiguration cfg = yaml("dead-body.yml");
        assertEquals(0.55, cfg.getDouble("visuals.item-display.offset.y", 0), 1e-9);
        assertEquals(0.80, cfg.getDouble("visuals.item-display.scale", 0), 1e-9);
        assertStudioGone(ItemDisplay.class);

        // The admin GUI's Display Studio button (Corpse Model -> Visuals), then a left-click on Finish.
        String saved = Files.readString(file("dead-body.yml").toPath());
        // GUI slots 13, 10 and 25 lead to the Display Studio button, and the closing left click on
        // slot 8 leaves the file unchanged.
        run("as Steve /deadbody gui", "click Steve 13", "click Steve 10", "click Steve 25",
                "hold Steve 6", "use Steve LEFT", "hold Steve 8", "use Steve LEFT");
        assertTrue(told("Steve").contains("Display Studio closed."));
        assertEquals(saved, Files.readString(file("dead-body.yml").toPath()));
        assertStudioGone(ItemDisplay.class);

        // A corpse keeps the saved yaw and pitch once it has landed.
        run("die Steve", "tick 40");
        ItemDisplay body = (ItemDisplay) entities().stream().filter(e -> e instanceof ItemDisplay).findFirst().orElseThrow();
        assertEquals(5f, body.getLocation().getYaw());
        assertEquals(5f, body.getLocation().getPitch());
    }

    @Test
    void itemDisplayPoseStudioSavesToolEditsAndCancelLeavesConfig() throws Exception {
        start();
        // The slot-6 right click asks for an item in chat, and "bone 12" sets material BONE with
        // custom model data 12; a tick passes before the next tool use.
        run("join Steve op", "give Steve DIAMOND 5", "as Steve /deadbody itempose create lying",
                "hold Steve 2", "use Steve LEFT", "hold Steve 6", "use Steve RIGHT", "chat Steve bone 12", "tick 1",
                "hold Steve 8", "use Steve RIGHT");
        Map<?, ?> pose = pose(yaml("dead-body.yml"), "lying");
        assertEquals("ITEM_DISPLAY", pose.get("visual-mode"));
        PoseManager.Pose.ItemDisplaySettings saved = PoseManager.Pose.ItemDisplaySettings.fromMap(pose.get("item-display"));
        assertEquals(Material.BONE, saved.material);
        assertEquals(12, saved.customModelData);
        assertEquals(0.05, saved.offX, 1e-9);
        assertStudioGone(ItemDisplay.class);
        run("as Steve /deadbody itempose list");
        assertTrue(told("Steve").contains("- lying"));

        // The admin GUI's ItemDisplay Pose Studio button takes the pose name in chat.
        String before = Files.readString(file("dead-body.yml").toPath());
        // Here the pose name comes from chat after GUI slots 22 and 12, and the cancel command
        // ends the session with the file as before.
        run("as Steve /deadbody gui", "click Steve 22", "click Steve 12", "chat Steve lying", "tick 1",
                "hold Steve 4", "use Steve LEFT", "as Steve /deadbody itempose cancel");
        assertTrue(told("Steve").contains("ItemDisplay Pose Studio closed."));
        assertEquals(before, Files.readString(file("dead-body.yml").toPath()));
        assertStudioGone(ItemDisplay.class);
    }

    private static Map<?, ?> pose(YamlConfiguration cfg, String name) {
        List<Map<?, ?>> poses = cfg.getMapList("poses");
        return poses.stream().filter(m -> name.equals(m.get("name"))).findFirst().orElse(null);
    }

    /** The preview and marker are gone and Steve has his own inventory back. */
    private void assertStudioGone(Class<?> preview) {
        assertEquals(0, entities().stream().filter(preview::isInstance).count());
        // Both blocks at x 0, y 64 and z 1 or 2 must be air again.
        assertEquals(Material.AIR, console.server.getWorlds().get(0).getBlockAt(0, 64, 2).getType());
        assertEquals(Material.AIR, console.server.getWorlds().get(0).getBlockAt(0, 64, 1).getType());
        PlayerInventory inv = player("Steve").getInventory();
        // Slot 0 still holds the 5 diamonds, and slot 8, where the studio's save tool sat, is
        // empty.
        assertEquals(Material.DIAMOND, inv.getItem(0).getType());
        assertEquals(5, inv.getItem(0).getAmount());
        assertNull(inv.getItem(8));
    }
}
