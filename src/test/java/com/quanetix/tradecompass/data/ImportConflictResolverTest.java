/*
 * Checks a MERGE import of a copy of the sample world, which holds three villagers, with edits on
 * both sides of the scan-time comparison. The librarian copy was scanned later, so its name and
 * price win. The farmer copy was scanned earlier, so the current values stay, yet each villager
 * still gains its new trade, and an unknown villager is added whole. The test also checks that
 * resolve leaves the current database unchanged and stamps every merged villager with the target
 * world key.
 */
package com.quanetix.tradecompass.data;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.quanetix.tradecompass.TestGame;

import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

class ImportConflictResolverTest {
    private static final String LIBRARIAN = "3f1c0b5e-0000-4000-8000-000000000001";
    private static final String FARMER = "3f1c0b5e-0000-4000-8000-000000000002";

    @Test
    void mergeAddsNewVillagersAndTradesAndKeepsTheLastScannedValues() throws Exception {
        WorldTradeDatabase current = WorldTradeDatabase.fromJson(TestGame.sampleJson());
        WorldTradeDatabase imported = WorldTradeDatabase.fromJson(TestGame.sampleJson());
        // The test edits the records it gets through this map and expects those edits in the
        // imported database passed to resolve.
        Map<String, MerchantRecord> incoming = byKey(imported);
        MerchantRecord newer = incoming.get(LIBRARIAN);
        newer.lastScannedEpochMillis(newer.lastScannedEpochMillis() + 1000);
        newer.manualName("Bookworm II");
        newer.offers().get(0).currentPrice(7);
        newer.offers().add(offer("emerald", "bookshelf"));
        MerchantRecord older = incoming.get(FARMER);
        older.lastScannedEpochMillis(older.lastScannedEpochMillis() - 1000);
        older.manualName("Old name");
        older.offers().get(0).currentPrice(99);
        older.offers().add(offer("emerald", "cake"));
        MerchantRecord stranger = new MerchantRecord();
        stranger.merchantKey("new-villager");
        stranger.offers(List.of(offer("emerald", "bell")));
        imported.put(stranger);

        ImportConflictResolver.Result result = ImportConflictResolver.resolve(current, imported, "server:play.example.net", ImportConflictStrategy.MERGE);

        // One new villager, the three existing ones merged, and three new trades: bookshelf, cake
        // and bell.
        assertEquals(1, result.addedVillagers());
        assertEquals(3, result.mergedVillagers());
        assertEquals(3, result.addedTrades());
        Map<String, MerchantRecord> merged = byKey(result.database());
        assertEquals(4, merged.size());
        assertEquals("Bookworm II", merged.get(LIBRARIAN).manualName());
        assertEquals(7, merged.get(LIBRARIAN).offers().get(0).currentPrice());
        assertEquals(3, merged.get(LIBRARIAN).offers().size());
        // The farmer's older import loses, so the current empty manual name and price 20 remain,
        // while its cake trade is still added.
        assertEquals("", merged.get(FARMER).manualName());
        assertEquals(20, merged.get(FARMER).offers().get(0).currentPrice());
        assertEquals(3, merged.get(FARMER).offers().size());
        merged.values().forEach(merchant -> assertEquals("server:play.example.net", merchant.worldKey()));

        Map<String, MerchantRecord> untouched = byKey(current);
        // The current database still has its three villagers, its own values and its original
        // world key.
        assertEquals(3, untouched.size());
        assertEquals("Bookworm", untouched.get(LIBRARIAN).manualName());
        assertEquals(12, untouched.get(LIBRARIAN).offers().get(0).currentPrice());
        assertEquals(2, untouched.get(FARMER).offers().size());
        assertEquals("singleplayer", untouched.get(FARMER).worldKey());
    }

    private static TradeOfferRecord offer(String input, String output) {
        TradeOfferRecord offer = new TradeOfferRecord();
        offer.inputOne(new ItemStackRecord("minecraft:" + input, input, 1));
        offer.output(new ItemStackRecord("minecraft:" + output, output, 1));
        return offer;
    }

    private static Map<String, MerchantRecord> byKey(WorldTradeDatabase database) {
        // toMap throws on a repeated key, so this also checks that merchant keys are unique.
        return database.merchants().stream().collect(Collectors.toMap(MerchantRecord::merchantKey, Function.identity()));
    }
}
