/*
 * Serialized share document holding sender, receiver, timing, option flags and the villager list.
 * Defaults are empty strings and an empty list, so a freshly built object has no null text or list
 * fields.
 */
package com.quanetix.tradecompass.online;

import java.util.ArrayList;
import java.util.List;

public class SharePayload {
	public String type = "find_my_villager_share";
	public int schemaVersion = 1;
	public int shareVersion = 1;
	public int protocolVersion = 1;
	public String shareId = "";
	public String fromPlayerName = "";
	public String fromPlayerUuid = "";
	public String toPlayerName = "";
	public String toPlayerUuid = "";
	public long createdAt;
	public long expiresAt;
	public int selectedVillagerCount;
	public int selectedTradeCount;
	public boolean includesNotes;
	public boolean includesFavorites;
	public boolean includesLocations;
	public String databaseHash = "";
	/**
	 * The builder caps this list at 100 villagers.
	 */
	public List<SharedVillagerDto> villagers = new ArrayList<>();
}
