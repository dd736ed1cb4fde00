/*
 * Relay reply to an invite: a success flag, error text, status, a retry delay and the invite
 * echoed back.
 */
package com.quanetix.tradecompass.online;

public class ShareInviteResponse {
	public boolean ok;
	public String error = "";
	public String message = "";
	public String shareId = "";
	public String senderToken = "";
	public long expiresAt;
	public String status = "";
	public int retryAfterSeconds;
	public ShareInviteRequest invite;
}
