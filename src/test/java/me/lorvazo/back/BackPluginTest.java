/*
 * Runs the stub server in-process against the compiled plugin in target/classes, feeding it
 * console lines through System.in and matching what it prints to System.out. Each run first grants
 * Steve naturalback.use, and the config file is deleted after every test so the next test starts
 * without it.
 */
package me.lorvazo.back;

import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;

import org.bukkit.Server;
import org.junit.After;
import org.junit.Test;

public class BackPluginTest {
    /**
     * Server.main puts the data folder next to target/classes, named after the plugin, so this
     * path assumes plugin.yml names the plugin NaturalBack.
     */
    private final File config = new File("target/NaturalBack/config.yml");

    // the server's output for these console lines, Steve allowed /back
    private String run(String... lines) throws Exception {
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // No closing stop line is needed, because the server loop also ends at end of input and
        // then calls onDisable.
        System.setIn(new ByteArrayInputStream(("perm Steve naturalback.use\n" + String.join("\n", lines)).getBytes()));
        System.setOut(new PrintStream(printed));
        Server.main(new String[] {"target/classes"});
        System.setOut(out);
        return printed.toString();
    }

    @After
    public void deleteConfig() {
        config.delete();
    }

    @Test
    public void backTeleportsToASafeSpotOnceThenCoolsDownAndQuitForgets() throws Exception {
        String out = run("block w 0 0 0 LAVA", "block w 0 1 0 STONE", "die Steve w 0 0 0", "Steve /back", "Steve /back",
                "die Steve w 5 5 5", "Steve /back", "quit Steve", "Steve /back");
        assertTrue(config.exists());
        // Lava at y 0 under stone at y 1 gives the spot at y 2.0. The second /back finds nothing,
        // the next one hits the cooldown, and the one after quit finds nothing again.
        assertTrue(out.matches("(?s)Steve teleported to w 0.0 2.0 0.0\n.*no death location.*wait.*no death.*"));
    }

    @Test
    public void refusesTheConsoleNoPermissionAndPlayerKillsWithoutBypass() throws Exception {
        assertTrue(run("console /back", "die Alex w 0 0 0", "Alex /back", "die Steve w 0 0 0 Alex", "Steve /back",
                "perm Steve naturalback.bypass", "Steve /back")
                .matches("(?s).*Only players.*have permission.*killed by a player.*\nSteve teleported.*"));
    }

    @Test
    public void settingsAreReadAndReloaded() throws Exception {
        config.getParentFile().mkdirs();
        Files.writeString(config.toPath(), "blacklisted-worlds: [nether]");
        assertTrue(run("perm Steve naturalback.reload", "die Steve nether 0 0 0", "Steve /back", "Steve /back reload")
                .matches("(?s).*no death location.*configuration reloaded.*"));
    }
}
