// Stand-in of a Minecraft server (Paper flavour, not Folia) for running the plug-in here: it loads
// the jars in plugins/, runs the scheduler, keeps the real players that join from the console and
// takes console lines from standard input. Not the real server.
package org.bukkit;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import com.destroystokyo.paper.event.server.PaperServerListPingEvent;
import com.destroystokyo.paper.profile.PlayerProfile;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.craftbukkit.entity.CraftPlayer;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.yaml.snakeyaml.Yaml;

public class Server {

    private final File folder;
    private final PrintStream out;
    private final BukkitScheduler scheduler;
    private final PluginManager pluginManager = new PluginManager();
    private final List<JavaPlugin> plugins = new ArrayList<>();
    private final Map<String, PluginCommand> commands = new ConcurrentHashMap<>();
    private final Map<String, CraftPlayer> players = new ConcurrentHashMap<>();
    private final CommandSender console = new CommandSender() {
        public void sendMessage(String message) {
            print(message);
        }

        public boolean hasPermission(String permission) {
            return true;
        }

        public String getName() {
            return "CONSOLE";
        }
    };

    /**
     * Runs in folder (plugins are in folder/plugins); ticksPerSecond is 20 on a real server.
     */
    public Server(File folder, PrintStream out, int ticksPerSecond) {
        this.folder = folder;
        this.out = out;
        this.scheduler = new BukkitScheduler(ticksPerSecond);
        Bukkit.setServer(this);
    }

    public static void main(String[] args) throws Exception {
        Server server = new Server(new File("."), System.out, 20);
        File[] jars = new File("plugins").listFiles((dir, name) -> name.endsWith(".jar"));
        for (File jar : jars == null ? new File[0] : jars) {
            // Here each jar is enabled as soon as it is loaded, before the next is read, while
            // Bukkit loads every plug-in first and then enables them.
            server.loadPlugin(jar);
        }
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        String line;
        while ((line = in.readLine()) != null && !line.trim().equals("stop")) {
            server.console(line);
        }
        server.stop();
    }

    /**
     * Loads a plug-in jar (or classes folder) as a server does: plugin.yml, main class, data
     * folder plugins/name, commands; then enables it.
     */
    public void loadPlugin(File file) throws Exception {
        URLClassLoader loader = new URLClassLoader(new URL[] {file.toURI().toURL()}, getClass().getClassLoader());
        Map<String, Object> yml;
        try (InputStream in = loader.findResource("plugin.yml").openStream()) {
            yml = new Yaml().load(in);
        }
        // A missing name or version becomes the text null here, while Bukkit refuses a plugin.yml
        // without them.
        PluginDescriptionFile description = new PluginDescriptionFile(String.valueOf(yml.get("name")),
                String.valueOf(yml.get("version")));
        JavaPlugin plugin = (JavaPlugin) Class.forName(String.valueOf(yml.get("main")), true, loader)
                .getDeclaredConstructor().newInstance();
        plugin.init(this, description, new File(folder, "plugins/" + description.getName()), loader);
        Object declared = yml.get("commands");
        if (declared instanceof Map<?, ?> map) {
            map.keySet().forEach(name -> commands.put(String.valueOf(name), new PluginCommand()));
        }
        plugins.add(plugin);
        print("[INFO] Enabling " + description.getName() + " v" + description.getVersion());
        scheduler.call(plugin::onEnable);
    }

    /**
     * Disables the plug-ins and stops the scheduler, as the console line stop does.
     */
    public void stop() {
        // Here plug-ins are disabled in load order, while Bukkit's plugin manager disables them in
        // reverse order.
        scheduler.call(() -> plugins.forEach(plugin -> {
            print("[INFO] Disabling " + plugin.getDescription().getName());
            plugin.onDisable();
        }));
        scheduler.shutdown();
    }

    /**
     * Runs one console line on the server thread and returns when it is done.
     */
    public void console(String line) {
        scheduler.call(() -> handle(console, line));
    }

    private void handle(CommandSender sender, String line) {
        String[] words = line.trim().split(" +");
        switch (words[0]) {
            case "" -> { }
            case "join" -> {
                CraftPlayer player = new CraftPlayer(words[1], Arrays.asList(words).subList(2, words.length), this);
                players.put(words[1].toLowerCase(), player);
                // Here the join line is broadcast before the event and no handler can change it,
                // while Bukkit's PlayerJoinEvent carries the join message, which handlers may
                // alter or clear before it is sent.
                broadcastMessage(player.getName() + " joined the game");
                pluginManager.callEvent(new PlayerJoinEvent(player));
            }
            case "as", "tab" -> {
                CraftPlayer player = players.get(words[1].toLowerCase());
                if (player == null) {
                    sender.sendMessage("No player named " + words[1] + " is online");
                } else if (words[0].equals("tab")) {
                    player.getHandle().connection.tabList().forEach(sender::sendMessage);
                } else {
                    String[] parts = line.stripLeading().split(" +", 3);
                    handle(player, parts.length < 3 ? "" : parts[2]);
                }
            }
            case "ping" -> {
                PaperServerListPingEvent event = new PaperServerListPingEvent(players.size());
                pluginManager.callEvent(event);
                sender.sendMessage("Players: " + event.getNumPlayers() + ", sample: "
                        + event.getPlayerSample().stream().map(PlayerProfile::getName).toList());
            }
            case "complete" -> {
                String[] parts = line.stripLeading().substring("complete".length()).stripLeading().split(" ", -1);
                PluginCommand command = commands.get(parts[0].toLowerCase());
                if (command == null || parts.length < 2) {
                    sender.sendMessage("[]");
                } else {
                    sender.sendMessage(String.valueOf(command.getTabCompleter().onTabComplete(sender, command,
                            parts[0], Arrays.copyOfRange(parts, 1, parts.length))));
                }
            }
            default -> {
                PluginCommand command = commands.get(words[0].toLowerCase());
                if (command == null) {
                    sender.sendMessage("Unknown command. Type \"help\" for help.");
                } else {
                    command.getExecutor().onCommand(sender, command, words[0], Arrays.copyOfRange(words, 1, words.length));
                }
            }
        }
    }

    /**
     * Prints a line as the console shows it, colour codes stripped.
     */
    public void print(String message) {
        synchronized (out) {
            for (String line : message.split("\n")) {
                out.println(line.replaceAll("(?i)\u00a7[0-9a-fk-orx]", ""));
            }
        }
    }

    public Logger createLogger(String name) {
        Logger logger = Logger.getAnonymousLogger();
        logger.setUseParentHandlers(false);
        logger.addHandler(new Handler() {
            public void publish(LogRecord record) {
                print("[" + record.getLevel() + "] [" + name + "] " + record.getMessage());
            }

            public void flush() {
            }

            public void close() {
            }
        });
        return logger;
    }

    public PluginCommand getPluginCommand(String name) {
        return commands.get(name);
    }

    public PluginManager getPluginManager() {
        return pluginManager;
    }

    public BukkitScheduler getScheduler() {
        return scheduler;
    }

    public Collection<? extends Player> getOnlinePlayers() {
        return players.values();
    }

    public Player getPlayer(String name) {
        // Here only an exact, case-insensitive name matches, while Bukkit's getPlayer also takes
        // the closest online name that starts with the given text.
        return players.get(name.toLowerCase());
    }

    public int broadcastMessage(String message) {
        console.sendMessage(message);
        players.values().forEach(player -> player.sendMessage(message));
        return players.size() + 1;
    }
}
