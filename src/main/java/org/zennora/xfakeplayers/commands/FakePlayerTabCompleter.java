/*
 * Supplies tab completions for /fakeplayer by argument position. The first argument is matched
 * against the subcommand names the sender may use, and the second against fake player names chosen
 * by online state for that subcommand. The third, for rename only, is matched against names
 * derived from the old name. Matching is a case-insensitive prefix test, and the results keep the
 * stored capitalisation. Positions past the third and unrecognised subcommands get an empty list.
 */
package org.zennora.xfakeplayers.commands;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.zennora.ZennoRa;

public class FakePlayerTabCompleter implements TabCompleter {

    private final ZennoRa plugin;
    
    private static final List<String> SUBCOMMANDS = Arrays.asList(
        "create", "delete", "deleteall", "rename", "connect", "disconnect", 
        "connectall", "disconnectall", "list", "status", "reload", "help"
    );
    
    private static final List<String> SUBCOMMANDS_WITH_PLAYER_ARG = Arrays.asList(
        "delete", "connect", "disconnect", "status"
    );
    
    /**
     * connect completes only offline names, disconnect only online names, and delete, status and
     * rename any name; the lists are checked in that order.
     */
    private static final List<String> SUBCOMMANDS_WITH_OFFLINE_PLAYER = Arrays.asList(
        "connect"
    );
    
    private static final List<String> SUBCOMMANDS_WITH_ONLINE_PLAYER = Arrays.asList(
        "disconnect"
    );
    
    private static final List<String> SUBCOMMANDS_WITH_ANY_PLAYER = Arrays.asList(
        "delete", "status", "rename"
    );

    public FakePlayerTabCompleter(ZennoRa plugin) {
        this.plugin = plugin;
    }

    /**
     * completions starts as an empty list and is never null, so Bukkit never falls back to its
     * default completion of online player names.
     */
    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, 
                                      String alias, String[] args) {
        List<String> completions = new ArrayList<>();

        if (args.length == 1) {
            // First argument - subcommands
            String partial = args[0].toLowerCase();
            // Names are filtered by prefix first and then by permission, so a subcommand the
            // sender lacks the node for never appears. Example: "dis" gives disconnect and
            // disconnectall to a sender with xfakeplayers.disconnect.
            completions = SUBCOMMANDS.stream()
                .filter(cmd -> cmd.startsWith(partial))
                .filter(cmd -> hasPermissionForSubcommand(sender, cmd))
                .collect(Collectors.toList());
        } 
        else if (args.length == 2) {
            String subCommand = args[0].toLowerCase();
            String partial = args[1].toLowerCase();

            if (SUBCOMMANDS_WITH_OFFLINE_PLAYER.contains(subCommand)) {
                // Show only offline fake players for connect command
                completions = plugin.getFakePlayerManager().getOfflineFakePlayerNames().stream()
                    .filter(name -> name.toLowerCase().startsWith(partial))
                    .collect(Collectors.toList());
            }
            else if (SUBCOMMANDS_WITH_ONLINE_PLAYER.contains(subCommand)) {
                // Show only online fake players for disconnect command
                completions = plugin.getFakePlayerManager().getOnlineFakePlayerNames().stream()
                    .filter(name -> name.toLowerCase().startsWith(partial))
                    .collect(Collectors.toList());
            }
            else if (SUBCOMMANDS_WITH_ANY_PLAYER.contains(subCommand)) {
                // Show all fake players for delete, status, rename commands
                completions = plugin.getFakePlayerManager().getAllFakePlayerNames().stream()
                    .filter(name -> name.toLowerCase().startsWith(partial))
                    .collect(Collectors.toList());
            }
            else if (subCommand.equals("create")) {
                // Suggest username for create command
                if (partial.isEmpty()) {
                    // The hint appears only while nothing has been typed; once the sender types,
                    // create completes to an empty list.
                    completions.add("<username>");
                }
            }
        }
        else if (args.length == 3) {
            String subCommand = args[0].toLowerCase();
            String partial = args[2].toLowerCase();
            
            // Suggestions are derived from args[1] as typed, whether or not a fake player by that
            // name exists.
            if (subCommand.equals("rename")) {
                // Third argument for rename - new username
                if (partial.isEmpty()) {
                    completions.add("<newname>");
                } else {
                    // Filter suggestions based on partial input
                    List<String> suggestions = getSuggestedNames(args[1]);
                    completions = suggestions.stream()
                        .filter(name -> name.toLowerCase().startsWith(partial))
                        .collect(Collectors.toList());
                }
            }
        }

        return completions;
    }

    /**
     * The admin node allows everything; the other nodes use the same suffixes as
     * FakePlayerCommand, except help, which needs xfakeplayers.use here.
     */
    private boolean hasPermissionForSubcommand(CommandSender sender, String subCommand) {
        if (sender.hasPermission("xfakeplayers.admin")) {
            return true;
        }
        
        return switch (subCommand) {
            case "create" -> sender.hasPermission("xfakeplayers.create");
            case "delete", "deleteall" -> sender.hasPermission("xfakeplayers.delete");
            case "rename" -> sender.hasPermission("xfakeplayers.rename");
            case "connect", "connectall" -> sender.hasPermission("xfakeplayers.connect");
            case "disconnect", "disconnectall" -> sender.hasPermission("xfakeplayers.disconnect");
            case "list" -> sender.hasPermission("xfakeplayers.list");
            case "status" -> sender.hasPermission("xfakeplayers.status");
            case "reload" -> sender.hasPermission("xfakeplayers.reload");
            case "help" -> sender.hasPermission("xfakeplayers.use");
            default -> false;
        };
    }

    /**
     * Generate suggested names for rename command
     * @param oldName The current name
     * @return List of suggested new names
     */
    private List<String> getSuggestedNames(String oldName) {
        // Example for "Steve": Steve_new, NewSteve, Stev, xSteve, ProSteve, MrSteve, TheSteve. The
        // shortened form needs more than three characters, so "Bob" gets none. A prefix is skipped
        // when the name already starts with it, ignoring case, so "MrBean" gets no "MrMrBean".
        List<String> suggestions = new ArrayList<>();
        
        // Add common variations
        suggestions.add(oldName + "_new");
        suggestions.add("New" + oldName);
        if (oldName.length() > 3) {
            suggestions.add(oldName.substring(0, oldName.length() - 1)); // Remove last char
        }
        
        // Add common prefixes
        String[] prefixes = {"x", "Pro", "Mr", "The"};
        for (String prefix : prefixes) {
            if (!oldName.toLowerCase().startsWith(prefix.toLowerCase())) {
                suggestions.add(prefix + oldName);
            }
        }
        
        return suggestions;
    }
}
