/*
 * Builds an outgoing share from selected merchant records and derives the matching relay invite
 * from it. build copies each merchant into DTOs, cleaning every string of formatting codes and
 * capping its length, and applies the sender's privacy settings. inviteFrom must be called on a
 * payload produced by build, because it copies that payload's id, times, counts and flags. The
 * database id is never sent as is; only a shortened SHA-256 hash of it is sent.
 */
package com.quanetix.tradecompass.online;

import com.quanetix.tradecompass.config.TradeCompassSettings;
import com.quanetix.tradecompass.data.ItemStackRecord;
import com.quanetix.tradecompass.data.MerchantRecord;
import com.quanetix.tradecompass.data.TradeOfferRecord;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;
import java.util.UUID;

public final class SharePayloadBuilder {
	private SharePayloadBuilder() {
	}

	/**
	 * Null sender, receiver or settings are tolerated. Missing identities become empty strings.
	 */
	public static SharePayload build(List<MerchantRecord> selectedVillagers, PlayerIdentity sender, PlayerIdentity receiver, String activeDatabaseId, TradeCompassSettings settings) {
		long now = System.currentTimeMillis();
		SharePayload payload = new SharePayload();
		// A random UUID gives each share a fresh id, which also keys the fallback merchant keys on
		// import.
		payload.shareId = UUID.randomUUID().toString();
		payload.fromPlayerName = sender == null ? "" : clean(sender.name(), 256);
		payload.fromPlayerUuid = sender == null ? "" : RelayIdentityUtil.scopedUuid(sender.uuid());
		payload.toPlayerName = receiver == null ? "" : clean(receiver.name(), 256);
		payload.toPlayerUuid = receiver == null ? "" : RelayIdentityUtil.scopedUuid(receiver.uuid());
		payload.createdAt = now;
		// Shares expire 120,000 ms after creation, which is two minutes.
		payload.expiresAt = now + 120_000L;
		// With no settings, notes are excluded but favorites and locations are included. The
		// operators differ for this reason: && defaults to false and || defaults to true.
		payload.includesNotes = settings != null && settings.includeNotesWhenSharing();
		payload.includesFavorites = settings == null || settings.includeFavoritesWhenSharing();
		payload.includesLocations = settings == null || settings.includeLocationsWhenSharing();
		payload.databaseHash = databaseHash(activeDatabaseId);
		payload.villagers = new ArrayList<>();
		if (selectedVillagers != null) {
			for (MerchantRecord merchant : selectedVillagers) {
				// Null entries are skipped, and once 100 villagers are added the rest are ignored.
				// The loop keeps going over them without adding any.
				if (merchant == null || payload.villagers.size() >= 100) continue;
				payload.villagers.add(toDto(merchant, payload.databaseHash, payload.includesFavorites, payload.includesLocations));
			}
		}
		// Counts are taken after capping, so they match what is actually sent. For example, 120
		// selected villagers give 100.
		payload.selectedVillagerCount = payload.villagers.size();
		payload.selectedTradeCount = 0;
		for (SharedVillagerDto villager : payload.villagers) payload.selectedTradeCount += villager.trades == null ? 0 : villager.trades.size();
		return payload;
	}

	/**
	 * The plain identities exist only to compute the hashed ids. The from and to fields carry
	 * names with empty uuids, so raw ids are not put into the invite.
	 */
	public static ShareInviteRequest inviteFrom(SharePayload payload, String modVersion) {
		ShareInviteRequest request = new ShareInviteRequest();
		request.shareId = payload.shareId;
		PlayerIdentity sender = new PlayerIdentity(payload.fromPlayerName, payload.fromPlayerUuid);
		PlayerIdentity receiver = new PlayerIdentity(payload.toPlayerName, payload.toPlayerUuid);
		request.from = new PlayerIdentity(payload.fromPlayerName, "");
		request.to = new PlayerIdentity(payload.toPlayerName, "");
		request.fromName = payload.fromPlayerName;
		request.toName = payload.toPlayerName;
		request.serverHash = RelayIdentityUtil.relayInviteScopeHash();
		request.fromUuidHash = RelayIdentityUtil.relayPlayerId(sender);
		request.toUuidHash = RelayIdentityUtil.relayPlayerId(receiver);
		request.clientNonce = UUID.randomUUID().toString();
		request.createdAt = payload.createdAt;
		request.expiresAt = payload.expiresAt;
		request.selectedVillagerCount = payload.selectedVillagerCount;
		request.selectedTradeCount = payload.selectedTradeCount;
		request.includesNotes = payload.includesNotes;
		request.includesFavorites = payload.includesFavorites;
		request.includesLocations = payload.includesLocations;
		// A null version is reported as "unknown". Any other version is cleaned and capped at 256
		// characters.
		request.modVersion = modVersion == null ? "unknown" : clean(modVersion, 256);
		request.databaseHash = payload.databaseHash;
		return request;
	}

