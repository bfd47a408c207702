/*
 * Keeps a registry of fake players, keyed by lower-cased name, saves it to the plugin's
 * fake-players configuration, and shows connected entries to real players with player-info packets
 * built by reflection. Create, delete, rename, connect and disconnect each change the in-memory
 * map and then rewrite the whole players section through saveFakePlayers. Connecting marks an
 * entry online, sends an add packet to every online player and broadcasts a join message;
 * disconnecting sends a remove packet first, then clears the flag and broadcasts a leave message.
 * At startup loadFakePlayers only fills the map, and restoreOnlinePlayers must follow before any
 * save, because it reconnects entries from the online flags still stored in the file. Packet
 * building tries the ClientboundPlayerInfoUpdatePacket classes first and falls back to
 * PacketPlayOutPlayerInfo, choosing constructors, fields and methods by their shape rather than by
 * fixed signatures.
 */
package org.zennora.xfakeplayers.managers;

import com.mojang.authlib.GameProfile;
import com.mojang.authlib.properties.Property;

import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.RecordComponent;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;
import org.zennora.ZennoRa;
import org.zennora.xfakeplayers.models.FakePlayer;
import org.zennora.xfakeplayers.utils.MessageUtil;

public class FakePlayerManager {

    private final ZennoRa plugin;
    /**
     * Registry of every fake player, keyed by the lower-cased name so lookups ignore case; the
     * value keeps the name in its original case, which is what gets saved and broadcast.
     * ConcurrentHashMap iteration is weakly consistent, so loops over values() do not throw if the
     * map changes during them.
     */
    private final Map<String, FakePlayer> fakePlayers;
    /**
     * UUIDs of fake players marked online, added in connectFakePlayer and removed in
     * disconnectFakePlayer; the set is synchronized per call, but iterating it would still need a
     * manual lock on the set.
     */
    private final Set<UUID> onlineFakePlayerUUIDs;
    private boolean nmsAvailable = false;

    public FakePlayerManager(ZennoRa plugin) {
        this.plugin = plugin;
        this.fakePlayers = new ConcurrentHashMap<>();
        this.onlineFakePlayerUUIDs = Collections.synchronizedSet(new HashSet<>());
        initializeNMS();
    }

    /**
     * Only reads the server implementation's package name for the debug log; the flag ends up true
     * unless that lookup throws.
     */
    private void initializeNMS() {
        try {
            String bukkitPackage = Bukkit.getServer().getClass().getPackage().getName();
            plugin.debug("Server package: " + bukkitPackage);
            nmsAvailable = true;
        } catch (Exception e) {
            plugin.debug("NMS not fully available, using fallback methods");
            nmsAvailable = false;
        }
    }

    // ============================================================
    // Data Persistence
    // ============================================================

    public void loadFakePlayers() {
        // Fills the map from the players section without clearing it first, so a second call
        // replaces entries with the same lower-cased key and keeps the rest. Nothing is connected,
        // sent or broadcast here.
        FileConfiguration config = plugin.getConfigManager().getFakePlayersConfig();
        ConfigurationSection playersSection = config.getConfigurationSection("players");

        // A file with no players section loads nothing and logs no count.
        if (playersSection == null) {
            plugin.debug("No fake players found in config");
            return;
        }

        for (String name : playersSection.getKeys(false)) {
            ConfigurationSection playerSection = playersSection.getConfigurationSection(name);

            if (playerSection == null) continue;

            // A missing uuid gets a fresh random one on each load until the next save writes it
            // out; a malformed uuid string makes UUID.fromString throw IllegalArgumentException,
            // which is not caught here and ends the loop, keeping the entries already loaded.
            UUID uuid = UUID.fromString(playerSection.getString("uuid", UUID.randomUUID().toString()));
            // The saved online flag is only logged here; restoreOnlinePlayers reads it again from
            // the file to reconnect the entry.
            boolean wasOnline = playerSection.getBoolean("online", false);
            boolean chatEnabled = playerSection.getBoolean("chat-enabled", true);
            boolean advancementEnabled = playerSection.getBoolean("advancement-enabled", true);
            // Missing timestamps default to the moment of loading, and missing chat and
            // advancement toggles default to enabled.
            long lastActivity = playerSection.getLong("last-activity", System.currentTimeMillis());
            long createdAt = playerSection.getLong("created-at", System.currentTimeMillis());

            FakePlayer fakePlayer = new FakePlayer(name, uuid, false, chatEnabled,
                    advancementEnabled, lastActivity, createdAt);

            // If two saved names differ only in case, the one read later replaces the earlier one
            // under the shared key.
            fakePlayers.put(name.toLowerCase(), fakePlayer);
            plugin.debug("Loaded fake player: " + name + " (was online: " + wasOnline + ")");
        }

        plugin.getLogger().info("Loaded " + fakePlayers.size() + " fake player(s)");
    }

