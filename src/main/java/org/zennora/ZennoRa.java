/*
 * Wires the fake player system together when the plugin enables and tears it down when it
 * disables. onEnable probes for Folia to pick the scheduler mode, loads config, builds the fake
 * player, chat, advancement and activity managers, and registers the /fakeplayer executor and
 * completer plus the join and server-ping listeners. It then optionally schedules a delayed
 * auto-connect and starts the three periodic tasks according to their config switches. Other
 * classes receive this instance and reach shared state through its getters or the static
 * getInstance. reload and onDisable stop the same three tasks that onEnable starts.
 */
package org.zennora;

import java.util.List;
import java.util.Objects;
import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.bukkit.command.PluginCommand;
import org.bukkit.plugin.java.JavaPlugin;
import org.zennora.xfakeplayers.commands.FakePlayerCommand;
import org.zennora.xfakeplayers.commands.FakePlayerTabCompleter;
import org.zennora.xfakeplayers.listeners.PlayerJoinListener;
import org.zennora.xfakeplayers.listeners.ServerListPingListener;
import org.zennora.xfakeplayers.managers.ActivityManager;
import org.zennora.xfakeplayers.managers.AdvancementManager;
import org.zennora.xfakeplayers.managers.ChatManager;
import org.zennora.xfakeplayers.managers.ConfigManager;
import org.zennora.xfakeplayers.managers.FakePlayerManager;
import org.zennora.xfakeplayers.models.FakePlayer;
import org.zennora.xfakeplayers.utils.FoliaScheduler;

/**
 * xFakePlayers - fake player management plugin.
 */
public class ZennoRa extends JavaPlugin {

    /**
     * Set at the start of onEnable and null until then, so getInstance returns null before the
     * plugin has enabled.
     */
    private static ZennoRa instance;
    
    private ConfigManager configManager;
    private FakePlayerManager fakePlayerManager;
    private ChatManager chatManager;
    private AdvancementManager advancementManager;
    private ActivityManager activityManager;
    private FoliaScheduler scheduler;
    
    /**
     * Computed once per enable by checkFolia, handed to FoliaScheduler and exposed through
     * isFolia.
     */
    private boolean isFolia;

    @Override
    public void onEnable() {
        // Assigned before any manager is constructed, so code that reaches the plugin through
        // getInstance during construction finds it.
        instance = this;
        
        // Check for Folia (server type detection)
        isFolia = checkFolia();
        if (isFolia) {
            getLogger().info("Folia detected! Using region-based scheduling.");
        } else {
            getLogger().info("Paper/Spigot detected. Using standard scheduling.");
        }
        
        // Initialize scheduler (supports Folia)
        scheduler = new FoliaScheduler(this, isFolia);
        
        // Initialize managers
        configManager = new ConfigManager(this);
        // Settings are loaded before anything else is built, because the auto-connect and task
        // switches further down query configManager.
        configManager.loadAllConfigs();
        
        fakePlayerManager = new FakePlayerManager(this);
        // Saved fake players are loaded before auto-connect or any periodic task is scheduled
        // against the list.
        fakePlayerManager.loadFakePlayers();
        
        chatManager = new ChatManager(this);
        advancementManager = new AdvancementManager(this);
        activityManager = new ActivityManager(this);
        
        // Register commands
        FakePlayerCommand commandExecutor = new FakePlayerCommand(this);
        FakePlayerTabCompleter tabCompleter = new FakePlayerTabCompleter(this);
        
        // getCommand returns null when "fakeplayer" is not declared in plugin.yml; requireNonNull
        // then throws and onEnable exits here, after the managers exist but before listeners and
        // tasks are set up.
        Objects.requireNonNull(getCommand("fakeplayer")).setExecutor(commandExecutor);
        Objects.requireNonNull(getCommand("fakeplayer")).setTabCompleter(tabCompleter);
        
        // Register listeners
        Bukkit.getPluginManager().registerEvents(new PlayerJoinListener(this), this);
        Bukkit.getPluginManager().registerEvents(new ServerListPingListener(this), this);
        
        // Schedule auto-connect on startup
        if (configManager.isAutoConnectEnabled()) {
            int delay = configManager.getAutoConnectDelay();
            // Runs once after the delay, and the choice between restoring and connecting everyone
            // is made when it fires, so a reload in between changes the branch. Example: a 5
            // second delay becomes 5 * 20 = 100 ticks.
            scheduler.runLater(() -> {
                if (configManager.isRestoreStateEnabled()) {
                    fakePlayerManager.restoreOnlinePlayers();
                } else {
                    fakePlayerManager.connectAll();
                }
            }, delay * 20L); // Convert seconds to ticks
        }
        
        // Start chat task if enabled
        if (configManager.isChatEnabled()) {
            chatManager.startChatTask();
        }
        
        // Start advancement task if enabled
        if (configManager.isAdvancementsEnabled()) {
            advancementManager.startAdvancementTask();
        }
        
        // Start activity task if enabled
        if (configManager.isRandomActivityEnabled()) {
            activityManager.startActivityTask();
        }
        
        // The version string is read from the plugin descriptor.
        getLogger().info("xFakePlayers v" + getDescription().getVersion() + " has been enabled!");
        getLogger().info("Author: PluginMaker | Discord: pluginmaker");
    }

