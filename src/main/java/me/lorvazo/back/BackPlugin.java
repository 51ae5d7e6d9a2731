/*
 * Records where each player last died and whether a player killed them, then lets /back teleport
 * them there unless the death was PvP without the bypass permission, the world is blacklisted or a
 * cooldown is running. The death listener fills two UUID-keyed maps. The command reads them,
 * optionally moves the target with getSafeLocation, teleports, stamps the cooldown map and may
 * drop the record. Config values are cached in fields by loadConfigValues, which must run before
 * any event or command because both handlers read those fields.
 */
package me.lorvazo.back;

import java.util.HashMap;
import java.util.List;
import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.BlockFace;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.java.JavaPlugin;

public class BackPlugin extends JavaPlugin implements Listener, CommandExecutor {

    /**
     * lastDeathLocation and killedByPlayer are written together in onDeath and removed together
     * elsewhere; a missing entry in lastDeathLocation means /back has nothing to return to.
     */
    private final HashMap<UUID, Location> lastDeathLocation = new HashMap<>();
    private final HashMap<UUID, Boolean> killedByPlayer = new HashMap<>();
    /**
     * Holds the epoch-millisecond time of the last successful teleport, not the expiry time; the
     * expiry is computed from cooldownSeconds when checked.
     */
    private final HashMap<UUID, Long> cooldown = new HashMap<>();

    private FileConfiguration config;
    private int cooldownSeconds;
    private boolean clearOnQuit;
    private boolean safeTeleport;
    private boolean removeAfterUse;
    private List<String> blacklistedWorlds;
    private String bypassPermission;

    @Override
    public void onEnable() {
        // saveDefaultConfig only writes the bundled config when none exists, and loading values
        // before registering events keeps blacklistedWorlds from being null when the first death
        // arrives.
        saveDefaultConfig();
        reloadConfig();
        loadConfigValues();

        getServer().getPluginManager().registerEvents(this, this);
        // getCommand returns null when the command is not declared in the plugin description, so
        // the executor is only set when it exists.
        if (getCommand("back") != null) {
            getCommand("back").setExecutor(this);
        }

        getLogger().info("§aNaturalBack v" + getDescription().getVersion() + " enabled!");
        getLogger().info("§7Anti-PvP death teleport system active");
    }

    @Override
    public void onDisable() {
        lastDeathLocation.clear();
        killedByPlayer.clear();
        cooldown.clear();
        getLogger().info("NaturalBack disabled!");
    }

    public void reloadConfigValues() {
        reloadConfig();
        loadConfigValues();
    }

    /**
     * Each getter falls back to the given default when the key is absent; getStringList yields an
     * empty list in that case, so the contains checks never see null.
     */
    private void loadConfigValues() {
        config = getConfig();
        cooldownSeconds = config.getInt("cooldown-seconds", 5);
        clearOnQuit = config.getBoolean("clear-data-on-quit", true);
        safeTeleport = config.getBoolean("safe-teleport", true);
        removeAfterUse = config.getBoolean("remove-location-after-use", true);
        blacklistedWorlds = config.getStringList("blacklisted-worlds");
        bypassPermission = config.getString("bypass-permission", "naturalback.bypass");
    }

    @EventHandler(priority = EventPriority.HIGHEST)
    public void onDeath(PlayerDeathEvent event) {
        Player player = event.getEntity();
        UUID uuid = player.getUniqueId();
        World world = player.getWorld();

        // Check if world is blacklisted
        if (blacklistedWorlds.contains(world.getName())) {
            // Nothing is recorded here, so a location from an earlier death in another world stays
            // and remains usable.
            return;
        }

        // Store death location (clone to avoid reference issues)
        Location deathLoc = player.getLocation().clone();
        // put overwrites, so only the most recent death is kept.
        lastDeathLocation.put(uuid, deathLoc);

        // Check if killed by player
        if (player.getKiller() != null && player.getKiller() instanceof Player) {
            killedByPlayer.put(uuid, true);

            // Read straight from the config on each death rather than cached, so it follows
            // reloads like the other values.
            if (config.getBoolean("log-pvp-deaths", true)) {
                getLogger().info(player.getName() + " was killed by " + player.getKiller().getName() + " - /back disabled");
            }
        } else {
            // Storing false explicitly clears a PvP flag left from an earlier death.
            killedByPlayer.put(uuid, false);
        }
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        // When disabled, entries survive rejoining because they are keyed by UUID.
        if (clearOnQuit) {
            UUID uuid = event.getPlayer().getUniqueId();
            lastDeathLocation.remove(uuid);
            killedByPlayer.remove(uuid);
            cooldown.remove(uuid);
        }
    }