    public void saveFakePlayers() {
        FileConfiguration config = plugin.getConfigManager().getFakePlayersConfig();

        // Drops the whole players section first so entries deleted or renamed in memory do not
        // linger in the file, then writes one subsection per map value.
        config.set("players", null);

        for (FakePlayer fakePlayer : fakePlayers.values()) {
            // The original-case name is the path segment; loadFakePlayers rebuilds the lower-cased
            // map key from it.
            String path = "players." + fakePlayer.getName();
            config.set(path + ".uuid", fakePlayer.getUuid().toString());
            config.set(path + ".online", fakePlayer.isOnline());
            config.set(path + ".chat-enabled", fakePlayer.isChatEnabled());
            config.set(path + ".advancement-enabled", fakePlayer.isAdvancementEnabled());
            config.set(path + ".last-activity", fakePlayer.getLastActivity());
            config.set(path + ".created-at", fakePlayer.getCreatedAt());
        }

        // Every call writes the file, so each create, connect, disconnect or rename costs one full
        // save; connectAll over 5 offline players saves 5 times.
        plugin.getConfigManager().saveFakePlayersConfig();
        plugin.debug("Saved " + fakePlayers.size() + " fake player(s)");
    }

    // ============================================================
    // CRUD Operations
    // ============================================================

    public boolean createFakePlayer(String name) {
        // The duplicate check ignores case: with Bob registered, creating BOB returns false.
        if (fakePlayers.containsKey(name.toLowerCase())) {
            return false;
        }

        // Refuses any name for which Bukkit.getPlayer returns an online player, so a fake entry
        // does not share a name with someone actually connected.
        if (Bukkit.getPlayer(name) != null) {
            return false;
        }

        FakePlayer fakePlayer = new FakePlayer(name);
        fakePlayers.put(name.toLowerCase(), fakePlayer);
        saveFakePlayers();

        plugin.debug("Created fake player: " + name);
        return true;
    }

    public boolean deleteFakePlayer(String name) {
        FakePlayer fakePlayer = fakePlayers.get(name.toLowerCase());

        if (fakePlayer == null) {
            return false;
        }

        // The disconnect has to run while the entry is still in the map, because
        // disconnectFakePlayer looks it up by name; removing it first would skip the remove packet
        // and the leave broadcast.
        if (fakePlayer.isOnline()) {
            disconnectFakePlayer(name);
        }

        fakePlayers.remove(name.toLowerCase());
        saveFakePlayers();

        plugin.debug("Deleted fake player: " + name);
        return true;
    }

    public int deleteAllFakePlayers() {
        // Counted before the map is cleared, so the result includes offline entries as well as
        // online ones.
        int count = fakePlayers.size();

        // Disconnects everyone first so viewers get remove packets and leave messages before the
        // entries disappear.
        disconnectAll();

        fakePlayers.clear();
        saveFakePlayers();

        plugin.debug("Deleted all " + count + " fake player(s)");
        return count;
    }

    public boolean renameFakePlayer(String oldName, String newName) {
        FakePlayer fakePlayer = fakePlayers.get(oldName.toLowerCase());

        if (fakePlayer == null) {
            return false;
        }

        // Checked against lower-cased keys, so changing only the case (Bob to BOB) finds the old
        // entry itself and returns false.
        if (fakePlayers.containsKey(newName.toLowerCase())) {
            return false;
        }

        boolean wasOnline = fakePlayer.isOnline();

        // The remove packet and the online-set removal must use the old UUID, so the disconnect
        // happens before the UUID is replaced.
        if (wasOnline) {
            disconnectFakePlayer(oldName);
        }

        fakePlayers.remove(oldName.toLowerCase());
        fakePlayer.setName(newName);
        // Each rename gets a new random UUID, so the saved uuid changes and later add packets
        // carry a different identity than before.
        fakePlayer.setUuid(UUID.randomUUID());
        fakePlayers.put(newName.toLowerCase(), fakePlayer);

        if (wasOnline) {
            // Reconnecting under the new key sends a fresh add packet and join broadcast; the save
            // below runs after the one already done inside connectFakePlayer.
            connectFakePlayer(newName);
        }

        saveFakePlayers();
        plugin.debug("Renamed fake player: " + oldName + " -> " + newName);
        return true;
    }

    // ============================================================
    // CORE FAKE PLAYER CONNECTION LOGIC
    // ============================================================

