/*
 * Builds every text the plugin shows. format reads a message from config and replaces its {key}
 * placeholders. colorize turns hex codes into ChatColor.of colours and then & codes into
 * section-sign codes. The result goes either to one sender or to the whole server through
 * broadcast. The static plugin field must be set by init before any send, because each config
 * lookup goes through it. The placeholder helpers only build the small maps that format walks.
 */
package org.zennora.xfakeplayers.utils;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.md_5.bungee.api.ChatColor;
import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;
import org.zennora.ZennoRa;

/**
 * Sends the plugin's messages and the fake players' broadcasts. Texts come from config.yml
 * through ConfigManager; {@code &} codes and {@code &#RRGGBB} become the server's colour codes.
 */
public final class MessageUtil {

    private static final Pattern HEX_COLOR = Pattern.compile("&#([A-Fa-f0-9]{6})");
    /**
     * Null until init runs. format, sendMessage and broadcastChat dereference it, so calling them
     * earlier throws NullPointerException.
     */
    private static ZennoRa plugin;

    private MessageUtil() {
    }

    public static void init(ZennoRa instance) {
        plugin = instance;
    }

    public static void sendMessage(CommandSender sender, String key) {
        sendMessage(sender, key, new HashMap<>());
    }

    /**
     * Sends the prefix and messages.key, each {name} replaced by its placeholder value.
     */
    public static void sendMessage(CommandSender sender, String key, Map<String, String> placeholders) {
        // The prefix is joined to the message before colouring, so & codes in both are translated
        // in one pass.
        sendRawMessage(sender, plugin.getConfigManager().getPrefix() + format(key, placeholders));
    }

    public static void sendRawMessage(CommandSender sender, String message) {
        sender.sendMessage(colorize(message));
    }

    public static Map<String, String> placeholder(String key, String value) {
        Map<String, String> placeholders = new HashMap<>();
        placeholders.put(key, value);
        return placeholders;
    }

    public static Map<String, String> placeholders(String key1, String value1, String key2, String value2) {
        // Builds on the map from placeholder, so if key2 equals key1, value2 replaces value1.
        Map<String, String> placeholders = placeholder(key1, value1);
        placeholders.put(key2, value2);
        return placeholders;
    }

    public static void broadcastJoin(String playerName) {
        broadcast(format("join", placeholder("player", playerName)));
    }

    public static void broadcastLeave(String playerName) {
        broadcast(format("leave", placeholder("player", playerName)));
    }

    public static void broadcastChat(String playerName, String message) {
        // Chat skips format and uses the chat format from ConfigManager, replacing only {player}
        // and {message}. With a format of <{player}> {message}, Bob saying hi all gives <Bob> hi
        // all, as PublicApiTest expects. The message text is inserted before colorize, so & codes
        // a line contains are coloured too.
        broadcast(plugin.getConfigManager().getChatFormat()
                .replace("{player}", playerName)
                .replace("{message}", message));
    }

    /**
     * The wording is messages.advancement, messages.goal or messages.challenge, after the type.
     */
    public static void broadcastAdvancement(String playerName, String advancementName, String type) {
        // The type is used directly as the message key. PublicApiTest passes challenge and expects
        // Bob has completed the challenge [Hero].
        broadcast(format(type, placeholders("player", playerName, "advancement", advancementName)));
    }

    private static String format(String key, Map<String, String> placeholders) {
        String message = plugin.getConfigManager().getMessage(key);
        for (Map.Entry<String, String> entry : placeholders.entrySet()) {
            // String.replace is literal and runs in HashMap order, so a value that itself contains
            // another {key} may be replaced again by a later entry.
            message = message.replace("{" + entry.getKey() + "}", entry.getValue());
        }
        return message;
    }

    private static void broadcast(String message) {
        Bukkit.broadcastMessage(colorize(message));
    }

    private static String colorize(String message) {
        Matcher matcher = HEX_COLOR.matcher(message);
        StringBuilder result = new StringBuilder();
        while (matcher.find()) {
            // &#FF0000 becomes whatever ChatColor.of("#FF0000") prints, and quoteReplacement makes
            // any $ or \ in that text literal. A string such as &#GG0000 does not match the
            // pattern and is left as it is.
            matcher.appendReplacement(result, Matcher.quoteReplacement(ChatColor.of("#" + matcher.group(1)).toString()));
        }
        matcher.appendTail(result);
        // Each & followed by a colour or format code becomes a section-sign code. An & before any
        // other character, such as #, stays as typed.
        return ChatColor.translateAlternateColorCodes('&', result.toString());
    }
}
