/*
 * Checks that the open key shows the main screen, and that the sharing and incoming switches, as
 * well as the configured relay URL, persist when the game is started again in the same directory.
 */
package com.quanetix.tradecompass;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TradeCompassClientTest {
    @TempDir
    Path gameDir;

    @Test
    void keyOpensTheScreenAndSharingSwitchesSurviveARestart() throws Exception {
        Files.createDirectories(gameDir.resolve("config"));
        // A loopback http URL, which the relay URL rules accept, so the test can check that the
        // value is kept as written.
        Files.writeString(gameDir.resolve("config/tradecompass.json"), "{\"relayUrl\": \"http://localhost:9\"}");
        TestGame.start(gameDir, "Alice", "");
        assertEquals("1.0.0", TradeCompassClient.modVersion());
        assertTrue(TestGame.run("key key.tradecompass.open", "screen").contains("Screen: Trade Compass"));
        // Both switches read Off at first; pressing them turns them on.
        TestGame.run("press Share Villagers", "press Sharing Off", "press Incoming Off");

        // Starting again in the same directory acts as a restart.
        TestGame.start(gameDir, "Alice", "");
        String screen = TestGame.run("key key.tradecompass.open", "press Share Villagers", "screen");
        assertTrue(screen.contains("button Sharing On") && screen.contains("button Incoming On"), screen);
        assertEquals("http://localhost:9", TradeCompassClient.settings().relayUrl());
    }
}