    public boolean connectFakePlayer(String name) {
        FakePlayer fakePlayer = fakePlayers.get(name.toLowerCase());

        if (fakePlayer == null) {
            return false;
        }

        // An entry already online is refused, which keeps the join broadcast and add packet from
        // repeating.
        if (fakePlayer.isOnline()) {
            return false;
        }

        // The flag is set before any packet goes out, so a tab-list failure, which is only logged,
        // still leaves the player counted as online.
        fakePlayer.setOnline(true);
        onlineFakePlayerUUIDs.add(fakePlayer.getUuid());

        // Only players online at this moment receive the add packet; players who join later get it
        // through updateTabListForPlayer.
        addToTabList(fakePlayer);
        MessageUtil.broadcastJoin(fakePlayer.getName());

        saveFakePlayers();
        plugin.debug("Connected fake player: " + name);
        return true;
    }

    public boolean disconnectFakePlayer(String name) {
        FakePlayer fakePlayer = fakePlayers.get(name.toLowerCase());

        if (fakePlayer == null) {
            return false;
        }

        if (!fakePlayer.isOnline()) {
            return false;
        }

        // The remove packets go out before the flag flips, the reverse of the order in
        // connectFakePlayer.
        removeFromTabList(fakePlayer);

        fakePlayer.setOnline(false);
        onlineFakePlayerUUIDs.remove(fakePlayer.getUuid());

        MessageUtil.broadcastLeave(fakePlayer.getName());

        saveFakePlayers();
        plugin.debug("Disconnected fake player: " + name);
        return true;
    }

    public int connectAll() {
        int count = 0;
        // Each call passes the display name to connectFakePlayer, which lower-cases it back to the
        // map key; only calls that return true are counted.
        for (FakePlayer fakePlayer : fakePlayers.values()) {
            if (!fakePlayer.isOnline()) {
                if (connectFakePlayer(fakePlayer.getName())) {
                    count++;
                }
            }
        }
        return count;
    }

    public int disconnectAll() {
        int count = 0;
        // Also used by deleteAllFakePlayers to notify viewers before the map is cleared.
        for (FakePlayer fakePlayer : fakePlayers.values()) {
            if (fakePlayer.isOnline()) {
                if (disconnectFakePlayer(fakePlayer.getName())) {
                    count++;
                }
            }
        }
        return count;
    }

    public void restoreOnlinePlayers() {
        // Reads online flags from the file rather than from memory, so it has to run after
        // loadFakePlayers and before anything calls saveFakePlayers, which would rewrite those
        // flags from the in-memory entries.
        FileConfiguration config = plugin.getConfigManager().getFakePlayersConfig();
        ConfigurationSection playersSection = config.getConfigurationSection("players");

        if (playersSection == null) {
            return;
        }

        int count = 0;

        for (String name : playersSection.getKeys(false)) {
            ConfigurationSection playerSection = playersSection.getConfigurationSection(name);

            if (playerSection != null && playerSection.getBoolean("online", false)) {
                FakePlayer fakePlayer = fakePlayers.get(name.toLowerCase());
                // These are the same checks connectFakePlayer makes, so each counted call is one
                // that connects the entry.
                if (fakePlayer != null && !fakePlayer.isOnline()) {
                    connectFakePlayer(name);
                    count++;
                }
            }
        }

        if (count > 0) {
            plugin.getLogger().info("Restored " + count + " previously online fake player(s)");
        }
    }

    // ============================================================
    // TAB LIST MANAGEMENT
    // ============================================================

    private void addToTabList(FakePlayer fakePlayer) {
        // With the tab list disabled no packets are sent at all; the caller still changes the
        // online state and broadcasts.
        if (!plugin.getConfigManager().isTabListEnabled()) {
            return;
        }

        try {
            int ping = plugin.getConfigManager().getTabPing();
            // A configured ping of -1 picks a random value in [min, max] inclusive: with min 20
            // and max 80, nextInt(61) gives 0..60 and adding 20 gives 20..80. If max is below min,
            // nextInt gets a non-positive bound and throws IllegalArgumentException, which the
            // catch below logs, so no viewer gets the packet.
            if (ping == -1) {
                int minPing = plugin.getConfigManager().getMinPing();
                int maxPing = plugin.getConfigManager().getMaxPing();
                ping = new Random().nextInt(maxPing - minPing + 1) + minPing;
            }

            // One ping value is shared by every viewer; sendPlayerInfoAddPacket catches its own
            // errors, so one failing viewer does not stop the rest.
            for (Player player : Bukkit.getOnlinePlayers()) {
                sendPlayerInfoAddPacket(player, fakePlayer, ping);
            }

            plugin.debug("Added " + fakePlayer.getName() + " to tab list with ping " + ping);

        } catch (Exception e) {
            plugin.debug("Error adding to tab list: " + e.getMessage());
            e.printStackTrace();
        }
    }

