/*
 * Runs the /fakeplayer command: the first argument, lowercased, selects a handler. Each handler
 * checks the sender's permission and the argument count, validates names when it creates or
 * renames, calls FakePlayerManager and reports the outcome. Replies either go through
 * MessageUtil.sendMessage with a message key and placeholders, or are built here as text and sent
 * with sendRawMessage, some with the config prefix put in front. Every permission check goes
 * through hasPermission, where the admin node passes. The fake player state lives in the manager;
 * this class holds only the plugin reference.
 */
package org.zennora.xfakeplayers.commands;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.zennora.ZennoRa;
import org.zennora.xfakeplayers.models.FakePlayer;
import org.zennora.xfakeplayers.utils.MessageUtil;

public class FakePlayerCommand implements CommandExecutor {

    private final ZennoRa plugin;

    public FakePlayerCommand(ZennoRa plugin) {
        this.plugin = plugin;
    }

    /**
     * Always returns true, so Bukkit never prints the plugin.yml usage text; missing or unknown
     * input is answered here instead. With no arguments the help list is shown without any
     * permission check.
     */
    @Override
    public boolean onCommand(CommandSender sender, Command command, 
                            String label, String[] args) {
        
        if (args.length == 0) {
            sendHelp(sender);
            return true;
        }

        // Lowercasing makes subcommands case-insensitive, so "/fakeplayer ConnectAll" reaches
        // handleConnectAll; the later arguments keep their case.
        String subCommand = args[0].toLowerCase();

        switch (subCommand) {
            case "create":
                handleCreate(sender, args);
                break;
            case "delete":
                handleDelete(sender, args);
                break;
            case "deleteall":
                handleDeleteAll(sender);
                break;
            case "rename":
                handleRename(sender, args);
                break;
            case "connect":
                handleConnect(sender, args);
                break;
            case "disconnect":
                handleDisconnect(sender, args);
                break;
            case "connectall":
                handleConnectAll(sender);
                break;
            case "disconnectall":
                handleDisconnectAll(sender);
                break;
            case "list":
                handleList(sender);
                break;
            case "status":
                handleStatus(sender, args);
                break;
            case "reload":
                handleReload(sender);
                break;
            case "help":
                sendHelp(sender);
                break;
            // The usage hint uses the label the sender typed, so an alias is echoed back, whereas
            // the handlers' own usage strings always say /fakeplayer.
            default:
                Map<String, String> placeholders = new HashMap<>();
                placeholders.put("usage", "/" + label + " help");
                MessageUtil.sendMessage(sender, "invalid-usage", placeholders);
                break;
        }

        return true;
    }

    /**
     * Validation runs in a fixed order and stops at the first failure: length, then allowed
     * characters, then a clash with an online real player. Example: "ab" fails on length alone,
     * while "Steve-1" has a valid length of 7 but fails the character check because of the hyphen.
     */
    private void handleCreate(CommandSender sender, String[] args) {
        if (!hasPermission(sender, "create")) {
            MessageUtil.sendMessage(sender, "no-permission");
            return;
        }

        if (args.length < 2) {
            Map<String, String> placeholders = new HashMap<>();
            placeholders.put("usage", "/fakeplayer create <username>");
            MessageUtil.sendMessage(sender, "invalid-usage", placeholders);
            return;
        }

        String playerName = args[1];

        // Validate username
        if (playerName.length() < 3 || playerName.length() > 16) {
            // Reached for names of 2 or 17 characters; the bounds 3 and 16 are both accepted.
            MessageUtil.sendRawMessage(sender, plugin.getConfigManager().getPrefix() + 
                "&#FF5555Username must be between 3 and 16 characters!");
            return;
        }

        // Check for invalid characters
        if (!playerName.matches("^[a-zA-Z0-9_]+$")) {
            // Reached when any character is outside letters, digits and underscore; String.matches
            // tests the whole string, not a substring.
            MessageUtil.sendRawMessage(sender, plugin.getConfigManager().getPrefix() + 
                "&#FF5555Username can only contain letters, numbers, and underscores!");
            return;
        }

        // Check if real player exists with this name
        if (Bukkit.getPlayer(playerName) != null) {
            // Bukkit.getPlayer only sees online players, so a real account that is currently
            // offline does not block the name.
            MessageUtil.sendRawMessage(sender, plugin.getConfigManager().getPrefix() + 
                "&#FF5555A real player with that name is currently online!");
            return;
        }

        boolean created = plugin.getFakePlayerManager().createFakePlayer(playerName);
        
        // Any false result from createFakePlayer is reported to the sender as a duplicate name.
        if (created) {
            MessageUtil.sendMessage(sender, "player-created", MessageUtil.placeholder("player", playerName));
        } else {
            MessageUtil.sendMessage(sender, "player-already-exists");
        }
    }

