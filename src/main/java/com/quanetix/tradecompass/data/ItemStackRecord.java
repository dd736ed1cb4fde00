/*
 * Item stack snapshot; empty() is the zero-count air placeholder for unset slots.
 */
package com.quanetix.tradecompass.data;

public record ItemStackRecord(String itemId, String name, int count) {
    public static ItemStackRecord empty() {
        return new ItemStackRecord("minecraft:air", "Air", 0);
    }
}
