/*
 * Helpers that boot the game with the mod in a chosen directory, feed it text commands and seed
 * sample data. Tests call start again on the same directory to see what survives a restart. run
 * returns each command's output followed by a newline, so assertions can search the combined text.
 */
package com.quanetix.tradecompass;

import com.quanetix.tradecompass.data.TradeCompassStorage;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.client.main.Main;

/** Starts the game stand-in with the mod, as its Main does, and plays commands. */
public final class TestGame {
    private TestGame() {
    }

    public static void start(Path gameDir, String username, String others) throws Exception {
        Main.start(new String[] {"--gameDir", gameDir.toString(), "--username", username, "--others", others});
        Main.run("wait 0.05");
    }

    public static String run(String... commands) throws InterruptedException {
        StringBuilder output = new StringBuilder();
        for (String command : commands) {
            output.append(Main.run(command)).append('\n');
        }
        return output.toString();
    }

    public static String sampleJson() throws IOException {
        // Read from the test classpath; the same JSON serves as a saved world and as import input.
        try (InputStream stream = TestGame.class.getResourceAsStream("/sample-trades.json")) {
            return new String(stream.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** Saves the sample villagers as the single-player world's database. */
    public static void saveSampleWorld(Path gameDir) throws IOException {
        // Writes to the file that TradeCompassStorage names for the "singleplayer" key under
        // gameDir/tradecompass.
        Path file = new TradeCompassStorage(gameDir.resolve("tradecompass")).databaseFile("singleplayer");
        // Creates the parent folders first, since writeString does not create them.
        Files.createDirectories(file.getParent());
        Files.writeString(file, sampleJson());
    }
}
