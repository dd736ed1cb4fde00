/*
 * Checks the two ways a received share payload reaches a world's trade database. partialImport
 * merges the payload into the current database, and replaceDatabase swaps it in; each writes a
 * backup whose path comes back in the Result. The payload holds one merchant the world already
 * knows and one merchant under a new key. The merge therefore adds one villager and merges one,
 * while the replacement keeps only the two shared villagers.
 */
package com.quanetix.tradecompass.online;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.quanetix.tradecompass.TestGame;
import com.quanetix.tradecompass.config.TradeCompassSettings;
import com.quanetix.tradecompass.data.MerchantRecord;
import com.quanetix.tradecompass.data.TradeCompassStorage;
import com.quanetix.tradecompass.data.WorldTradeDatabase;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ShareImportServiceTest {
    @TempDir
    Path root;

    @Test
    void partialImportMergesAndReplaceDatabaseReplacesEachAfterABackup() throws Exception {
        TradeCompassStorage storage = new TradeCompassStorage(root);
        WorldTradeDatabase current = WorldTradeDatabase.fromJson(TestGame.sampleJson());
        MerchantRecord known = current.merchantList().get(0);
        // Taken from a separate parse of the sample, so that the new key is set on a merchant read
        // apart from current. With that fresh key it counts as an added villager, while known
        // counts as merged.
        MerchantRecord stranger = WorldTradeDatabase.fromJson(TestGame.sampleJson()).merchantList().get(2);
        stranger.merchantKey("villager-from-alice");
        SharePayload payload = SharePayloadBuilder.build(List.of(known, stranger), new PlayerIdentity("Alice", "a"), new PlayerIdentity("Bob", "b"),
                "singleplayer", new TradeCompassSettings());

        ShareImportService.Result merged = ShareImportService.partialImport(payload, storage, current, "singleplayer", "1.0.0");
        // Counts in order are imported, added, merged and added trades. Two villagers arrive:
        // stranger is added and known is merged, giving 3 + 1 = 4 merchants in the result.
        assertEquals(List.of(2, 1, 1, 1), List.of(merged.importedVillagers(), merged.addedVillagers(), merged.mergedVillagers(), merged.addedTrades()));
        assertEquals(4, merged.database().size());
        // The merge returns a new database and leaves the one passed in at its three merchants.
        assertEquals(3, current.size());
        JsonObject backup = JsonParser.parseString(Files.readString(merged.backupPath())).getAsJsonObject();
        assertEquals("1.0.0", backup.get("modVersion").getAsString());
        // The backup records the mod version that was passed in and the three merchants from
        // before the import.
        assertEquals(3, backup.getAsJsonObject("database").getAsJsonObject("merchants").size());

        ShareImportService.Result replaced = ShareImportService.replaceDatabase(payload, storage, current, "singleplayer", "1.0.0");
        // On replacement both villagers count as added and none as merged, and all three of their
        // trades count as new. The result holds only these two.
        assertEquals(List.of(2, 2, 0, 3), List.of(replaced.importedVillagers(), replaced.addedVillagers(), replaced.mergedVillagers(), replaced.addedTrades()));
        assertEquals(2, replaced.database().size());
        // The second backup must get its own path, so the first one is still there after a later
        // import.
        assertNotEquals(merged.backupPath(), replaced.backupPath());
        assertTrue(Files.exists(replaced.backupPath()));
    }
}