    @Override
    public void onDisable() {
        // Save all fake players
        if (fakePlayerManager != null) {
            // disconnectAll sends the leave lines and tab removals, and each disconnect saves its
            // player as offline; the online flags are then put back and saved once more, so the
            // file keeps who was online at the stop for restore-state. The null checks cover an
            // onEnable that stopped before the managers were built.
            List<FakePlayer> onlineAtStop = fakePlayerManager.getOnlineFakePlayers();
            fakePlayerManager.disconnectAll();
            onlineAtStop.forEach(fakePlayer -> fakePlayer.setOnline(true));
            fakePlayerManager.saveFakePlayers();
        }
        
        // Stop all tasks
        if (chatManager != null) {
            chatManager.stopChatTask();
        }
        
        if (advancementManager != null) {
            advancementManager.stopAdvancementTask();
        }
        
        if (activityManager != null) {
            activityManager.stopActivityTask();
        }
        
        getLogger().info("xFakePlayers has been disabled!");
    }

    /**
     * Probes for a class that exists only on Folia servers; a ClassNotFoundException selects
     * standard scheduling.
     */
    private boolean checkFolia() {
        try {
            Class.forName("io.papermc.paper.threadedregions.RegionizedServer");
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }

    /**
     * Expects onEnable to have completed, since the managers are used here without null checks.
     * All three tasks are stopped before the config is reloaded, so each restarts with the new
     * settings, and a task switched off in the new config stays stopped. loadFakePlayers is not
     * called again and no auto-connect is scheduled.
     */
    public void reload() {
        // Stop all tasks
        chatManager.stopChatTask();
        advancementManager.stopAdvancementTask();
        activityManager.stopActivityTask();
        
        // Reload config
        configManager.loadAllConfigs();
        
        // Restart tasks if enabled
        if (configManager.isChatEnabled()) {
            chatManager.startChatTask();
        }
        
        if (configManager.isAdvancementsEnabled()) {
            advancementManager.startAdvancementTask();
        }
        
        if (configManager.isRandomActivityEnabled()) {
            activityManager.startActivityTask();
        }
    }

    public static ZennoRa getInstance() {
        return instance;
    }

    public ConfigManager getConfigManager() {
        return configManager;
    }

    public FakePlayerManager getFakePlayerManager() {
        return fakePlayerManager;
    }

    public ChatManager getChatManager() {
        return chatManager;
    }

    public AdvancementManager getAdvancementManager() {
        return advancementManager;
    }

    public ActivityManager getActivityManager() {
        return activityManager;
    }

    public FoliaScheduler getScheduler() {
        return scheduler;
    }

    public boolean isFolia() {
        return isFolia;
    }

    /**
     * Logs only when debug is enabled in config; the null check lets callers use it before
     * configManager exists, in which case nothing is logged.
     */
    public void debug(String message) {
        if (configManager != null && configManager.isDebugEnabled()) {
            getLogger().log(Level.INFO, "[DEBUG] " + message);
        }
    }
}