	private static SharedVillagerDto toDto(MerchantRecord merchant, String databaseHash, boolean includeFavorites, boolean includeLocations) {
		SharedVillagerDto dto = new SharedVillagerDto();
		dto.merchantKey = clean(merchant.merchantKey(), 256);
		dto.entityUuid = clean(merchant.entityUuid(), 256);
		dto.entityTypeId = clean(merchant.entityTypeId(), 256);
		dto.entityType = clean(merchant.entityType(), 256);
		dto.professionId = clean(merchant.professionId(), 256);
		dto.profession = clean(merchant.profession(), 256);
		dto.detectedName = clean(merchant.detectedName(), 128);
		dto.manualName = clean(merchant.manualName(), 128);
		// Favorite status is sent only when the setting allows it; otherwise it is forced to
		// false.
		dto.favorite = includeFavorites && merchant.favorite();
		dto.level = clean(merchant.level(), 256);
		dto.levelNumber = merchant.levelNumber();
		dto.villagerXp = merchant.villagerXp();
		dto.nextLevelXp = merchant.nextLevelXp();
		dto.databaseHash = databaseHash;
		dto.lastSeen = merchant.lastScannedEpochMillis();
		// Coordinates are sent only when locations are shared and the position is known. In every
		// other case unknownPosition is true and the coordinate fields keep their defaults.
		if (includeLocations && !merchant.unknownPosition()) {
			dto.dimension = clean(merchant.dimension(), 256);
			dto.x = merchant.x();
			dto.y = merchant.y();
			dto.z = merchant.z();
			dto.unknownPosition = false;
		} else dto.unknownPosition = true;
		dto.trades = new ArrayList<>();
		for (TradeOfferRecord offer : merchant.offers()) {
			// Each villager carries at most 50 trades, and null offers are dropped.
			if (offer == null || dto.trades.size() >= 50) continue;
			dto.trades.add(toDto(offer));
		}
		return dto;
	}

	private static SharedTradeDto toDto(TradeOfferRecord offer) {
		SharedTradeDto dto = new SharedTradeDto();
		dto.inputOne = toDto(offer.inputOne());
		dto.inputTwo = toDto(offer.inputTwo());
		dto.output = toDto(offer.output());
		dto.outputEnchantments = new ArrayList<>();
		for (String enchantment : offer.outputEnchantments()) dto.outputEnchantments.add(clean(enchantment, 256));
		dto.currentPrice = offer.currentPrice();
		dto.basePrice = offer.basePrice();
		dto.disabled = offer.disabled();
		dto.uses = offer.uses();
		dto.maxUses = offer.maxUses();
		dto.specialPrice = offer.specialPrice();
		return dto;
	}

	private static SharedItemStackDto toDto(ItemStackRecord stack) {
		SharedItemStackDto dto = new SharedItemStackDto();
		dto.itemId = clean(stack.itemId(), 256);
		dto.name = clean(stack.name(), 256);
		dto.count = stack.count();
		return dto;
	}

	/**
	 * A null id hashes like an empty string. SHA-256 yields 64 hex characters, and the first 24
	 * are kept, which is 96 bits, so the sender and receiver can compare databases without
	 * revealing the id.
	 */
	public static String databaseHash(String databaseId) {
		String input = databaseId == null ? "" : databaseId;
		try {
			var digest = MessageDigest.getInstance("SHA-256");
			return HexFormat.of().formatHex(digest.digest(input.getBytes(StandardCharsets.UTF_8))).substring(0, 24);
		} catch (NoSuchAlgorithmException exception) {
			throw new IllegalStateException("SHA-256 is not available", exception);
		}
	}

	/**
	 * Null becomes an empty string. Trimming happens before truncation, so a 300-character name
	 * with maxLength 128 keeps its first 128 non-padding characters.
	 */
	private static String clean(String value, int maxLength) {
		if (value == null) return "";
		// Strip section-sign formatting codes, including hex colour sequences
		String stripped = value.replaceAll("(?i)\u00a7x(\u00a7[0-9a-f]){6}|\u00a7[0-9a-fk-or]", "").trim();
		return stripped.length() > maxLength ? stripped.substring(0, maxLength) : stripped;
	}
}
