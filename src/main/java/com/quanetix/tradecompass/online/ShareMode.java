/*
 * The ways a player can choose which villagers go into a share, each with a readable label for
 * display.
 */
package com.quanetix.tradecompass.online;

public enum ShareMode {
	MANUAL_SELECTION("Manual selection"),
	ALL_FAVORITES("All favorited villagers"),
	ALL_SAVED("All saved villagers"),
	CURRENT_TARGET("Current targeted villager"),
	CURRENT_SEARCH_RESULTS("Current search results");

	private final String label;

	ShareMode(String label) {
		this.label = label;
	}

	public String label() {
		return label;
	}
}