    private void removeFromTabList(FakePlayer fakePlayer) {
        if (!plugin.getConfigManager().isTabListEnabled()) {
            return;
        }

        try {
            // Each viewer only needs the fake player's UUID for removal; no profile or ping is
            // involved.
            for (Player player : Bukkit.getOnlinePlayers()) {
                sendPlayerInfoRemovePacket(player, fakePlayer);
            }
            plugin.debug("Removed " + fakePlayer.getName() + " from tab list");
        } catch (Exception e) {
            plugin.debug("Error removing from tab list: " + e.getMessage());
        }
    }

    private void sendPlayerInfoAddPacket(Player player, FakePlayer fakePlayer, int ping) {
        try {
            // getHandle is looked up on the runtime class of the Bukkit player to reach the
            // server's internal player object, whose connection carries the packet.
            Object serverPlayer = player.getClass().getMethod("getHandle").invoke(player);
            Object connection = getPlayerConnection(serverPlayer);

            // A new GameProfile is built for every viewer from the stored UUID and name, then
            // given the textures property.
            GameProfile gameProfile = new GameProfile(fakePlayer.getUuid(), fakePlayer.getName());
            addDefaultSkin(gameProfile);

            String displayFormat = plugin.getConfigManager().getTabDisplayFormat();
            // Only the {player} placeholder is replaced; no other placeholders or color-code
            // translation happen before the text becomes a component.
            String displayName = displayFormat.replace("{player}", fakePlayer.getName());

            String serverVersion = Bukkit.getVersion();
            plugin.debug("Server version: " + serverVersion + ", attempting tab list packet for " + fakePlayer.getName());

            // The modern builder returns false instead of throwing when its classes or
            // constructors are missing, which is what lets the legacy builder run next.
            boolean success = sendModernTabPacket(connection, fakePlayer.getUuid(), gameProfile, ping, displayName);

            if (!success) {
                plugin.debug("Modern packet failed, trying legacy packet...");
                success = sendLegacyTabPacket(connection, fakePlayer.getUuid(), gameProfile, ping);
            }

            if (success) {
                plugin.debug("Tab list packet sent successfully for " + fakePlayer.getName());
            } else {
                plugin.getLogger().warning("Failed to add " + fakePlayer.getName() + " to tab list - packet creation failed. Your server version may not be fully supported.");
            }

        } catch (Exception e) {
            plugin.debug("Failed to send player info packet: " + e.getMessage());
            if (plugin.getConfigManager().isDebugEnabled()) {
                e.printStackTrace();
            }
        }
    }

    private void addDefaultSkin(GameProfile profile) {
        try {
            String steveTexture = "ewogICJ0aW1lc3RhbXAiIDogMTYyMzQyNTM5NTUxNywKICAicHJvZmlsZUlkIiA6ICI4NjY3YmE3MS1iODVhLTQwMDQtYWZhNy1hY2IwZWVkYTY0ZWMiLAogICJwcm9maWxlTmFtZSIgOiAiU3RldmUiLAogICJzaWduYXR1cmVSZXF1aXJlZCIgOiBmYWxzZSwKICAidGV4dHVyZXMiIDogewogICAgIlNLSU4iIDogewogICAgICAidXJsIiA6ICJodHRwOi8vdGV4dHVyZXMubWluZWNyYWZ0Lm5ldC90ZXh0dXJlLzYwYTVhZmQ1NjE4MzEyNTIyNzQxZWI2OTE2YjQyOTMzYjA1MGQ3YTc3MjY5YjY1NzVhMzQ5MGI3MWY2ZTdlMzMiCiAgICB9CiAgfQp9";
            // The value is stored as a textures property with an empty signature; a failure here
            // is only logged, so the profile is still sent without the property.
            profile.getProperties().put("textures", new Property("textures", steveTexture, ""));
            plugin.debug("Added default Steve skin to GameProfile");
        } catch (Exception e) {
            plugin.debug("Could not add skin: " + e.getMessage());
        }
    }

