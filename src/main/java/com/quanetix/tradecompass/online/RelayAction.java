/*
 * Kinds of relay request; cooldowns and rate limits are tracked per kind.
 */
package com.quanetix.tradecompass.online;

public enum RelayAction {
	HEALTH,
	CREATE_INVITE,
	ACCEPT_INVITE,
	DECLINE_INVITE,
	SESSION_STATUS,
	UPLOAD_PAYLOAD,
	DOWNLOAD_PAYLOAD
}