    /**
     * The name goes to the manager exactly as typed, with no format checks, and the reply echoes
     * the typed spelling rather than the stored one.
     */
    private void handleDelete(CommandSender sender, String[] args) {
        if (!hasPermission(sender, "delete")) {
            MessageUtil.sendMessage(sender, "no-permission");
            return;
        }

        if (args.length < 2) {
            Map<String, String> placeholders = new HashMap<>();
            placeholders.put("usage", "/fakeplayer delete <username>");
            MessageUtil.sendMessage(sender, "invalid-usage", placeholders);
            return;
        }

        String playerName = args[1];
        boolean deleted = plugin.getFakePlayerManager().deleteFakePlayer(playerName);
        
        if (deleted) {
            MessageUtil.sendMessage(sender, "player-deleted", MessageUtil.placeholder("player", playerName));
        } else {
            MessageUtil.sendMessage(sender, "player-not-found", MessageUtil.placeholder("player", playerName));
        }
    }

    /**
     * Uses the same delete permission as single delete and has no confirmation step; the reported
     * count is whatever deleteAllFakePlayers returns.
     */
    private void handleDeleteAll(CommandSender sender) {
        if (!hasPermission(sender, "delete")) {
            MessageUtil.sendMessage(sender, "no-permission");
            return;
        }

        int count = plugin.getFakePlayerManager().deleteAllFakePlayers();
        MessageUtil.sendMessage(sender, "all-deleted", MessageUtil.placeholder("count", String.valueOf(count)));
    }

    /**
     * Only the new name is validated, with the same rules as create; the old name is passed to the
     * manager as typed.
     */
    private void handleRename(CommandSender sender, String[] args) {
        if (!hasPermission(sender, "rename")) {
            MessageUtil.sendMessage(sender, "no-permission");
            return;
        }

        if (args.length < 3) {
            Map<String, String> placeholders = new HashMap<>();
            placeholders.put("usage", "/fakeplayer rename <oldname> <newname>");
            MessageUtil.sendMessage(sender, "invalid-usage", placeholders);
            return;
        }

        String oldName = args[1];
        String newName = args[2];

        // Validate new username
        if (newName.length() < 3 || newName.length() > 16) {
            MessageUtil.sendRawMessage(sender, plugin.getConfigManager().getPrefix() + 
                "&#FF5555New username must be between 3 and 16 characters!");
            return;
        }

        // Check for invalid characters
        if (!newName.matches("^[a-zA-Z0-9_]+$")) {
            MessageUtil.sendRawMessage(sender, plugin.getConfigManager().getPrefix() + 
                "&#FF5555New username can only contain letters, numbers, and underscores!");
            return;
        }

        // Check if real player exists with this name
        if (Bukkit.getPlayer(newName) != null) {
            MessageUtil.sendRawMessage(sender, plugin.getConfigManager().getPrefix() + 
                "&#FF5555A real player with that name is currently online!");
            return;
        }

        // On failure the reason is worked out afterwards: a missing old name gives
        // player-not-found, and any other failure is reported as the new name being taken.
        // Example: renaming Bob to Alice when both exist gives player-already-exists.
        boolean renamed = plugin.getFakePlayerManager().renameFakePlayer(oldName, newName);
        
        if (renamed) {
            MessageUtil.sendMessage(sender, "player-renamed", 
                MessageUtil.placeholders("oldname", oldName, "newname", newName));
        } else {
            if (!plugin.getFakePlayerManager().exists(oldName)) {
                MessageUtil.sendMessage(sender, "player-not-found", MessageUtil.placeholder("player", oldName));
            } else {
                MessageUtil.sendMessage(sender, "player-already-exists");
            }
        }
    }