    /**
     * Send modern tab packet for 1.19.3+.
     */
    private boolean sendModernTabPacket(Object connection, UUID uuid, GameProfile profile, int ping, String displayName) {
        try {
            // Looking up these names throws ClassNotFoundException on servers that lack them,
            // which returns false so the caller tries the legacy path.
            Class<?> packetClass = Class.forName("net.minecraft.network.protocol.game.ClientboundPlayerInfoUpdatePacket");
            Class<?> actionClass = Class.forName("net.minecraft.network.protocol.game.ClientboundPlayerInfoUpdatePacket$Action");
            Class<?> entryClass = Class.forName("net.minecraft.network.protocol.game.ClientboundPlayerInfoUpdatePacket$Entry");
            Class<?> gameModeClass = Class.forName("net.minecraft.world.level.GameType");

            plugin.debug("Found modern packet classes (1.19.3+)");

            // The enum constants are read reflectively; together the four actions make one packet
            // add the entry, mark it listed, and set its latency and display name.
            Object addPlayerAction = actionClass.getField("ADD_PLAYER").get(null);
            Object updateListedAction = actionClass.getField("UPDATE_LISTED").get(null);
            Object updateLatencyAction = actionClass.getField("UPDATE_LATENCY").get(null);
            Object updateDisplayNameAction = actionClass.getField("UPDATE_DISPLAY_NAME").get(null);

            // The action enum type is only known at runtime, so the set is built raw from Enum
            // casts.
            EnumSet actions = EnumSet.of((Enum) addPlayerAction, (Enum) updateListedAction, (Enum) updateLatencyAction,
                    (Enum) updateDisplayNameAction);

            // Every fake player is shown in survival game mode.
            Object survivalGameMode = gameModeClass.getField("SURVIVAL").get(null);
            // This is null if neither text component factory works; the entry is then built with a
            // null display name.
            Object displayNameComponent = createTextComponent(displayName);

            Object entry = createModernEntry(entryClass, uuid, profile, ping, survivalGameMode, displayNameComponent);

            if (entry == null) {
                plugin.debug("Failed to create Entry object");
                return false;
            }

            // A single-entry list; because this method runs once per viewer, each viewer gets its
            // own packet instance.
            Object packet = createPacketWithEntries(packetClass, actions, Collections.singletonList(entry));

            if (packet == null) {
                plugin.debug("Failed to create packet object");
                return false;
            }

            sendPacket(connection, packet);
            return true;

        } catch (ClassNotFoundException e) {
            plugin.debug("Modern classes not found: " + e.getMessage());
            return false;
        } catch (Exception e) {
            plugin.debug("Modern packet error: " + e.getMessage());
            if (plugin.getConfigManager().isDebugEnabled()) {
                e.printStackTrace();
            }
            return false;
        }
    }

    /**
     * Send legacy tab packet for 1.19.2 and below.
     */
    private boolean sendLegacyTabPacket(Object connection, UUID uuid, GameProfile profile, int ping) {
        try {
            // Legacy classes for 1.19.2 and below
            Class<?> packetClass = Class.forName("net.minecraft.network.protocol.game.PacketPlayOutPlayerInfo");
            Class<?> actionClass = Class.forName("net.minecraft.network.protocol.game.PacketPlayOutPlayerInfo$EnumPlayerInfoAction");

            plugin.debug("Found legacy packet classes (1.19.2 and earlier)");

            // Only ADD_PLAYER is used on this path, so no display name or listed flag is set.
            Object addAction = actionClass.getField("ADD_PLAYER").get(null);

            // Constructors are scanned by shape, an enum followed by an array, instead of by exact
            // signature; each attempt is wrapped so a failing constructor lets the loop try the
            // next one.
            Constructor<?>[] constructors = packetClass.getDeclaredConstructors();

            for (Constructor<?> ctor : constructors) {
                ctor.setAccessible(true);
                Class<?>[] params = ctor.getParameterTypes();

                // Look for constructor that takes (EnumPlayerInfoAction, player array)
                if (params.length == 2 && params[0].isEnum() && params[1].isArray()) {
                    try {
                        // Create a mock ServerPlayer for the packet
                        Object serverPlayer = createMockServerPlayer(profile, ping);
                        if (serverPlayer != null) {
                            // The constructor takes an array of players
                            Object playersArray = Array.newInstance(serverPlayer.getClass(), 1);
                            Array.set(playersArray, 0, serverPlayer);

                            Object packet = ctor.newInstance(addAction, playersArray);
                            sendPacket(connection, packet);
                            plugin.debug("Legacy packet sent successfully");
                            return true;
                        }
                    } catch (Exception e) {
                        plugin.debug("Legacy ctor attempt failed: " + e.getMessage());
                    }
                }
            }

            plugin.debug("No suitable legacy constructor found");
            return false;

        } catch (ClassNotFoundException e) {
            plugin.debug("Legacy classes not found: " + e.getMessage());
            return false;
        } catch (Exception e) {
            plugin.debug("Legacy packet error: " + e.getMessage());
            if (plugin.getConfigManager().isDebugEnabled()) {
                e.printStackTrace();
            }
            return false;
        }
    }

    /**
     * Placeholder for a mock ServerPlayer used by the legacy packet; always returns null.
     */
    private Object createMockServerPlayer(GameProfile profile, int ping) {
        return null;
    }

    // ============================================================
    // Modern Packet Creation Helpers (1.19.3+)
    // ============================================================

