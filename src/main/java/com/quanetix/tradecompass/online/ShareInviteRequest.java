/*
 * Metadata about a share sent to the relay to announce it to the receiver; it carries counts and
 * flags but no villager data. Identities are sent as names plus hashed ids.
 */
package com.quanetix.tradecompass.online;

public class ShareInviteRequest {
	/**
	 * The type string and protocol version identify the message kind to the receiving side.
	 */
	public String type = "find_my_villager_share_invite";
	public int protocolVersion = 1;
	public String shareId = "";
	public PlayerIdentity from;
	public PlayerIdentity to;
	public String fromName = "";
	public String toName = "";
	public String fromUuidHash = "";
	public String toUuidHash = "";
	public String serverHash = "";
	public String clientNonce = "";
	public long createdAt;
	public long expiresAt;
	public int selectedVillagerCount;
	public int selectedTradeCount;
	public boolean includesNotes;
	public boolean includesFavorites;
	public boolean includesLocations;
	public String modVersion = "";
	public String databaseHash = "";
}
