package co.norlera.deadbody;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.io.TempDir;

import standin.ConsoleServer;

/** Runs the plug-in in the console stand-in server, as the start does, and drives it with console lines. */
public abstract class ServerTest {

    @TempDir
    protected Path dir;
    protected ConsoleServer console;

    /** Enables the plug-in with the named optional stand-ins installed. */
    protected ConsoleServer start(String... standIns) {
        console = new ConsoleServer(getClass().getClassLoader(), dir.toFile(), List.of(standIns));
        return console;
    }

    @AfterEach
    void stopServer() {
        if (console != null) console.stop();
        console = null;
    }

    protected void restart(String... standIns) {
        stopServer();
        start(standIns);
    }

    protected void run(String... lines) {
        for (String line : lines) console.run(line);
    }

    protected File file(String name) {
        return new File(dir.toFile(), "plugins/DeadBody/" + name);
    }

    protected YamlConfiguration yaml(String name) {
        return YamlConfiguration.loadConfiguration(file(name));
    }

    /** Before the start: the shipped config with the given path/value pairs changed. */
    protected void config(String name, Object... pathsAndValues) throws Exception {
        File f = file(name);
        f.getParentFile().mkdirs();
        if (!f.exists()) Files.copy(getClass().getClassLoader().getResourceAsStream(name), f.toPath());
        YamlConfiguration cfg = YamlConfiguration.loadConfiguration(f);
        for (int i = 0; i < pathsAndValues.length; i += 2) cfg.set((String) pathsAndValues[i], pathsAndValues[i + 1]);
        cfg.save(f);
    }

    protected Player player(String name) {
        return console.player(name);
    }

    protected List<Entity> entities() {
        return new ArrayList<>(console.server.getWorlds().get(0).getEntities());
    }

    /** What the player was told, colour codes removed, as one text. */
    protected String told(String name) {
        return String.join("\n", player(name).getMessages()).replaceAll("§.", "");
    }

    /** What the server printed (console replies, logs, particles, sounds, packets) while the action ran. */
    protected static String printed(Runnable action) {
        PrintStream out = System.out;
        ByteArrayOutputStream shown = new ByteArrayOutputStream();
        System.setOut(new PrintStream(shown, true, StandardCharsets.UTF_8));
        try {
            action.run();
        } finally {
            System.setOut(out);
        }
        return shown.toString(StandardCharsets.UTF_8);
    }

    protected String printed(String... lines) {
        return printed(() -> run(lines));
    }
}
