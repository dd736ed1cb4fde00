/*
 * Mutable reply state for a share session; strings start empty, but invite starts null.
 */
package com.quanetix.tradecompass.online;

public class ShareSessionStatus {
    public boolean ok;
    public String error = "";
    public String message = "";
    public String shareId = "";
    public String status = "";
    public long expiresAt;
    public String receiverToken = "";
    public int retryAfterSeconds;
    public ShareInviteRequest invite;
}
