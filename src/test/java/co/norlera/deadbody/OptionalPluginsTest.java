/*
 * Starts the scripted server with one optional plugin at a time, or none, and checks that corpses
 * use it. ProtocolLib sends a packet-only player body, and LibsDisguises disguises the corpse
 * stand as the player or mob. MythicMobs decides which mobs get corpses and what they are named,
 * and Nexo resolves glyph tags in the nameplate. Packets and disguises are read back from printed
 * output and the disguise description, and right-click opening is checked for each renderer.
 */
package co.norlera.deadbody;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;

import me.libraryaddict.disguise.DisguiseAPI;

import org.bukkit.Material;
import org.bukkit.entity.ArmorStand;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Item;
import org.bukkit.entity.TextDisplay;
import org.bukkit.inventory.Inventory;
import org.junit.jupiter.api.Test;

class OptionalPluginsTest extends ServerTest {


    private ArmorStand corpse() {
        // Fails unless there is exactly one armour stand, which is the corpse.
        List<Entity> stands = entities().stream().filter(e -> e instanceof ArmorStand).toList();
        assertEquals(1, stands.size());
        return (ArmorStand) stands.get(0);
    }

    private Entity first(EntityType type) {
        return entities().stream().filter(e -> e.getType() == type).findFirst().orElseThrow();
    }

    private void assertOpenHolds(String player, Material type) {
        Inventory open = player(player).getOpenTop();
        assertNotNull(open, player + " has the corpse open");
        // Checks only the first slot, where the first looted stack lands.
        assertEquals(type, open.getItem(0).getType());
    }

    @Test
    void playerModelWithProtocolLibSendsAPacketBodyThatOpensOnRightClick() throws Exception {
        config("dead-body.yml", "visuals.mode", "PLAYER_MODEL", "visuals.player-model.pose-selection", "RANDOM",
                "visuals.player-model.pose-pool", List.of("SLEEPING"), "interaction.loot-access.player-corpses-require-permission", true);
        start("ProtocolLib");
        String out = printed("join Steve", "join Alex", "give Steve DIAMOND 3", "hold Steve 5", "die Steve", "tick 5");
        // The packet body reaches Alex as a PLAYER entity with id -900001, which later interact
        // steps address directly; the pose pool holds only SLEEPING, so the random pick is fixed.
        assertTrue(out.contains("[packet -> Alex] SPAWN_ENTITY ints={0=-900001"), out);
        assertTrue(out.contains("entityTypes={0=PLAYER}"), out);
        assertTrue(out.contains("serializer=EntityPose, value=SLEEPING"), "the corpse's own pose: " + out);
        // The real stand remains as an invisible anchor under the packet body.
        assertTrue(corpse().describe().contains(" invisible"));
        // Steve has slot 5 selected and wears nothing, so no equipment packet is expected.
        assertFalse(out.contains("ENTITY_EQUIPMENT"), "nothing worn or held: no empty equipment list");
        run("tick 30", "join Bob");
        // Bob joins after the body spawned and is still sent the removal of its tab-list entry.
        assertTrue(printed("tick 20").contains("[packet -> Bob] PLAYER_INFO_REMOVE"), "a joiner's tab entry goes too");
        // Alex lacks the loot permission, so clicking the packet id is refused just as on a stand,
        // while Steve, the owner, gets his diamonds.
        run("interact Alex -900001", "tick 1");
        assertNull(player("Alex").getOpenTop(), "the loot-access rules apply to the packet body");
        assertTrue(told("Alex").contains("You do not have permission to loot this body."));
        run("interact Steve -900001", "tick 1");
        assertOpenHolds("Steve", Material.DIAMOND);
    }

    @Test
    void playerModelWithLibsDisguisesDisguisesTheCorpseAsThePlayer() throws Exception {
        config("dead-body.yml", "visuals.mode", "PLAYER_MODEL");
        start("LibsDisguises");
        run("join Steve", "join Alex", "give Steve DIAMOND 3", "die Steve", "tick 5");
        ArmorStand stand = corpse();
        // The stand is disguised as PLAYER Steve in the SWIMMING pose, and another player can
        // still open it.
        assertTrue(DisguiseAPI.describe(stand).startsWith("disguised as PLAYER Steve"), DisguiseAPI.describe(stand));
        assertTrue(DisguiseAPI.describe(stand).contains("pose SWIMMING"));
        run("interact Alex " + stand.getEntityId());
        assertOpenHolds("Alex", Material.DIAMOND);
    }

