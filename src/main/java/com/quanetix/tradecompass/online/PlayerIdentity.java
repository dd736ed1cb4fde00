/*
 * Holds a player's name and uuid; valid requires both to be non-blank.
 */
package com.quanetix.tradecompass.online;

public record PlayerIdentity(String name, String uuid) {
	public boolean valid() {
		return name != null && !name.isBlank() && uuid != null && !uuid.isBlank();
	}
}
