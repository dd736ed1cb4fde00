/*
 * Turns a player uuid into a relay id that depends on the loaded world: SHA-256 over the world's
 * scope hash, a colon and the uuid, written as 64 lower-case hex digits.
 */
package com.quanetix.tradecompass.online;

import com.quanetix.tradecompass.TradeCompassClient;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;

public final class RelayIdentityUtil {
	private RelayIdentityUtil() {
	}

	public static String relayInviteScopeHash() {
		return SharePayloadBuilder.databaseHash(TradeCompassClient.loadedWorldKey());
	}

	public static String scopedUuid(String uuid) {
		if (uuid == null || uuid.isBlank()) return "";
		// Input already in that hashed form is returned unchanged, so applying the function twice
		// gives the same id.
		if (uuid.matches("^[0-9a-f]{64}$")) return uuid;
		try {
			MessageDigest digest = MessageDigest.getInstance("SHA-256");
			return HexFormat.of().formatHex(digest.digest((relayInviteScopeHash() + ":" + uuid).getBytes(StandardCharsets.UTF_8)));
		} catch (NoSuchAlgorithmException exception) {
			throw new IllegalStateException("SHA-256 is not available", exception);
		}
	}

	public static String relayPlayerId(PlayerIdentity player) {
		return scopedUuid(player.uuid());
	}
}
