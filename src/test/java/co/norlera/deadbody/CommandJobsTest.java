/*
 * Drives the plugin's /deadbody and /combatbodies commands on a scripted test server. Each test
 * writes config values and starts the server. It then runs steps such as joining players and
 * issuing commands as them. Finally it checks what players were told, which entities exist, what
 * the YAML files now hold and what tab completion offers. Config changes made after start are
 * followed by a /deadbody reload step before their effect is checked.
 */
package co.norlera.deadbody;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;

import org.bukkit.entity.ArmorStand;
import org.junit.jupiter.api.Test;

class CommandJobsTest extends ServerTest {

    @Test
    void combatLoggingDisabledAnswersLogoutAndCombatbodies() throws Exception {
        config("combat-bodies.yml", "enabled", false);
        start();
        run("join Steve op", "as Steve /logout", "as Steve /combatbodies status");
        String answer = "Combat logging is disabled. Enable it in combat-bodies.yml (enabled: true).";
        // Both commands give the same disabled reply, so the expected text is that line twice,
        // joined by a newline.
        assertEquals(answer + "\n" + answer, told("Steve"));
    }

    @Test
    void deadbodyCommandsWithPermissionsDebugAndTabCompletion() throws Exception {
        start();
        // Alex joins without op, so his /deadbody list is refused, while the op Steve gets help
        // text naming both aliases.
        run("join Steve op", "join Alex", "give Alex DIAMOND 2", "as Steve /body help", "as Alex /deadbody list");
        assertTrue(told("Steve").contains("Aliases: /deadbody, /body"));
        assertTrue(told("Alex").contains("No permission."));

        config("dead-body.yml", "lifetime-minutes", 2);
        run("/deadbody reload", "as Steve /deadbody kill Alex", "as Steve /deadbody list");
        assertEquals(1, entities().stream().filter(e -> e instanceof ArmorStand).count());
        // A 2-minute lifetime is 120 seconds, and the pattern accepts 110 to 129 seconds left, so
        // the freshly killed corpse still shows about two minutes after its name and bracketed
        // detail.
        assertTrue(told("Steve").matches("(?s).*Active corpses: 1\n☠ - Alex \\(.*\\) 1[12]\\ds left.*"), told("Steve"));
        run("as Steve /deadbody clearnear 5");
        assertTrue(told("Steve").contains("Cleared 1 corpses within 5.0 blocks."));
        assertEquals(0, entities().stream().filter(e -> e instanceof ArmorStand).count());

        // Level 4 is written to both files and switches on the y-placement and tag-event flags but
        // not pose-log, as the checks below pin down.
        run("as Steve /deadbody debug level 4");
        assertEquals(4, yaml("dead-body.yml").getInt("debug-level", 0));
        assertTrue(yaml("dead-body.yml").getBoolean("debug.y-placement", false));
        assertFalse(yaml("dead-body.yml").getBoolean("debug.pose-log", false));
        assertEquals(4, yaml("combat-bodies.yml").getInt("debug-level", 0));
        assertTrue(yaml("combat-bodies.yml").getBoolean("debug.log-tag-events", false));
        assertTrue(told("Steve").contains("DeadBody debug level: 4"));

        // Completion filters subcommands by the typed prefix and keeps the plugin's order: for "d"
        // it offers display before debug.
        assertEquals(List.of("display", "debug"), console.server.tabComplete(player("Steve"), "deadbody d"));
        assertEquals(List.of("level"), console.server.tabComplete(player("Steve"), "body debug l"));
        // With no deadbody permissions Alex is offered nothing; granting command and list exposes
        // just help and list.
        assertEquals(List.of(), console.server.tabComplete(player("Alex"), "deadbody "));
        player("Alex").addPermission("deadbody.command", true);
        player("Alex").addPermission("deadbody.list", true);
        assertEquals(List.of("help", "list"), console.server.tabComplete(player("Alex"), "deadbody "));
        player("Alex").getMessages().clear();
        run("as Alex /deadbody list", "as Alex /deadbody reload", "as Alex /deadbody debug 5");
        // The skull icon prefix is stripped before comparing; list is now allowed, while reload
        // and debug still need more.
        assertEquals("No active corpses.\nNo permission.\nNo permission.", told("Alex").replace("☠ ", ""));
    }

    @Test
    void brandingFollowsConfig() throws Exception {
        config("dead-body.yml", "branding.server", "play.example", "branding.show-in-gui", false,
                "branding.chat-prefix.brackets", true, "branding.chat-prefix.icon", "&6X",
                "branding.chat-prefix.click-url", "https://x.example/");
        start();
        run("join Steve op");
        String shown = printed("as Steve /deadbody help", "as Steve /deadbody gui");
        assertTrue(told("Steve").startsWith("[X] Dead Body (play.example)\n"), told("Steve"));
        assertTrue(told("Steve").endsWith("Server: play.example"));
        assertTrue(shown.contains("Server ip: play.example)"), shown);
        assertTrue(shown.contains("(click: OPEN_URL https://x.example/)"), shown);
        assertEquals("Dead Body Admin", player("Steve").getOpenTop().getTitle());

        config("dead-body.yml", "branding.chat-prefix.enabled", false, "branding.show-in-gui", true, "branding.show-in-help", false);
        player("Steve").getMessages().clear();
        run("/deadbody reload", "as Steve /deadbody help", "as Steve /deadbody gui");
        assertTrue(told("Steve").startsWith("Dead Body\n"), told("Steve"));
        assertFalse(told("Steve").contains("Server:"));
        assertEquals("Dead Body Admin §7(play.example)", player("Steve").getOpenTop().getTitle());
    }

}
