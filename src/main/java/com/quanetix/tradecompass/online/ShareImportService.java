/*
 * Turns a received share payload into a new trade database and reports counts for it, either
 * merged into the current database or standing on its own. Both public entry points run in the
 * same order: validate the payload, back up the current database, then build the imported
 * database. A payload that fails validation therefore throws before any backup is written. Neither
 * entry point changes the live database; the caller passes the returned Result to apply, which
 * swaps it in.
 */
package com.quanetix.tradecompass.online;

import com.quanetix.tradecompass.TradeCompassClient;
import com.quanetix.tradecompass.data.DatabaseBackupService;
import com.quanetix.tradecompass.data.ImportConflictResolver;
import com.quanetix.tradecompass.data.ImportConflictStrategy;
import com.quanetix.tradecompass.data.ItemStackRecord;
import com.quanetix.tradecompass.data.MerchantRecord;
import com.quanetix.tradecompass.data.TradeCompassStorage;
import com.quanetix.tradecompass.data.TradeOfferRecord;
import com.quanetix.tradecompass.data.WorldTradeDatabase;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;

public final class ShareImportService {
	private ShareImportService() {
	}

	/**
	 * Merges with the MERGE strategy. The imported database is built under the receiver's active
	 * id, so the resolver compares records within one world. The villager count reported as
	 * imported is the full payload size, while the added, merged and trade counts come from the
	 * resolver.
	 */
	public static Result partialImport(SharePayload payload, TradeCompassStorage storage, WorldTradeDatabase current, String activeDatabaseId, String modVersion) throws IOException, ShareValidationException {
		SharePayloadValidator.validate(payload);
		Path backup = DatabaseBackupService.backupNow(storage, current, modVersion);
		WorldTradeDatabase imported = toDatabase(payload, activeDatabaseId);
		ImportConflictResolver.Result result = ImportConflictResolver.resolve(current, imported, activeDatabaseId, ImportConflictStrategy.MERGE);
		return new Result(result.database(), backup, imported.size(), result.addedVillagers(), result.mergedVillagers(), result.addedTrades());
	}

	/**
	 * Discards the current contents, apart from the backup. Every imported villager counts as
	 * added and none as merged, so a payload of 3 villagers with 4, 0 and 2 trades reports 3
	 * imported, 3 added, 0 merged and 6 trades.
	 */
	public static Result replaceDatabase(SharePayload payload, TradeCompassStorage storage, WorldTradeDatabase current, String activeDatabaseId, String modVersion) throws IOException, ShareValidationException {
		SharePayloadValidator.validate(payload);
		Path backup = DatabaseBackupService.backupNow(storage, current, modVersion);
		WorldTradeDatabase imported = toDatabase(payload, activeDatabaseId);
		return new Result(imported, backup, imported.size(), imported.size(), 0, tradeCount(imported));
	}

	/**
	 * Every merchant is placed under the receiver's active database id, so the sender's world key
	 * never reaches the result.
	 */
	private static WorldTradeDatabase toDatabase(SharePayload payload, String activeDatabaseId) {
		WorldTradeDatabase database = new WorldTradeDatabase();
		database.worldKey(activeDatabaseId);
		int fallbackIndex = 0;
		for (SharedVillagerDto dto : payload.villagers) {
			MerchantRecord merchant = toMerchant(dto, activeDatabaseId);
			// A blank key gets a synthetic one built from the share id and a counter that rises
			// only on this path. For share id "abc" with two keyless villagers, the keys are
			// "shared-abc-0" and "shared-abc-1", so they cannot overwrite each other in the
			// database.
			if (merchant.merchantKey().isBlank()) {
				merchant.merchantKey("shared-" + payload.shareId + "-" + fallbackIndex++);
			}
			database.put(merchant);
		}
		return database;
	}

	/**
	 * Copies fields one to one. The world key is the one exception: it is taken from the
	 * receiver's active id and not from the DTO.
	 */
	private static MerchantRecord toMerchant(SharedVillagerDto dto, String activeDatabaseId) {
		MerchantRecord merchant = new MerchantRecord();
		merchant.merchantKey(dto.merchantKey);
		merchant.entityUuid(dto.entityUuid);
		merchant.entityTypeId(dto.entityTypeId);
		merchant.entityType(dto.entityType);
		merchant.professionId(dto.professionId);
		merchant.profession(dto.profession);
		merchant.detectedName(dto.detectedName);
		merchant.manualName(dto.manualName);
		merchant.favorite(dto.favorite);
		merchant.level(dto.level);
		merchant.levelNumber(dto.levelNumber);
		merchant.villagerXp(dto.villagerXp);
		merchant.nextLevelXp(dto.nextLevelXp);
		merchant.worldKey(activeDatabaseId);
		merchant.dimension(dto.dimension);
		merchant.x(dto.x);
		merchant.y(dto.y);
		merchant.z(dto.z);
		merchant.unknownPosition(dto.unknownPosition);
		merchant.lastScannedEpochMillis(dto.lastSeen);
		ArrayList<TradeOfferRecord> offers = new ArrayList<>();
		// A missing trade list becomes an empty offer list, so the merchant always has a non-null
		// list.
		if (dto.trades != null) {
			for (SharedTradeDto trade : dto.trades) offers.add(toOffer(trade));
		}
		merchant.offers(offers);
		return merchant;
	}

	private static TradeOfferRecord toOffer(SharedTradeDto dto) {
		TradeOfferRecord offer = new TradeOfferRecord();
		offer.inputOne(toItem(dto.inputOne));
		offer.inputTwo(toItem(dto.inputTwo));
		offer.output(toItem(dto.output));
		offer.outputEnchantments(dto.outputEnchantments);
		offer.currentPrice(dto.currentPrice);
		offer.basePrice(dto.basePrice);
		offer.disabled(dto.disabled);
		offer.uses(dto.uses);
		offer.maxUses(dto.maxUses);
		offer.specialPrice(dto.specialPrice);
		return offer;
	}

	/**
	 * A missing item slot, such as an unused second input, maps to ItemStackRecord.empty() and not
	 * to null.
	 */
	private static ItemStackRecord toItem(SharedItemStackDto dto) {
		if (dto == null) return ItemStackRecord.empty();
		return new ItemStackRecord(dto.itemId, dto.name, dto.count);
	}

	/**
	 * Sums offers over all merchants for the added-trades figure in a full replace.
	 */
	private static int tradeCount(WorldTradeDatabase database) {
		int count = 0;
		for (MerchantRecord merchant : database.merchants()) count += merchant.offers().size();
		return count;
	}

	/**
	 * This is the only step here that touches live client state, and it must run after one of the
	 * import methods has produced the Result.
	 */
	public static void apply(Result result) {
		TradeCompassClient.replaceDatabase(result.database());
	}

	/**
	 * The backup path tells the caller where the pre-import copy of the database went.
	 */
	public record Result(WorldTradeDatabase database, Path backupPath, int importedVillagers, int addedVillagers, int mergedVillagers, int addedTrades) {
	}
}