    private Object createTextComponent(String text) {
        try {
            // Tries Component.literal first; if the lookup or call fails, falls back to a static
            // method named a on IChatBaseComponent, and returns null if both fail, logging only
            // the first error.
            Class<?> componentClass = Class.forName("net.minecraft.network.chat.Component");
            Method literalMethod = componentClass.getMethod("literal", String.class);
            return literalMethod.invoke(null, text);
        } catch (Exception e) {
            try {
                Class<?> componentClass = Class.forName("net.minecraft.network.chat.IChatBaseComponent");
                Method literalMethod = componentClass.getMethod("a", String.class);
                return literalMethod.invoke(null, text);
            } catch (Exception e2) {
                plugin.debug("Could not create text component: " + e.getMessage());
                return null;
            }
        }
    }

    private Object createModernEntry(Class<?> entryClass, UUID uuid, GameProfile profile, int ping,
                                     Object gameMode, Object displayNameComponent) {
        try {
            // Record path: an argument is picked for each record component by its name or type, in
            // declaration order, and all are passed to the canonical constructor.
            if (entryClass.isRecord()) {
                RecordComponent[] components = entryClass.getRecordComponents();

                if (components != null && components.length > 0) {
                    plugin.debug("Entry is a Java record with " + components.length + " components");

                    Class<?>[] paramTypes = new Class[components.length];
                    Object[] args = new Object[components.length];

                    for (int i = 0; i < components.length; i++) {
                        paramTypes[i] = components[i].getType();
                        String compName = components[i].getName();
                        Class<?> compType = components[i].getType();
                        String typeName = compType.getSimpleName();

                        plugin.debug("  [" + i + "] " + compName + " : " + typeName);

                        // The order of these tests matters: any UUID component gets the uuid
                        // whatever its name, and the name-specific boolean and int cases come
                        // before the generic ones. For components (profileId, profile, listed,
                        // latency, gameMode, displayName, chatSession) the arguments become (uuid,
                        // profile, true, ping, gameMode, displayNameComponent, null).
                        if (compName.equals("profileId") || compType == UUID.class) {
                            args[i] = uuid;
                        } else if (compName.equals("profile") || typeName.equals("GameProfile")) {
                            args[i] = profile;
                        } else if (compName.equals("listed") && compType == boolean.class) {
                            args[i] = true;
                        } else if (compName.equals("latency") && compType == int.class) {
                            args[i] = ping;
                        } else if (compName.equals("gameMode") || typeName.equals("GameType")) {
                            args[i] = gameMode;
                        } else if (compName.equals("displayName")) {
                            args[i] = displayNameComponent;
                        } else if (compName.equals("chatSession")) {
                            args[i] = null;
                        } else if (compType == boolean.class) {
                            args[i] = true;
                        } else if (compType == int.class) {
                            args[i] = ping;
                        } else {
                            // Remaining components get null; a primitive component of another
                            // type, such as a long, makes newInstance throw, which reaches the
                            // outer catch and returns null without trying the constructor scan
                            // below.
                            args[i] = null;
                        }
                    }

                    // A record's canonical constructor takes exactly the component types in
                    // declaration order, so this lookup finds it.
                    Constructor<?> canonical = entryClass.getDeclaredConstructor(paramTypes);
                    canonical.setAccessible(true);
                    Object result = canonical.newInstance(args);
                    plugin.debug("Successfully created Entry via record canonical constructor");
                    return result;
                }
            }

            // Non-record path: any 7-parameter constructor is tried with a fixed argument order,
            // then any 6-parameter one; a constructor that rejects the arguments is logged and the
            // next is tried.
            Constructor<?>[] constructors = entryClass.getDeclaredConstructors();

            for (Constructor<?> ctor : constructors) {
                ctor.setAccessible(true);
                Class<?>[] params = ctor.getParameterTypes();

                if (params.length == 7) {
                    try {
                        Object result = ctor.newInstance(uuid, profile, true, ping, gameMode, displayNameComponent, null);
                        plugin.debug("Created Entry with 7-param constructor");
                        return result;
                    } catch (Exception e) {
                        plugin.debug("7-param ctor failed: " + e.getMessage());
                    }
                }
            }

            for (Constructor<?> ctor : constructors) {
                ctor.setAccessible(true);
                Class<?>[] params = ctor.getParameterTypes();

                if (params.length == 6) {
                    try {
                        Object result = ctor.newInstance(uuid, profile, true, ping, gameMode, displayNameComponent);
                        plugin.debug("Created Entry with 6-param constructor");
                        return result;
                    } catch (Exception e) {
                        plugin.debug("6-param ctor failed: " + e.getMessage());
                    }
                }
            }

            plugin.debug("No suitable Entry constructor found");
            return null;

        } catch (Exception e) {
            plugin.debug("Entry creation error: " + e.getMessage());
            if (plugin.getConfigManager().isDebugEnabled()) {
                e.printStackTrace();
            }
            return null;
        }
    }

