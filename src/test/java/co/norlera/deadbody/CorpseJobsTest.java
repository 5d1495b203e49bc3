/*
 * Checks how deaths turn into lootable corpses. A player or mob dies on the scripted server, and
 * the test inspects the spawned entities: armour stand, item display, interaction hitbox,
 * nameplate and dropped items. It then right-clicks the corpse and reads the inventory that opens.
 * Config set before start decides the visual mode, container size, filters, access rules and
 * despawn timing. The private helpers at the end collect entities by class or type and list an
 * inventory's non-empty item types in slot order, which most assertions compare.
 */
package co.norlera.deadbody;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.bukkit.Material;
import org.bukkit.entity.ArmorStand;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Interaction;
import org.bukkit.entity.Item;
import org.bukkit.entity.ItemDisplay;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.TextDisplay;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;

/** Player and mob corpses, opening them, and looting them. */
class CorpseJobsTest extends ServerTest {

    /** PLAYER_MODEL with no renderer installed: the setup warnings, then an armour-stand corpse. */
    @Test
    void playerDiesIntoArmourStandHoldingTheFilteredDrops() throws Exception {
        // Armour is kept out of the container and DIRT is filtered, so both should land on the
        // ground, while the rest fills a 27-slot container whose title has its colour code turned
        // into a section sign.
        config("dead-body.yml", "visuals.mode", "PLAYER_MODEL", "container-size", 27, "container-title-format", "&8{player}'s body",
                "container.include-armor", false, "filters.materials", List.of("DIRT"), "filters.pdc-keys", List.of("Bad:Key"));
        String out = printed(() -> {
            start();
            run("join Steve", "give Steve DIAMOND 3", "give Steve IRON_SWORD", "give Steve DIRT 5");
            // Slot 38 of a player inventory is the chestplate slot, so this item counts as worn
            // rather than carried.
            player("Steve").getInventory().setItem(38, new ItemStack(Material.IRON_CHESTPLATE)); // worn
            player("Steve").getInventory().setItemInOffHand(new ItemStack(Material.SHIELD));
            run("die Steve", "tick 5");
        });
        assertTrue(out.contains("PLAYER_MODEL is selected, but no compatible renderer is available."), "setup warning");
        assertTrue(out.contains("Falling back to ARMOR_STAND."), "fallback warning");

        // With no renderer the corpse is an armour stand dressed as the player: his head, his worn
        // chestplate for show, the first carried item in the main hand and the shield in the off
        // hand.
        ArmorStand stand = only(ArmorStand.class);
        assertEquals(Material.PLAYER_HEAD, stand.getEquipment().getHelmet().getType());
        assertEquals(Material.IRON_CHESTPLATE, stand.getEquipment().getChestplate().getType());
        assertEquals(Material.DIAMOND, stand.getEquipment().getItemInMainHand().getType());
        assertEquals(Material.SHIELD, stand.getEquipment().getItemInOffHand().getType());
        assertEquals(Set.of(Material.IRON_CHESTPLATE, Material.DIRT), of(Item.class).stream().map(i -> i.getItemStack().getType()).collect(Collectors.toSet()),
                "what the corpse leaves out falls to the ground");

        run("interact Steve " + stand.getEntityId());
        Inventory open = player("Steve").getOpenTop();
        assertEquals("§8Steve's body", open.getTitle());
        assertEquals(27, open.getSize());
        // Only carried items fill the container, in give order with the off-hand shield last.
        assertEquals(List.of(Material.DIAMOND, Material.IRON_SWORD, Material.SHIELD), types(open));
    }

