/*
 * Exports the sample world from one game directory through the Data Manager screens and imports
 * the file into another. It checks the status messages and clicks in the file list. It also checks
 * that a bad file leaves the database empty, and that a good import adds every villager and writes
 * a backup and the world's database file.
 */
package com.quanetix.tradecompass.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.quanetix.tradecompass.TestGame;
import com.quanetix.tradecompass.TradeCompassClient;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.util.List;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DataJsonFilesScreenTest {
    @TempDir
    Path alice;
    @TempDir
    Path bob;

    @Test
    void anExportFromOneWorldImportsIntoAnother() throws Exception {
        TestGame.saveSampleWorld(alice);
        TestGame.start(alice, "Alice", "");
        String screen = TestGame.run("key key.tradecompass.open", "press Data Manager", "press Export JSON", "press Export Current", "screen");
        assertTrue(screen.contains("Exported 3 villagers and 5 trades to trade-compass-export-"), screen);
        // The export folder must hold exactly one file, whose name begins with the prefix shown in
        // the message.
        Path exported = single(alice.resolve("tradecompass/exports"));

        Path imports = Files.createDirectories(bob.resolve("tradecompass/imports"));
        Files.copy(exported, imports.resolve("from-alice.json"));
        Files.writeString(imports.resolve("notes.json"), "{\"notes\": \"not an export\"}");
        // Dating notes.json to the epoch makes it the older file; the test expects it on the row
        // at y 140 and the export on the row at y 100.
        Files.setLastModifiedTime(imports.resolve("notes.json"), FileTime.fromMillis(0));
        TestGame.start(bob, "Bob", "");
        screen = TestGame.run("key key.tradecompass.open", "press Data Manager", "press Import JSON", "press Import Selected", "screen");
        // Import Selected with no row picked only shows a prompt.
        assertTrue(screen.contains("Select a JSON file first."), screen);
        screen = TestGame.run("click 100 140", "press Import Selected", "screen");
        assertTrue(screen.contains("Import of notes.json failed"), screen);
        assertEquals(0, TradeCompassClient.database().size());

        // A double-click imports the clicked file directly, without pressing Import Selected.
        screen = TestGame.run("dclick 100 100", "screen");
        assertTrue(screen.contains("Imported from-alice.json: 3 villagers added, 0 merged, 5 trades added."), screen);
        assertEquals(3, TradeCompassClient.database().size());
        // After both import attempts, exactly one backup exists.
        single(bob.resolve("tradecompass/backups"));
        assertTrue(Files.exists(TradeCompassClient.storage().databaseFile("singleplayer")));
    }

    /**
     * Returns the only entry of a folder and fails, showing the listing, when there are none or
     * several.
     */
    private static Path single(Path directory) throws Exception {
        try (Stream<Path> files = Files.list(directory)) {
            List<Path> list = files.toList();
            assertEquals(1, list.size(), list.toString());
            return list.get(0);
        }
    }
}