    private Object createPacketWithEntries(Class<?> packetClass, EnumSet<?> actions, List<?> entries) {
        try {
            Constructor<?>[] constructors = packetClass.getDeclaredConstructors();

            for (Constructor<?> ctor : constructors) {
                ctor.setAccessible(true);
                Class<?>[] params = ctor.getParameterTypes();

                if (params.length == 2) {
                    // Generic element types are erased, so these checks see only raw EnumSet and
                    // Collection parameters; EnumSet is itself a Collection, so an (EnumSet,
                    // EnumSet) constructor satisfies both patterns and takes the first branch.
                    boolean firstIsEnumSet = EnumSet.class.isAssignableFrom(params[0]) || params[0].getSimpleName().equals("EnumSet");
                    boolean secondIsList = Collection.class.isAssignableFrom(params[1]) || List.class.isAssignableFrom(params[1]);

                    boolean firstIsList = Collection.class.isAssignableFrom(params[0]) || List.class.isAssignableFrom(params[0]);
                    boolean secondIsEnumSet = EnumSet.class.isAssignableFrom(params[1]) || params[1].getSimpleName().equals("EnumSet");

                    if (firstIsEnumSet && secondIsList) {
                        // An exception from newInstance in this pass is not caught per
                        // constructor; it reaches the outer catch and returns null without running
                        // the fallback loop.
                        Object result = ctor.newInstance(actions, entries);
                        plugin.debug("Created packet with (EnumSet, List) constructor");
                        return result;
                    } else if (firstIsList && secondIsEnumSet) {
                        Object result = ctor.newInstance(entries, actions);
                        plugin.debug("Created packet with (List, EnumSet) constructor");
                        return result;
                    }
                }
            }

            // Fallback: any two-parameter constructor is tried with (actions, entries), then with
            // (entries, actions), moving on to the next constructor when both throw.
            for (Constructor<?> ctor : constructors) {
                ctor.setAccessible(true);
                Class<?>[] params = ctor.getParameterTypes();

                if (params.length == 2) {
                    try {
                        Object result = ctor.newInstance(actions, entries);
                        plugin.debug("Created packet with fallback (actions, entries)");
                        return result;
                    } catch (Exception e1) {
                        try {
                            Object result = ctor.newInstance(entries, actions);
                            plugin.debug("Created packet with fallback (entries, actions)");
                            return result;
                        } catch (Exception e2) {
                            // continue
                        }
                    }
                }
            }

            plugin.debug("No suitable packet constructor found");
            return null;

        } catch (Exception e) {
            plugin.debug("Packet creation error: " + e.getMessage());
            if (plugin.getConfigManager().isDebugEnabled()) {
                e.printStackTrace();
            }
            return null;
        }
    }

    private void sendPlayerInfoRemovePacket(Player player, FakePlayer fakePlayer) {
        try {
            Object serverPlayer = player.getClass().getMethod("getHandle").invoke(player);
            Object connection = getPlayerConnection(serverPlayer);

            Class<?> packetClass = Class.forName("net.minecraft.network.protocol.game.ClientboundPlayerInfoRemovePacket");
            // The packet takes a list of UUIDs; any failure here, including a missing class, is
            // only logged.
            Constructor<?> constructor = packetClass.getConstructor(List.class);

            Object packet = constructor.newInstance(Collections.singletonList(fakePlayer.getUuid()));
            sendPacket(connection, packet);

        } catch (Exception e) {
            plugin.debug("Remove packet failed: " + e.getMessage());
        }
    }

    private Object getPlayerConnection(Object serverPlayer) throws Exception {
        try {
            // The public field named connection is tried first.
            return serverPlayer.getClass().getField("connection").get(serverPlayer);
        } catch (NoSuchFieldException e) {
            // Next comes any public field, inherited ones included, whose type name contains
            // Connection or ServerGamePacketListenerImpl, taking the first in the order getFields
            // returns them.
            for (Field f : serverPlayer.getClass().getFields()) {
                String typeName = f.getType().getSimpleName();
                if (typeName.contains("Connection") || typeName.contains("ServerGamePacketListenerImpl")) {
                    return f.get(serverPlayer);
                }
            }

            // Last come public fields c and then b; if b is also missing, NoSuchFieldException
            // propagates to the caller, which logs it.
            try {
                return serverPlayer.getClass().getField("c").get(serverPlayer);
            } catch (NoSuchFieldException e2) {
                return serverPlayer.getClass().getField("b").get(serverPlayer);
            }
        }
    }