    @Test
    void itemDisplayCorpseKeepsItsPartsTogetherAndCountsDown() throws Exception {
        config("dead-body.yml", "visuals.mode", "ITEM_DISPLAY", "visuals.nameplate.enabled", true, "visuals.nameplate.format", "{player} {time}",
                "placement.mode", "ABSOLUTE", "placement.dynamic-grounding.enabled", true, "container-size", 9);
        start();
        // Placed where he died, in the air; dynamic grounding then lowers the corpse with its parts.
        run("join Steve", "give Steve DIAMOND 640", "tp Steve 0.5 70 0.5", "die Steve", "tick 100");
        // 640 diamonds are ten stacks of 64; the 9-slot container takes nine and the tenth falls,
        // so exactly one 64-stack lies on the ground.
        assertEquals(64, only(Item.class).getItemStack().getAmount(), "the stack that does not fit falls");
        ArmorStand anchor = only(ArmorStand.class);
        // The anchor ends just above the ground at 64.01, while the display and hitbox sit 0.5
        // higher at 64.51, showing they were lowered together with it.
        assertEquals(64.01, anchor.getLocation().getY(), 0.01);
        assertEquals(64.51, only(ItemDisplay.class).getLocation().getY(), 0.01);
        Interaction hitbox = only(Interaction.class);
        assertEquals(64.51, hitbox.getLocation().getY(), 0.01);
        // A hundred ticks after death the {time} token shows the remaining lifetime, so the
        // pattern accepts 9:50 through 9:59 or 10:00.
        assertTrue(only(TextDisplay.class).describe().matches(".*text 'Steve (9:5\\d|10:00)'.*"), only(TextDisplay.class).describe());

        // Clicking the Interaction hitbox, not the anchor, opens the corpse with the nine stacks
        // that fit.
        run("interact Steve " + hitbox.getEntityId());
        assertEquals(Collections.nCopies(9, Material.DIAMOND), types(player("Steve").getOpenTop()));
    }

    @Test
    void mobDiesIntoCorpseUnlessItsTypeIsDenied() throws Exception {
        // PIG is denied, and spawn-when-empty lets a corpse appear even with nothing to hold;
        // IRON_SHOVEL is filtered, so the zombie's held shovel must drop instead.
        config("dead-body.yml", "mob-corpses.enabled", true, "mob-corpses.spawn-when-empty", true, "mob-corpses.deny-types", List.of("PIG"),
                "filters.materials", List.of("IRON_SHOVEL"));
        start();
        run("join Steve", "spawn ZOMBIE", "spawn PIG");
        ((LivingEntity) mob(EntityType.ZOMBIE)).getEquipment().setItemInMainHand(new ItemStack(Material.IRON_SHOVEL));
        run("kill " + mob(EntityType.ZOMBIE).getEntityId(), "kill " + mob(EntityType.PIG).getEntityId(), "tick 5");
        assertEquals(1, of(ArmorStand.class).size(), "a corpse for the zombie only");
        assertEquals(Material.IRON_SHOVEL, only(Item.class).getItemStack().getType(), "the filtered drop falls");
        // The filtered shovel is removed so that only() can later find the helmet as the single
        // item on the ground.
        only(Item.class).remove();

        run("interact Steve " + only(Interaction.class).getEntityId());
        Inventory open = player("Steve").getOpenTop();
        // A mob corpse is titled from the mob type and holds the zombie's ordinary drop.
        assertEquals("Zombie Body", open.getTitle());
        assertEquals(List.of(Material.ROTTEN_FLESH), types(open));

        // An armour stand gets no corpse; the helmet it wore drops.
        run("spawn ARMOR_STAND", "give Steve DIAMOND_HELMET");
        // The corpse's own stand shows deadbody_corpse in its description, so this picks the plain
        // stand just spawned.
        int stand = entities().stream().filter(e -> e instanceof ArmorStand && !e.describe().contains("deadbody_corpse")).findFirst().orElseThrow().getEntityId();
        // Steve right-clicks the stand with the helmet to put it on, then kills it; it leaves no
        // corpse and its helmet drops.
        run("interact Steve " + stand, "kill " + stand);
        assertEquals(Material.DIAMOND_HELMET, only(Item.class).getItemStack().getType());
    }

