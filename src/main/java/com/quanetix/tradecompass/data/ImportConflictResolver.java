/*
 * Merges an imported trade database into the current one and returns a new database plus counts,
 * leaving both inputs untouched because records are deep-copied first. Villagers are matched by
 * merchant key; unknown ones are added whole, while known ones have their offers merged by item
 * ids and keep the metadata of whichever side was scanned later.
 */
package com.quanetix.tradecompass.data;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class ImportConflictResolver {
    private ImportConflictResolver() {
    }

    public static Result resolve(WorldTradeDatabase current, WorldTradeDatabase imported, String activeDatabaseId, ImportConflictStrategy strategy) {
        Map<String, MerchantRecord> merchants = new LinkedHashMap<>();
        for (MerchantRecord merchant : current.merchants()) {
            // Copies keep the current database unchanged even though merged offer lists are edited
            // in place below.
            merchants.put(merchant.merchantKey(), copy(merchant));
        }
        int addedVillagers = 0;
        int mergedVillagers = 0;
        int addedTrades = 0;
        for (MerchantRecord incoming : imported.merchants()) {
            MerchantRecord existing = merchants.get(incoming.merchantKey());
            if (existing == null) {
                merchants.put(incoming.merchantKey(), copy(incoming));
                addedVillagers++;
                addedTrades += incoming.offers().size();
                continue;
            }
            // Equal timestamps keep the existing record's metadata and offers.
            boolean incomingNewer = incoming.lastScannedEpochMillis() > existing.lastScannedEpochMillis();
            List<TradeOfferRecord> offers = existing.offers();
            // Indices already paired with an incoming offer, including ones just appended, so each
            // existing offer matches at most one incoming offer. Example: existing [A, B] and
            // incoming [A, A, C] pair the first A with index 0, append the second A at 2 and C at
            // 3, adding 2 trades.
            Set<Integer> matched = new HashSet<>();
            for (TradeOfferRecord offer : copy(incoming).offers()) {
                int index = indexOfSameTrade(offers, offer, matched);
                if (index < 0) {
                    offers.add(offer);
                    matched.add(offers.size() - 1);
                    addedTrades++;
                } else {
                    matched.add(index);
                    if (incomingNewer) {
                        offers.set(index, offer);
                    }
                }
            }
            // When the incoming side is newer its fields replace the existing ones, but either way
            // the offer list is the merged one.
            MerchantRecord merged = incomingNewer ? copy(incoming) : existing;
            merged.offers(offers);
            merchants.put(incoming.merchantKey(), merged);
            mergedVillagers++;
        }
        WorldTradeDatabase database = new WorldTradeDatabase();
        database.worldKey(activeDatabaseId);
        for (MerchantRecord merchant : merchants.values()) {
            // Every merchant is re-tagged with the target id, whatever world the import came from.
            merchant.worldKey(activeDatabaseId);
            database.put(merchant);
        }
        return new Result(database, addedVillagers, mergedVillagers, addedTrades);
    }

    /**
     * Returns the first unpaired offer whose two inputs and output have the same item ids,
     * ignoring counts, names and prices, or -1 when none matches.
     */
    private static int indexOfSameTrade(List<TradeOfferRecord> offers, TradeOfferRecord offer, Set<Integer> matched) {
        for (int index = 0; index < offers.size(); index++) {
            TradeOfferRecord candidate = offers.get(index);
            if (!matched.contains(index)
                    && candidate.inputOne().itemId().equals(offer.inputOne().itemId())
                    && candidate.inputTwo().itemId().equals(offer.inputTwo().itemId())
                    && candidate.output().itemId().equals(offer.output().itemId())) {
                return index;
            }
        }
        return -1;
    }

    private static MerchantRecord copy(MerchantRecord merchant) {
        // A JSON round trip through the shared Gson gives a deep copy, including the offer list.
        return WorldTradeDatabase.GSON.fromJson(WorldTradeDatabase.GSON.toJson(merchant), MerchantRecord.class);
    }

    public record Result(WorldTradeDatabase database, int addedVillagers, int mergedVillagers, int addedTrades) {
    }
}
