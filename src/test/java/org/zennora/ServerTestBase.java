/*
 * Gives each test a fresh server in a temporary folder. start seeds config.yml, applies the test's
 * settings, captures everything printed and loads the plug-in. run types one console line and
 * returns only the lines it added, while lines, await and count read the whole output. Settings
 * are edited as YAML on disk, so a test edits before start, or edits and then reloads. After each
 * test the server is stopped, unless stop already did it.
 */
package org.zennora;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Path;
import java.util.List;

import org.bukkit.Server;
import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs the plug-in in the stand-in server as the server loads it (plugin.yml and classes from
 * target/classes), typing console lines and reading what the console prints.
 */
abstract class ServerTestBase {

    /**
     * JUnit makes a new folder for each test, so no data carries over between tests.
     */
    @TempDir
    Path folder;
    Server server;
    private ByteArrayOutputStream output;

    /**
     * Starts the server with the given "path", value settings in config.yml (the shipped one at
     * first, with auto-connect off unless a setting turns it on).
     */
    void start(int ticksPerSecond, Object... settings) throws Exception {
        // Only when the file is absent, so a test that already edited config.yml keeps its own
        // auto-connect value.
        if (!data("config.yml").exists()) {
            edit("config.yml", "auto-connect.enabled", false);
        }
        // Applied after the default, so passing auto-connect.enabled true turns it back on. No
        // settings means no change.
        edit("config.yml", settings);
        output = new ByteArrayOutputStream();
        // Autoflush makes each printed line readable at once.
        server = new Server(folder.toFile(), new PrintStream(output, true), ticksPerSecond);
        server.loadPlugin(new File("target/classes"));
    }

    /**
     * Sets "path", value pairs in a settings file of the data folder, the shipped one if absent.
     */
    void edit(String name, Object... settings) throws Exception {
        File file = data(name);
        // When the data folder has no such file, the shipped copy under target/classes is the
        // base, so the saved file is the full shipped one plus the changes.
        YamlConfiguration yaml = YamlConfiguration.loadConfiguration(file.exists() ? file : new File("target/classes/" + name));
        // Settings alternate path and value. An odd count throws ArrayIndexOutOfBoundsException at
        // the last path.
        for (int i = 0; i < settings.length; i += 2) {
            yaml.set((String) settings[i], settings[i + 1]);
        }
        // Needed before the first start, when plugins/xFakePlayers does not exist yet.
        file.getParentFile().mkdirs();
        yaml.save(file);
    }

    File data(String name) {
        return folder.resolve("plugins/xFakePlayers/" + name).toFile();
    }

    /**
     * Runs a console line; returns the lines printed while it ran.
     */
    List<String> run(String line) {
        int before = lines().size();
        server.console(line);
        List<String> all = lines();
        // Lines printed after console returns, such as those from async tasks, fall outside this
        // list and show only in lines().
        return all.subList(before, all.size());
    }

    List<String> lines() {
        return output.toString().lines().toList();
    }

    /**
     * Waits up to the given seconds for that many printed lines containing text.
     */
    void await(String text, int times, int seconds) throws InterruptedException {
        // Polls every 50 ms until the count is reached or time runs out. The final assertion then
        // fails with the whole output.
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (lines().stream().filter(line -> line.contains(text)).count() < times && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        assertTrue(lines().stream().filter(line -> line.contains(text)).count() >= times, "too few: " + text + " in " + lines());
    }

    long count(String text) {
        // An exact match, unlike await, which matches substrings.
        return lines().stream().filter(line -> line.equals(text)).count();
    }

    void stop() {
        server.stop();
        // Clearing the field keeps stopServer from stopping the same server again.
        server = null;
    }

    @AfterEach
    void stopServer() {
        if (server != null) {
            server.stop();
        }
    }
}
