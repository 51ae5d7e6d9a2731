// Stand-in for Bukkit's Player.
package org.bukkit.entity;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.command.CommandSender;

public class Player implements CommandSender {
    private final String name;
    private final UUID uuid = UUID.randomUUID();
    // set by the server
    public final Set<String> permissions = new HashSet<>();
    public Location location;
    public Player killer;

    public Player(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public UUID getUniqueId() {
        return uuid;
    }

    public Location getLocation() {
        return location;
    }

    public World getWorld() {
        return location.getWorld();
    }

    public Player getKiller() {
        return killer;
    }

    /**
     * Only nodes added by perm count, whereas Bukkit also grants ops and plugin.yml defaults.
     */
    public boolean hasPermission(String node) {
        return permissions.contains(node);
    }

    /**
     * Always succeeds and only prints, firing no teleport event.
     */
    public boolean teleport(Location location) {
        this.location = location;
        System.out.println(name + " teleported to " + location);
        return true;
    }

    public void sendMessage(String message) {
        System.out.println("[" + name + "] " + message);
    }
}