    @Override
    public boolean onCommand(CommandSender sender, Command cmd, String label, String[] args) {
        if (!(sender instanceof Player)) {
            sender.sendMessage(colorize("&cOnly players can use this command!"));
            return true;
        }

        Player player = (Player) sender;
        UUID uuid = player.getUniqueId();

        // Permission check
        if (!player.hasPermission("naturalback.use")) {
            player.sendMessage(colorize(config.getString("messages.no-permission",
                    "&cYou don't have permission to use /back!")));
            return true;
        }

        // Handle reload command
        if (args.length > 0 && args[0].equalsIgnoreCase("reload")) {
            // Reload also needs naturalback.use since that check comes first; without the reload
            // permission the command falls through to a normal /back.
            if (player.hasPermission("naturalback.reload")) {
                reloadConfigValues();
                player.sendMessage(colorize("&aNaturalBack configuration reloaded!"));
                return true;
            }
        }

        // Check if player has death location
        if (!lastDeathLocation.containsKey(uuid)) {
            player.sendMessage(colorize(config.getString("messages.no-death-location",
                    "&cYou have no death location recorded.")));
            return true;
        }

        // Cooldown check
        if (cooldown.containsKey(uuid)) {
            // With cooldownSeconds 5, a last use at 1000 ms and now at 3500 ms, timeLeft is 2500,
            // shown as 2500/1000+1 = 3 seconds; the +1 stops integer division from ever showing 0
            // while time remains.
            long timeLeft = (cooldown.get(uuid) + (cooldownSeconds * 1000L)) - System.currentTimeMillis();
            if (timeLeft > 0) {
                String cooldownMsg = config.getString("messages.cooldown",
                        "&cPlease wait {seconds} seconds before using /back again!");
                cooldownMsg = cooldownMsg.replace("{seconds}", String.valueOf((timeLeft / 1000) + 1));
                player.sendMessage(colorize(cooldownMsg));
                return true;
            }
        }

        // Check if killed by player
        boolean isKilledByPlayer = killedByPlayer.getOrDefault(uuid, false);
        // The bypass permission name comes from the config, not a fixed node.
        if (isKilledByPlayer && !player.hasPermission(bypassPermission)) {
            player.sendMessage(colorize(config.getString("messages.killed-by-player",
                    "&c&lERROR &8» &7You cannot use /back because you were killed by a player!")));
            return true;
        }

        // Get death location
        Location deathLoc = lastDeathLocation.get(uuid);

        // Validate location and world
        if (deathLoc == null || deathLoc.getWorld() == null) {
            player.sendMessage(colorize(config.getString("messages.invalid-location",
                    "&cDeath location is invalid or world is not loaded!")));
            // The broken record is dropped so the next attempt reports no death location.
            lastDeathLocation.remove(uuid);
            killedByPlayer.remove(uuid);
            return true;
        }

        // Check if death world is blacklisted
        if (blacklistedWorlds.contains(deathLoc.getWorld().getName())) {
            // The record is kept, so it becomes usable again if the world leaves the blacklist
            // after a reload.
            player.sendMessage(colorize(config.getString("messages.blacklisted-world",
                    "&cCannot teleport to a blacklisted world!")));
            return true;
        }

        // Adjust location to safe spot if enabled
        if (safeTeleport) {
            deathLoc = getSafeLocation(deathLoc);
        }

        // Teleport player
        boolean success = player.teleport(deathLoc);

        if (success) {
            player.sendMessage(colorize(config.getString("messages.teleport-success",
                    "&a&lSUCCESS &8» &7Teleported to your last death location.")));
            // The cooldown starts only on a successful teleport, so failed or refused attempts
            // cost nothing.
            cooldown.put(uuid, System.currentTimeMillis());

            if (removeAfterUse) {
                lastDeathLocation.remove(uuid);
                killedByPlayer.remove(uuid);
            }
        } else {
            // The record is kept on failure so the player can retry.
            player.sendMessage(colorize(config.getString("messages.teleport-failed",
                    "&cTeleport failed! Location might be unsafe.")));
        }

        return true;
    }

    /**
     * Find a safe location near the death spot
     */
    private Location getSafeLocation(Location location) {
        // Works on a copy so the adjustments below never change the Location stored in
        // lastDeathLocation.
        Location safeLoc = location.clone();

        // Make sure we have a valid world
        World world = safeLoc.getWorld();
        if (world == null) {
            return location;
        }

        // Check if location is in lava, water, fire, magma or a solid block
        Material blockType = safeLoc.getBlock().getType();
        // Only the block at the location's own position is tested; a name containing MAGMA catches
        // magma materials without listing them.
        if (blockType == Material.LAVA || blockType == Material.WATER ||
                blockType == Material.FIRE || blockType.name().contains("MAGMA") ||
                blockType.isSolid()) {

            // Find safe spot by going up (check up to 5 blocks)
            for (int i = 1; i <= 5; i++) {
                // Example: death at y 64 inside stone; i = 1 tests y 65, which is air over solid
                // stone at y 64, so y 65 is returned with the original x, z and facing. Water is
                // not rejected as a landing block here.
                Location checkLoc = safeLoc.clone().add(0, i, 0);
                Material checkBlock = checkLoc.getBlock().getType();
                Material feetBlock = checkLoc.clone().subtract(0, 1, 0).getBlock().getType();

                // Free, non-hazardous block with solid ground below
                if (!checkBlock.isSolid() && feetBlock.isSolid() &&
                        checkBlock != Material.LAVA && checkBlock != Material.FIRE) {
                    return checkLoc;
                }
            }

            // If no safe spot found, place one block above
            safeLoc.add(0, 1, 0);
        }

        // Ensure not inside a block
        if (safeLoc.getBlock().getType().isSolid()) {
            // A block's location is its corner with zero yaw and pitch, so this step drops the
            // fractional x, z and the facing.
            safeLoc = safeLoc.getBlock().getRelative(BlockFace.UP).getLocation();
        }

        return safeLoc;
    }

    private String colorize(String message) {
        // Every ampersand becomes a section sign, including ones not meant as colour codes.
        return message.replace('&', '§');
    }
}
