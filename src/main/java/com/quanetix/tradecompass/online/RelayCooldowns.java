/*
 * Tracks two client-side limits on relay requests, with static state shared across the process
 * under the class lock. start sets a per-action wait deadline when the relay asks the client to
 * back off. record timestamps invite creations, and wouldRateLimit uses those timestamps to cap
 * invites at three in any sliding minute. message turns whichever limit applies into text, or
 * returns an empty string when neither does.
 */
package com.quanetix.tradecompass.online;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.EnumMap;
import java.util.Locale;
import java.util.Map;

public final class RelayCooldowns {
	private static final int INVITES_PER_MINUTE = 3;
	private static final Map<RelayAction, Long> WAIT_UNTIL = new EnumMap<>(RelayAction.class);
	private static final Deque<Long> INVITES = new ArrayDeque<>();

	private RelayCooldowns() {
	}

	public static synchronized boolean isActive(RelayAction action) {
		return WAIT_UNTIL.getOrDefault(action, 0L) > System.currentTimeMillis();
	}

	public static synchronized boolean anyActive() {
		for (RelayAction action : RelayAction.values()) {
			if (isActive(action)) return true;
		}
		return false;
	}

	public static synchronized boolean wouldRateLimit(RelayAction action) {
		if (action != RelayAction.CREATE_INVITE) return false;
		while (!INVITES.isEmpty() && INVITES.peekFirst() <= System.currentTimeMillis() - 60_000L) INVITES.pollFirst();
		return INVITES.size() >= INVITES_PER_MINUTE;
	}

	public static synchronized String message(RelayAction action) {
		String name = action.name().toLowerCase(Locale.ROOT).replace('_', ' ');
		if (isActive(action)) return "The relay asked to wait before the next " + name + ". Try again in " + secondsUntil(WAIT_UNTIL.get(action)) + "s.";
		// peekFirst is non-null here because reaching the limit means at least three timestamps
		// remain; the wait lasts until the oldest one is 60 s old.
		if (wouldRateLimit(action)) return "Too many invites this minute. Try again in " + secondsUntil(INVITES.peekFirst() + 60_000L) + "s.";
		return "";
	}

	static synchronized void start(RelayAction action, int retryAfterSeconds) {
		// A zero or negative retry-after still waits one second.
		WAIT_UNTIL.put(action, System.currentTimeMillis() + Math.max(1, retryAfterSeconds) * 1000L);
	}

	static synchronized void record(RelayAction action) {
		if (action == RelayAction.CREATE_INVITE) INVITES.addLast(System.currentTimeMillis());
	}

	private static long secondsUntil(long millis) {
		// Rounds up and never shows 0: 1500 ms left gives (1500 + 999) / 1000 = 2.
		return Math.max(1, (millis - System.currentTimeMillis() + 999) / 1000);
	}
}