    private void handleConnect(CommandSender sender, String[] args) {
        if (!hasPermission(sender, "connect")) {
            MessageUtil.sendMessage(sender, "no-permission");
            return;
        }

        if (args.length < 2) {
            Map<String, String> placeholders = new HashMap<>();
            placeholders.put("usage", "/fakeplayer connect <username>");
            MessageUtil.sendMessage(sender, "invalid-usage", placeholders);
            return;
        }

        String playerName = args[1];
        
        FakePlayer fakePlayer = plugin.getFakePlayerManager().getFakePlayer(playerName);
        if (fakePlayer == null) {
            MessageUtil.sendMessage(sender, "player-not-found", MessageUtil.placeholder("player", playerName));
            return;
        }

        // The online state is checked here so the sender gets a specific already-online reply
        // before the manager is asked to connect.
        if (fakePlayer.isOnline()) {
            MessageUtil.sendMessage(sender, "player-already-online", MessageUtil.placeholder("player", playerName));
            return;
        }

        boolean connected = plugin.getFakePlayerManager().connectFakePlayer(playerName);
        if (connected) {
            MessageUtil.sendMessage(sender, "player-connected", MessageUtil.placeholder("player", playerName));
        }
    }

    private void handleDisconnect(CommandSender sender, String[] args) {
        if (!hasPermission(sender, "disconnect")) {
            MessageUtil.sendMessage(sender, "no-permission");
            return;
        }

        if (args.length < 2) {
            Map<String, String> placeholders = new HashMap<>();
            placeholders.put("usage", "/fakeplayer disconnect <username>");
            MessageUtil.sendMessage(sender, "invalid-usage", placeholders);
            return;
        }

        String playerName = args[1];
        
        FakePlayer fakePlayer = plugin.getFakePlayerManager().getFakePlayer(playerName);
        if (fakePlayer == null) {
            MessageUtil.sendMessage(sender, "player-not-found", MessageUtil.placeholder("player", playerName));
            return;
        }

        // Mirrors the connect check: an offline fake player gets player-already-offline, and
        // disconnectFakePlayer is not called.
        if (!fakePlayer.isOnline()) {
            MessageUtil.sendMessage(sender, "player-already-offline", MessageUtil.placeholder("player", playerName));
            return;
        }

        boolean disconnected = plugin.getFakePlayerManager().disconnectFakePlayer(playerName);
        if (disconnected) {
            MessageUtil.sendMessage(sender, "player-disconnected", MessageUtil.placeholder("player", playerName));
        }
    }

    /**
     * Uses the same connect permission as single connect; the count comes from connectAll.
     */
    private void handleConnectAll(CommandSender sender) {
        if (!hasPermission(sender, "connect")) {
            MessageUtil.sendMessage(sender, "no-permission");
            return;
        }

        int count = plugin.getFakePlayerManager().connectAll();
        MessageUtil.sendMessage(sender, "all-connected", MessageUtil.placeholder("count", String.valueOf(count)));
    }

    /**
     * Uses the same disconnect permission as single disconnect; the count comes from
     * disconnectAll.
     */
    private void handleDisconnectAll(CommandSender sender) {
        if (!hasPermission(sender, "disconnect")) {
            MessageUtil.sendMessage(sender, "no-permission");
            return;
        }

        int count = plugin.getFakePlayerManager().disconnectAll();
        MessageUtil.sendMessage(sender, "all-disconnected", MessageUtil.placeholder("count", String.valueOf(count)));
    }

    /**
     * After a header carrying the total, prints one line per fake player in the collection's
     * iteration order. Each line is the online or offline template from config, with {player}
     * filled from the stored name and the result sent raw.
     */
    private void handleList(CommandSender sender) {
        if (!hasPermission(sender, "list")) {
            MessageUtil.sendMessage(sender, "no-permission");
            return;
        }

        Collection<FakePlayer> allPlayers = plugin.getFakePlayerManager().getAllFakePlayers();
        
        if (allPlayers.isEmpty()) {
            MessageUtil.sendMessage(sender, "no-fake-players");
            return;
        }

        MessageUtil.sendMessage(sender, "list-header", MessageUtil.placeholder("count", String.valueOf(allPlayers.size())));
        
        for (FakePlayer fakePlayer : allPlayers) {
            String format;
            if (fakePlayer.isOnline()) {
                format = plugin.getConfigManager().getMessage("list-format-online")
                    .replace("{player}", fakePlayer.getName());
            } else {
                format = plugin.getConfigManager().getMessage("list-format-offline")
                    .replace("{player}", fakePlayer.getName());
            }
            MessageUtil.sendRawMessage(sender, format);
        }
    }

