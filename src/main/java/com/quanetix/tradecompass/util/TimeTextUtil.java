/*
 * Formats the time between two moments as a rough English phrase, truncated to whole minutes,
 * hours or days.
 */
package com.quanetix.tradecompass.util;

public final class TimeTextUtil {
    private TimeTextUtil() {
    }

    public static String ago(long thenMillis, long nowMillis) {
        // Future times clamp to zero and read "just now"; 119 s gives "1 minute ago" and 7200 s
        // gives "2 hours ago".
        long seconds = Math.max(0, (nowMillis - thenMillis) / 1000);
        if (seconds < 60) {
            return "just now";
        }
        if (seconds < 3600) {
            return count(seconds / 60, "minute");
        }
        if (seconds < 86400) {
            return count(seconds / 3600, "hour");
        }
        return count(seconds / 86400, "day");
    }

    private static String count(long amount, String unit) {
        return amount + " " + unit + (amount == 1 ? "" : "s") + " ago";
    }
}
