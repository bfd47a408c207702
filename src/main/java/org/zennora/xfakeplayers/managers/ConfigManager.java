/*
 * Loads settings from three YAML files and serves them to the other managers. These are the
 * plugin's main config and the chatmessages.yml and fakeplayers.yml files in the data folder;
 * bundled copies are written out when a file is missing. loadAllConfigs must run before any
 * getter, because the config fields stay null until then. Getters read the loaded configuration on
 * every call and fall back to built-in defaults, so the managers see new values after a reload.
 * Only fakeplayers.yml can be saved or reloaded separately.
 */
package org.zennora.xfakeplayers.managers;

import java.io.File;
import java.io.IOException;
import java.util.List;

import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.zennora.ZennoRa;
import org.zennora.xfakeplayers.utils.MessageUtil;

public class ConfigManager {

    private final ZennoRa plugin;
    /**
     * Null until loadAllConfigs runs; every getter below dereferences it.
     */
    private FileConfiguration config;
    private FileConfiguration chatMessagesConfig;
    private FileConfiguration fakePlayersConfig;
    private File chatMessagesFile;
    private File fakePlayersFile;

    public ConfigManager(ZennoRa plugin) {
        this.plugin = plugin;
    }

    public void loadAllConfigs() {
        // saveDefaultConfig writes config.yml only when it is absent. reloadConfig then re-reads
        // it from disk, so manual edits take effect.
        plugin.saveDefaultConfig();
        plugin.reloadConfig();
        this.config = plugin.getConfig();

        loadChatMessagesConfig();
        loadFakePlayersConfig();

        // MessageUtil.init runs last, so any settings it reads through the plugin are already
        // loaded.
        MessageUtil.init(plugin);

        plugin.getLogger().info("All configurations loaded successfully!");
    }

    private void loadChatMessagesConfig() {
        this.chatMessagesFile = new File(plugin.getDataFolder(), "chatmessages.yml");
        if (!chatMessagesFile.exists()) {
            // With replace set to false, the bundled resource is copied only when the file is
            // missing, and existing user files are never overwritten.
            plugin.saveResource("chatmessages.yml", false);
        }
        this.chatMessagesConfig = YamlConfiguration.loadConfiguration(chatMessagesFile);
    }

    private void loadFakePlayersConfig() {
        this.fakePlayersFile = new File(plugin.getDataFolder(), "fakeplayers.yml");
        if (!fakePlayersFile.exists()) {
            plugin.saveResource("fakeplayers.yml", false);
        }
        this.fakePlayersConfig = YamlConfiguration.loadConfiguration(fakePlayersFile);
    }

    public void saveFakePlayersConfig() {
        try {
            // A save failure is logged at severe level and not rethrown, so the in-memory changes
            // remain but are not on disk.
            fakePlayersConfig.save(fakePlayersFile);
        } catch (IOException e) {
            plugin.getLogger().severe("Could not save fakeplayers.yml: " + e.getMessage());
        }
    }

    public void reloadFakePlayersConfig() {
        // Re-reading from disk discards any unsaved in-memory changes to fakePlayersConfig.
        this.fakePlayersConfig = YamlConfiguration.loadConfiguration(fakePlayersFile);
    }

    public String getPrefix() {
        return config.getString("prefix", "&#FF6B6B[&#FFE66DxFakePlayers&#FF6B6B] ");
    }

    public String getMessage(String key) {
        // A missing key returns a visible placeholder naming the key instead of null.
        return config.getString("messages." + key, "Message not found: " + key);
    }

    public boolean isChatEnabled() {
        return config.getBoolean("chat.enabled", true);
    }

    public int getChatMinDelay() {
        // Delays are in seconds; ChatManager averages min and max to get its timer period.
        return config.getInt("chat.min-delay", 60);
    }

    public int getChatMaxDelay() {
        return config.getInt("chat.max-delay", 300);
    }

    public String getChatFormat() {
        return config.getString("chat.format", "<&#AADDFF{player}&#FFFFFF> {message}");
    }

    public double getChatChance() {
        // Compared with Random.nextDouble, so 0.3 lets about 30% of chat ticks proceed, 0 blocks
        // them and 1 passes every tick.
        return config.getDouble("chat.chance", 0.3);
    }

    public boolean isAdvancementsEnabled() {
        return config.getBoolean("advancements.enabled", true);
    }

    public int getAdvancementMinDelay() {
        return config.getInt("advancements.min-delay", 300);
    }

    public int getAdvancementMaxDelay() {
        return config.getInt("advancements.max-delay", 900);
    }

    public double getAdvancementChance() {
        return config.getDouble("advancements.chance", 0.2);
    }

    public List<String> getAdvancementList() {
        // getStringList returns an empty list when the path is absent, and the advancement code
        // treats that as nothing to grant.
        return config.getStringList("advancements.list");
    }

    public boolean isRandomActivityEnabled() {
        return config.getBoolean("random-activity.enabled", false);
    }

    /**
     * The random-activity online and offline times are in seconds. Each maximum must be at least
     * its minimum, or ActivityManager's random bound is not positive.
     */
    public int getMinOnlineTime() {
        return config.getInt("random-activity.min-online-time", 300);
    }

    public int getMaxOnlineTime() {
        return config.getInt("random-activity.max-online-time", 1800);
    }

    public int getMinOfflineTime() {
        return config.getInt("random-activity.min-offline-time", 120);
    }

    public int getMaxOfflineTime() {
        return config.getInt("random-activity.max-offline-time", 600);
    }

    public double getActivityChance() {
        return config.getDouble("random-activity.chance", 0.1);
    }

    public boolean isTabListEnabled() {
        return config.getBoolean("tab-list.enabled", true);
    }

    public String getTabDisplayFormat() {
        return config.getString("tab-list.display-format", "{player}");
    }

    public int getTabPing() {
        return config.getInt("tab-list.ping", -1);
    }

    public int getMinPing() {
        return config.getInt("tab-list.min-ping", 20);
    }

    public int getMaxPing() {
        return config.getInt("tab-list.max-ping", 150);
    }

    public boolean isAutoConnectEnabled() {
        return config.getBoolean("auto-connect.enabled", true);
    }

    public int getAutoConnectDelay() {
        return config.getInt("auto-connect.delay", 5);
    }

    public boolean isRestoreStateEnabled() {
        return config.getBoolean("auto-connect.restore-state", true);
    }

    public boolean isDebugEnabled() {
        return config.getBoolean("debug", false);
    }

    public List<String> getChatMessages() {
        // Lines from chatmessages.yml used for random chat; the "scheduled" list below holds
        // entries of the form "HH:mm - text".
        return chatMessagesConfig.getStringList("messages");
    }

    public List<String> getScheduledMessages() {
        return chatMessagesConfig.getStringList("scheduled");
    }

    public FileConfiguration getFakePlayersConfig() {
        return fakePlayersConfig;
    }

    public FileConfiguration getConfig() {
        return config;
    }

    public FileConfiguration getChatMessagesConfig() {
        return chatMessagesConfig;
    }

}
