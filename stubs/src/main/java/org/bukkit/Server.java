// Stand-in for the Bukkit server: loads a plugin and plays its players from the console.
package org.bukkit;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Scanner;

import org.bukkit.command.Command;
import org.bukkit.entity.Player;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.yaml.snakeyaml.Yaml;

public class Server {
    private final PluginManager pluginManager = new PluginManager();
    private final Map<String, Command> commands = new HashMap<>(); // by "/NAME"
    private final Map<String, World> worlds = new HashMap<>();
    private final Map<String, Player> players = new HashMap<>();

    public PluginManager getPluginManager() {
        return pluginManager;
    }

    public Command getCommand(String name) {
        return commands.get("/" + name);
    }

    private Location location(String[] words, int at) {
        return new Location(worlds.computeIfAbsent(words[at], World::new), Double.parseDouble(words[at + 1]),
                Double.parseDouble(words[at + 2]), Double.parseDouble(words[at + 3]));
    }

    private Player player(String name) {
        return players.computeIfAbsent(name, Player::new);
    }

    // PLAYER|console /COMMAND [ARGS...]
    private void execute(String[] words) {
        Command command = commands.get(words.length > 1 ? words[1] : "");
        if (command == null) {
            System.out.println("Unknown command");
            return;
        }
        // The console sender here is a lambda that only prints, not Bukkit's console sender.
        command.execute(words[0].equals("console") ? message -> System.out.println("[console] " + message)
                : player(words[0]), words[1].substring(1), Arrays.copyOfRange(words, 2, words.length));
    }

    /**
     * Bukkit's Server is an interface with no main. This one loads the plugin that plugin.yml
     * names from args[0], then plays console lines until stop or end of input: block, perm, die
     * (an optional seventh word names the killer), quit, or a command.
     */
    public static void main(String[] args) throws Exception {
        File jar = new File(args[0]);
        URLClassLoader loader = new URLClassLoader(new URL[] {jar.toURI().toURL()}, Server.class.getClassLoader());
        Map<String, Object> yml = new Yaml().load(loader.findResource("plugin.yml").openStream());
        Server server = new Server();
        for (Object name : ((Map<?, ?>) yml.get("commands")).keySet()) {
            server.commands.put("/" + name, new Command());
        }
        PluginDescriptionFile description = new PluginDescriptionFile(yml);
        JavaPlugin plugin = (JavaPlugin) loader.loadClass(description.getMain()).getConstructor().newInstance();
        plugin.init(server, description, new File(jar.getParentFile(), description.getName()));
        plugin.onEnable();

        Scanner in = new Scanner(System.in);
        for (String line; in.hasNextLine() && !(line = in.nextLine()).equals("stop"); ) {
            String[] words = line.trim().split("\\s+");
            switch (words[0]) {
                case "block" -> server.location(words, 1).getBlock().setType(Material.valueOf(words[5]));
                case "perm" -> server.player(words[1]).permissions.add(words[2]);
                case "die" -> {
                    Player player = server.player(words[1]);
                    player.location = server.location(words, 2);
                    player.killer = words.length > 6 ? server.player(words[6]) : null;
                    server.pluginManager.callEvent(new PlayerDeathEvent(player));
                }
                case "quit" -> server.pluginManager.callEvent(new PlayerQuitEvent(server.player(words[1])));
                default -> server.execute(words);
            }
        }
        plugin.onDisable();
    }
}
