/*
 * Drives the admin GUI with ServerTest's scripted commands and checks both the YAML files it
 * writes and how the game then behaves. The first test edits visual, filter, core and interaction
 * settings, then shows each taking effect through deaths, loot and a restart. The second changes
 * combat settings through the GUI and shows the combat module using the new values.
 */
package co.norlera.deadbody;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;

import co.norlera.corpses.util.CorpseKeys;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.ArmorStand;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Interaction;
import org.bukkit.entity.Item;
import org.bukkit.entity.ItemDisplay;
import org.bukkit.entity.TextDisplay;
import org.bukkit.inventory.ItemStack;
import org.bukkit.persistence.PersistentDataType;
import org.junit.jupiter.api.Test;

/** The admin GUI. */
class AdminGuiTest extends ServerTest {

    @Test
    void guiButtonsAndPromptsEditSettingsThatTakeEffect() throws Exception {
        start();
        run("join Steve op", "give Steve DIAMOND", "give Steve DIRT 3", "as Steve /deadbody gui");
        assertTrue(title().startsWith("Dead Body Admin"));

        // Corpse Model > Renderer: a cycle; ItemDisplay scale: a number; Nameplate settings > enabled: a toggle.
        run("click Steve 13", "click Steve 10", "click Steve 10", "click Steve 11", "click Steve 17", "click Steve 10");
        // Nameplate format: a chat prompt, cancelled, then answered.
        run("click Steve 12", "chat Steve cancel", "tick 1");
        assertTrue(told("Steve").contains("Cancelled."));
        assertTrue(title().startsWith("Dead Body - Nameplate"));
        // Cancelling leaves the stored format at its old value and returns to the Nameplate menu.
        assertEquals("&7{player}", yaml("dead-body.yml").getString("visuals.nameplate.format"));
        run("click Steve 12", "chat Steve &7{player}'s body", "tick 1");

        // Item Filters > Materials: the held item is added, removed by clicking its entry, and added again.
        run("as Steve /deadbody gui", "click Steve 19", "click Steve 11", "click Steve 45", "click Steve 0");
        // Adding the held diamond and then clicking its entry leaves the list empty; the next
        // click on slot 45 adds DIAMOND again.
        assertEquals(List.of(), yaml("dead-body.yml").getStringList("filters.materials"));
        run("click Steve 45", "close Steve");

        YamlConfiguration c = yaml("dead-body.yml");
        assertEquals("ITEM_DISPLAY", c.getString("visuals.mode"));
        assertEquals(0.8, c.getDouble("visuals.item-display.scale", 0), 1e-9);
        assertTrue(c.getBoolean("visuals.nameplate.enabled", false));
        assertEquals(List.of("DIAMOND"), c.getStringList("filters.materials"));

        // The death shows the saved values in game: display scale 0.8, the new nameplate text, and
        // the diamond filter.
        run("die Steve", "tick 40");
        assertEquals(0.8f, only(ItemDisplay.class).getTransformation().getScale().x, 1e-4);
        assertTrue(only(TextDisplay.class).describe().contains("text '§7Steve's body'"));
        run("interact Steve " + only(Interaction.class).getEntityId());
        ItemStack[] loot = player("Steve").getOpenTop().getContents();
        assertEquals(Material.DIRT, loot[0].getType());
        // The corpse keeps the DIRT in slot 0, and the filtered DIAMOND drops as an item instead.
        assertNull(loot[1], "the filtered diamond is not stored");
        assertEquals(Material.DIAMOND, only(Item.class).getItemStack().getType(), "it falls instead");
        // Removed, so later only(Item.class) calls see just the next drop.
        only(Item.class).remove();

        // Core: Max corpses 150 -> 1, Despawn when empty off; Interaction: Cleanup on startup off;
        // Player Model: SLEEPING Y lift one step up from the 0.0 the plug-in applies.
        run("close Steve", "as Steve /deadbody gui", "click Steve 10", "click Steve 14 SHIFT_RIGHT", "click Steve 14 SHIFT_RIGHT",
                "click Steve 14 SHIFT_RIGHT", "click Steve 11", "click Steve 22", "click Steve 15", "click Steve 17",
                "close Steve", "as Steve /deadbody gui", "click Steve 13", "click Steve 10", "click Steve 24", "click Steve 20", "close Steve");
        // One step up from 0.0 is stored as 0.05.
        assertEquals(0.05, yaml("dead-body.yml").getDouble("visuals.player-model.pose-offsets.SLEEPING", 0), 1e-9);
        run("give Steve STONE", "die Steve", "tick 5");
        // With the corpse limit at 1 and the first corpse still there, the second death makes no
        // corpse and the STONE falls.
        assertEquals(Material.STONE, only(Item.class).getItemStack().getType(), "no second corpse: the items fall");
        run("interact Steve " + only(Interaction.class).getEntityId(), "click Steve 0", "close Steve", "tick 200");
        // Despawn when empty is off, so the emptied corpse still exists after 200 ticks.
        assertEquals(1, entities().stream().filter(e -> e instanceof ItemDisplay).count(), "the emptied corpse stays");

        restart();
        World world = console.server.getWorlds().get(0);
        // A marked armour stand spawned after the restart must survive, because cleanup on startup
        // is off.
        ArmorStand orphan = world.spawn(new Location(world, 505, 64, 505), ArmorStand.class,
                a -> a.getPersistentDataContainer().set(CorpseKeys.KEY_IS_CORPSE, PersistentDataType.BYTE, (byte) 1));
        run("join Steve", "tp Steve 500 64 500", "tick 1");
        assertTrue(orphan.isValid(), "no sweep at start-up");
    }

    @Test
    void combatApplyHandsTheNewValuesToTheModule() {
        start();
        run("join Steve op", "join Alex", "join Bob", "as Steve /deadbody gui", "click Steve 23");
        // Proxy despawn 60 -> 70 seconds, Tag on PvP off, then Apply.
        run("click Steve 15", "click Steve 11", "click Steve 24", "close Steve");
        // The lifetime is stored in seconds.
        assertEquals(70, yaml("combat-bodies.yml").getInt("proxy.lifetime-seconds", 0));

        run("hit Alex Bob", "quit Bob");
        // Tag on PvP is off, so Bob's quit after being hit leaves no proxy.
        assertEquals(0, proxies(), "PvP no longer tags");

        // The second visit turns Tag on PvP back on, so Steve is tagged again.
        run("as Steve /deadbody gui", "click Steve 23", "click Steve 11", "click Steve 24", "close Steve");
        // At 20 ticks a second, 1250 ticks is 62.5 s, past the old 60 s but under 70 s. 200 more
        // ticks reach 72.5 s, so the proxy is gone.
        run("hit Alex Steve", "quit Steve", "tick 1250");
        assertEquals(1, proxies(), "the proxy outlives the old 60 seconds");
        run("tick 200");
        assertEquals(0, proxies());
    }

    private String title() {
        return player("Steve").getOpenTop().getTitle();
    }

    /**
     * Proxies are counted as zombies; these tests spawn no other zombies.
     */
    private long proxies() {
        return entities().stream().filter(e -> e.getType() == EntityType.ZOMBIE).count();
    }

    /**
     * Fails unless exactly one entity of the type exists; the class name labels the failure.
     */
    private <T extends Entity> T only(Class<T> type) {
        List<T> found = entities().stream().filter(type::isInstance).map(type::cast).toList();
        assertEquals(1, found.size(), type.getSimpleName());
        return found.get(0);
    }
}