    private void sendPacket(Object connection, Object packet) throws Exception {
        Method sendMethod = null;

        // The first pass wants a public method named send or sendPacket whose first parameter type
        // name contains Packet; getMethods returns methods in no set order, so among several
        // matching overloads whichever comes first is used.
        for (Method m : connection.getClass().getMethods()) {
            String name = m.getName();
            if (name.equals("send") || name.equals("sendPacket")) {
                Class<?>[] paramTypes = m.getParameterTypes();
                if (paramTypes.length >= 1 && paramTypes[0].getSimpleName().contains("Packet")) {
                    sendMethod = m;
                    break;
                }
            }
        }

        if (sendMethod == null) {
            // The second pass takes any public one-argument method whose parameter type accepts
            // this packet's class.
            for (Method m : connection.getClass().getMethods()) {
                Class<?>[] paramTypes = m.getParameterTypes();
                if (paramTypes.length == 1) {
                    Class<?> paramClass = paramTypes[0];
                    if (paramClass.isAssignableFrom(packet.getClass())) {
                        sendMethod = m;
                        break;
                    }
                }
            }
        }

        if (sendMethod != null) {
            // A one-parameter method gets only the packet and a two-parameter one gets null as its
            // second argument; a match with more parameters is invoked with nothing and nothing is
            // logged.
            if (sendMethod.getParameterCount() == 1) {
                sendMethod.invoke(connection, packet);
            } else if (sendMethod.getParameterCount() == 2) {
                sendMethod.invoke(connection, packet, null);
            }
        } else {
            plugin.debug("Could not find send method on connection class: " + connection.getClass().getName());
        }
    }

    public void updateTabListForPlayer(Player player) {
        // Sends every currently online fake player to one viewer; with ping -1 a separate random
        // ping is drawn per fake player, unlike addToTabList, which shares one value across all
        // viewers.
        if (!plugin.getConfigManager().isTabListEnabled()) {
            return;
        }

        for (FakePlayer fakePlayer : getOnlineFakePlayers()) {
            try {
                int ping = plugin.getConfigManager().getTabPing();
                if (ping == -1) {
                    int minPing = plugin.getConfigManager().getMinPing();
                    int maxPing = plugin.getConfigManager().getMaxPing();
                    ping = new Random().nextInt(maxPing - minPing + 1) + minPing;
                }

                sendPlayerInfoAddPacket(player, fakePlayer, ping);
            } catch (Exception e) {
                plugin.debug("Error updating tab list for new player: " + e.getMessage());
            }
        }
    }

    // ============================================================
    // Getters and Utility Methods
    // ============================================================

    public FakePlayer getFakePlayer(String name) {
        // Lookup ignores case; the result is null when no entry matches.
        return fakePlayers.get(name.toLowerCase());
    }

    public Collection<FakePlayer> getAllFakePlayers() {
        // Returns the map's live values view, not a copy: it reflects later changes, and removing
        // through it removes entries from the registry.
        return fakePlayers.values();
    }

    public List<FakePlayer> getOnlineFakePlayers() {
        // A snapshot list; later connects or disconnects do not change it.
        List<FakePlayer> online = new ArrayList<>();
        for (FakePlayer fakePlayer : fakePlayers.values()) {
            if (fakePlayer.isOnline()) {
                online.add(fakePlayer);
            }
        }
        return online;
    }

    public List<FakePlayer> getOfflineFakePlayers() {
        List<FakePlayer> offline = new ArrayList<>();
        for (FakePlayer fakePlayer : fakePlayers.values()) {
            if (!fakePlayer.isOnline()) {
                offline.add(fakePlayer);
            }
        }
        return offline;
    }

    public int getTotalCount() {
        return fakePlayers.size();
    }

    public int getOnlineCount() {
        // Counts are computed on each call by scanning the whole map.
        return (int) fakePlayers.values().stream().filter(FakePlayer::isOnline).count();
    }

    public int getOfflineCount() {
        return (int) fakePlayers.values().stream().filter(fp -> !fp.isOnline()).count();
    }

    public boolean exists(String name) {
        return fakePlayers.containsKey(name.toLowerCase());
    }

    public List<String> getAllFakePlayerNames() {
        // Names keep their original case and come in map iteration order, which ConcurrentHashMap
        // does not define.
        List<String> names = new ArrayList<>();
        for (FakePlayer fakePlayer : fakePlayers.values()) {
            names.add(fakePlayer.getName());
        }
        return names;
    }

    public List<String> getOnlineFakePlayerNames() {
        List<String> names = new ArrayList<>();
        for (FakePlayer fakePlayer : fakePlayers.values()) {
            if (fakePlayer.isOnline()) {
                names.add(fakePlayer.getName());
            }
        }
        return names;
    }

    public List<String> getOfflineFakePlayerNames() {
        List<String> names = new ArrayList<>();
        for (FakePlayer fakePlayer : fakePlayers.values()) {
            if (!fakePlayer.isOnline()) {
                names.add(fakePlayer.getName());
            }
        }
        return names;
    }
}