    @Test
    void playerModelWithoutARendererFallsBackToArmorStandWithWarnings() throws Exception {
        config("dead-body.yml", "visuals.mode", "PLAYER_MODEL");
        String out = printed(() -> start());
        assertTrue(out.contains("PLAYER_MODEL is selected, but no compatible renderer is available."), out);
        run("join Steve", "give Steve DIAMOND 3", "die Steve", "tick 5");
        ArmorStand stand = corpse();
        // With no renderer the stand stays visible and undisguised, and no extra display entity is
        // added.
        assertFalse(stand.describe().contains(" invisible"));
        assertNull(DisguiseAPI.describe(stand));
        assertEquals(2, entities().size(), "the stand and Steve, no marker display");
    }

    @Test
    void mobCorpseTakesItsMobDisguise() throws Exception {
        config("dead-body.yml", "mob-corpses.enabled", true);
        start("LibsDisguises");
        run("join Steve", "spawn ZOMBIE");
        run("kill " + first(EntityType.ZOMBIE).getEntityId(), "tick 5");
        // The mob corpse is disguised as a sleeping zombie.
        assertEquals("disguised as ZOMBIE pose SLEEPING sleeping", DisguiseAPI.describe(corpse()));
    }

    @Test
    void mobDisguiseComesBackAfterRestart() throws Exception {
        config("dead-body.yml", "mob-corpses.enabled", true);
        start("LibsDisguises");
        run("join Steve", "spawn ZOMBIE");
        run("kill " + first(EntityType.ZOMBIE).getEntityId(), "tick 5");
        // After restart both the disguise and the mob title return for the saved corpse.
        restart("LibsDisguises");
        assertEquals("disguised as ZOMBIE pose SLEEPING sleeping", DisguiseAPI.describe(corpse()));
        run("join Steve", "interact Steve " + corpse().getEntityId());
        assertEquals("Zombie Body", player("Steve").getOpenTop().getTitle(), "the mob title comes back too");
    }

    @Test
    void mythicMobsFilterSkipsListedMobsAndNamesTheCorpse() throws Exception {
        config("dead-body.yml", "mob-corpses.enabled", true, "mob-corpses.mythic-mobs.enabled", true,
                "mob-corpses.mythic-mobs.ids", List.of("plague_zombie"));
        start("MythicMobs");
        run("join Steve", "spawn ZOMBIE SkeletalKnight");
        run("kill " + first(EntityType.ZOMBIE).getEntityId(), "spawn ZOMBIE PlagueZombie");
        run("kill " + first(EntityType.ZOMBIE).getEntityId(), "tick 5");
        // The PlagueZombie's rotten flesh lies on the ground, while the single corpse belongs to
        // the SkeletalKnight and is titled with its spaced name.
        assertEquals(Material.ROTTEN_FLESH, ((Item) first(EntityType.ITEM)).getItemStack().getType(),
                "the listed mob's drops fall");
        run("interact Steve " + corpse().getEntityId());
        assertEquals("Skeletal Knight Body", player("Steve").getOpenTop().getTitle());
    }

    @Test
    void nameplateGlyphTagsGoThroughNexo() throws Exception {
        config("dead-body.yml", "visuals.nameplate.enabled", true, "visuals.nameplate.format", "<glyph:skull> {player}");
        start("Nexo");
        run("join Steve", "give Steve DIAMOND", "die Steve", "tick 5");
        TextDisplay plate = (TextDisplay) first(EntityType.TEXT_DISPLAY);
        // The glyph tag in the format resolves through Nexo to the skull character shown before
        // the name.
        assertTrue(plate.describe().contains("text '☠ Steve'"), plate.describe());
    }
}
