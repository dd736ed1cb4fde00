/*
 * Drives a headless game through TestGame with scripted commands, checking which merchant
 * professions a typed search matches and what the share code carries in each share mode. search()
 * reopens the trade screen with the mod's key for every query, so no query text carries over.
 * After a click at 100,123 and Share Villagers, Target mode shares only the Farmer. Search mode
 * shares both results of the last query, "emerald".
 */
package com.quanetix.tradecompass.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.quanetix.tradecompass.TestGame;
import com.quanetix.tradecompass.data.MerchantRecord;
import com.quanetix.tradecompass.online.SharePayloadCodec;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TradeCompassScreenTest {
    @TempDir
    Path gameDir;

    @Test
    void searchFindsTradesAndItsTargetAndResultsAreShared() throws Exception {
        TestGame.saveSampleWorld(gameDir);
        TestGame.start(gameDir, "Alice", "Bob");
        // Each query narrows the list to the professions whose trades match, and the order of the
        // list is checked too: "emerald" gives Librarian before Farmer.
        assertEquals(List.of("Librarian"), search("mending"));
        assertEquals(List.of("Armorer"), search("tinker"));
        assertEquals(List.of("Librarian", "Farmer"), search("emerald"));

        TestGame.run("click 100 123", "press Share Villagers");
        assertEquals(List.of("Farmer"), sharedProfessions("Target"));
        assertEquals(List.of("Librarian", "Farmer"), sharedProfessions("Search"));
    }

    private static List<String> search(String query) throws Exception {
        // Main's type command only reaches an edit box that the preceding click focused, so the
        // click at 70,100 has to come before typing.
        TestGame.run("key key.tradecompass.open", "click 100 70", "type " + query);
        return TradeCompassScreen.lastSearchMerchantsSnapshot().stream().map(MerchantRecord::profession).toList();
    }

    static List<String> sharedProfessions(String mode) throws Exception {
        TestGame.run("press " + mode, "press Copy Code");
        // The copied code is read back from the game clipboard and decoded. The trim guards
        // against whitespace around the command output.
        return SharePayloadCodec.fromShareCode(TestGame.run("clipboard").trim()).villagers.stream().map(villager -> villager.profession).toList();
    }
}