    /**
     * Prints five lines, each a config template filled here with String.replace. The state and
     * yes/no values carry their own hex colour codes, green for online or enabled and red
     * otherwise. The header shows the stored name, not the typed one.
     */
    private void handleStatus(CommandSender sender, String[] args) {
        if (!hasPermission(sender, "status")) {
            MessageUtil.sendMessage(sender, "no-permission");
            return;
        }

        if (args.length < 2) {
            Map<String, String> placeholders = new HashMap<>();
            placeholders.put("usage", "/fakeplayer status <username>");
            MessageUtil.sendMessage(sender, "invalid-usage", placeholders);
            return;
        }

        String playerName = args[1];
        FakePlayer fakePlayer = plugin.getFakePlayerManager().getFakePlayer(playerName);
        
        if (fakePlayer == null) {
            MessageUtil.sendMessage(sender, "player-not-found", MessageUtil.placeholder("player", playerName));
            return;
        }

        MessageUtil.sendRawMessage(sender, plugin.getConfigManager().getMessage("status-header")
            .replace("{player}", fakePlayer.getName()));
        
        MessageUtil.sendRawMessage(sender, plugin.getConfigManager().getMessage("status-state")
            .replace("{state}", fakePlayer.isOnline() ? "&#55FF55ONLINE" : "&#FF5555OFFLINE"));
        
        MessageUtil.sendRawMessage(sender, plugin.getConfigManager().getMessage("status-chat")
            .replace("{enabled}", fakePlayer.isChatEnabled() ? "&#55FF55Yes" : "&#FF5555No"));
        
        MessageUtil.sendRawMessage(sender, plugin.getConfigManager().getMessage("status-advancement")
            .replace("{enabled}", fakePlayer.isAdvancementEnabled() ? "&#55FF55Yes" : "&#FF5555No"));
        
        MessageUtil.sendRawMessage(sender, plugin.getConfigManager().getMessage("status-last-activity")
            .replace("{time}", fakePlayer.getFormattedLastActivity()));
    }

    /**
     * plugin.reload stops the chat, advancement and activity tasks, reloads config and restarts
     * them; fake player data is not reloaded.
     */
    private void handleReload(CommandSender sender) {
        if (!hasPermission(sender, "reload")) {
            MessageUtil.sendMessage(sender, "no-permission");
            return;
        }

        plugin.reload();
        MessageUtil.sendMessage(sender, "config-reloaded");
    }

    /**
     * Fixed text rather than config messages, so edits to the message file do not change it. It is
     * sent with no permission check, both for "help" and for an empty command.
     */
    private void sendHelp(CommandSender sender) {
        MessageUtil.sendRawMessage(sender, "&#FFE66D========== &#FF6B6BxFakePlayers Help &#FFE66D==========");
        MessageUtil.sendRawMessage(sender, "&#AADDFF/fakeplayer create <username> &#FFFFFF- Create a fake player");
        MessageUtil.sendRawMessage(sender, "&#AADDFF/fakeplayer delete <username> &#FFFFFF- Delete a fake player");
        MessageUtil.sendRawMessage(sender, "&#AADDFF/fakeplayer deleteall &#FFFFFF- Delete all fake players");
        MessageUtil.sendRawMessage(sender, "&#AADDFF/fakeplayer rename <old> <new> &#FFFFFF- Rename a fake player");
        MessageUtil.sendRawMessage(sender, "&#AADDFF/fakeplayer connect <username> &#FFFFFF- Connect a fake player");
        MessageUtil.sendRawMessage(sender, "&#AADDFF/fakeplayer disconnect <username> &#FFFFFF- Disconnect a fake player");
        MessageUtil.sendRawMessage(sender, "&#AADDFF/fakeplayer connectall &#FFFFFF- Connect all fake players");
        MessageUtil.sendRawMessage(sender, "&#AADDFF/fakeplayer disconnectall &#FFFFFF- Disconnect all fake players");
        MessageUtil.sendRawMessage(sender, "&#AADDFF/fakeplayer list &#FFFFFF- List all fake players");
        MessageUtil.sendRawMessage(sender, "&#AADDFF/fakeplayer status <username> &#FFFFFF- View fake player status");
        MessageUtil.sendRawMessage(sender, "&#AADDFF/fakeplayer reload &#FFFFFF- Reload configuration");
        MessageUtil.sendRawMessage(sender, "&#FFE66D==========================================");
    }

    /**
     * The admin node passes every check; otherwise the node is "xfakeplayers." plus the suffix, so
     * "connect" checks xfakeplayers.connect. The delete, connect and disconnect nodes also cover
     * deleteall, connectall and disconnectall.
     */
    private boolean hasPermission(CommandSender sender, String permission) {
        return sender.hasPermission("xfakeplayers.admin") || 
               sender.hasPermission("xfakeplayers." + permission);
    }
}