    @Test
    void rightClickOpensForOwnerAfterLandingAndDelayAndRefusesOthers() throws Exception {
        // Opening waits one second after landing, other players need a permission for player
        // corpses, and air clicks aimed within 1.5 blocks can reach a corpse.
        config("dead-body.yml", "interaction.open-delay-seconds", 1, "interaction.loot-access.player-corpses-require-permission", true,
                "interaction.obstructed-click-assist.include-air-clicks", true, "interaction.obstructed-click-assist.aim-radius", 1.5);
        // The server denies an air click's block use; the click still opens a corpse without WorldGuard.
        start();
        run("join Steve", "join Alex", "join Admin op", "give Steve DIAMOND", "die Steve");
        String click = "interact Steve " + only(ArmorStand.class).getEntityId();
        // The corpse is still falling, so the first click does nothing; after landing the
        // one-second delay still blocks the second.
        run(click);
        assertNull(player("Steve").getOpenTop(), "not yet on the ground");
        run("tick 5", click);
        assertNull(player("Steve").getOpenTop(), "still locked");

        // The open delay is measured in real time, so the test sleeps past one second instead of
        // ticking.
        Thread.sleep(1100);
        run("interact Alex " + only(ArmorStand.class).getEntityId());
        assertNull(player("Alex").getOpenTop());
        // Splitting on the refusal text and subtracting one counts its occurrences, which must be
        // exactly one for one click.
        assertEquals(1, told("Alex").split("You do not have permission to loot this body.", -1).length - 1, "one refusal a click");
        run(click);
        assertEquals(List.of(Material.DIAMOND), types(player("Steve").getOpenTop()));
        // Admin stands beside the corpse and clicks air; the aim assist finds it, and as an op
        // Admin gets the very same inventory Steve has open.
        run("tp Admin 0.5 64 -1.5", "use Admin RIGHT");
        assertSame(player("Steve").getOpenTop(), player("Admin").getOpenTop(), "the admin aims at it and bypasses the rules");
    }

    @Test
    void emptiedCorpseDespawnsEarlyAndLootingRefreshesTheTimer() throws Exception {
        // A one-minute lifetime is 1200 ticks, and an emptied corpse goes after 8 seconds, or 160
        // ticks.
        config("dead-body.yml", "lifetime-minutes", 1, "despawn.empty-grace-seconds", 8);
        start();
        // Alex dies with nothing, so his corpse is empty from the start and is gone 210 ticks
        // later, past its 160-tick grace.
        run("join Alex", "die Alex", "tick 210");
        assertTrue(of(ArmorStand.class).isEmpty(), "a corpse with nothing in it goes after its grace");

        run("join Steve", "give Steve DIAMOND 3", "give Steve DIRT", "die Steve", "tick 1000");
        String open = "interact Steve " + only(ArmorStand.class).getEntityId();
        // Taking slot 0 at tick 1000 restarts the 1200-tick lifetime, so 400 ticks later, 1400
        // since death, the corpse remains.
        run(open, "click Steve 0", "close Steve", "tick 400");
        assertEquals(1, of(ArmorStand.class).size(), "looting restarted the minute");

        // Taking the last item empties it; after 159 ticks it is still inside its 160-tick grace,
        // and 50 more cover the grace and the despawn animation.
        run(open, "click Steve 1", "close Steve", "tick 159");
        assertEquals(1, of(ArmorStand.class).size());
        run("tick 50");
        assertTrue(of(ArmorStand.class).isEmpty(), "emptied, it went after its grace and its animation");
        // The looted diamonds and dirt arrive in Steve's inventory in the order they were taken.
        assertEquals(List.of(Material.DIAMOND, Material.DIRT), types(player("Steve").getInventory()));
    }

    @Test
    void emptiedCorpseStaysWhenEmptyAutoRemoveIsOff() throws Exception {
        config("dead-body.yml", "despawn.empty-auto-remove", false);
        start();
        run("join Steve", "give Steve DIAMOND", "die Steve", "tick 5");
        // Once emptied, the corpse is still there 200 ticks later because empty auto-remove is
        // off.
        run("interact Steve " + only(ArmorStand.class).getEntityId(), "click Steve 0", "close Steve", "tick 200");
        assertEquals(1, of(ArmorStand.class).size());
    }

    /**
     * Lists every current entity of the given class, cast to it.
     */
    private <T extends Entity> List<T> of(Class<T> type) {
        return entities().stream().filter(type::isInstance).map(type::cast).toList();
    }

    /**
     * Fails unless exactly one such entity exists, naming the class in the message.
     */
    private <T extends Entity> T only(Class<T> type) {
        List<T> found = of(type);
        assertEquals(1, found.size(), type.getSimpleName());
        return found.get(0);
    }

    private Entity mob(EntityType type) {
        // Returns the first entity of the type and throws when there is none.
        return entities().stream().filter(e -> e.getType() == type).findFirst().orElseThrow();
    }

    private static List<Material> types(Inventory inv) {
        assertNotNull(inv, "an open inventory");
        // Returns the types of non-empty slots in slot order, after failing if no inventory is
        // open.
        return Arrays.stream(inv.getContents()).filter(it -> it != null && it.getType() != Material.AIR).map(ItemStack::getType).toList();
    }

}
