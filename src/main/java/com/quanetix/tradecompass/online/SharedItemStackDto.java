/*
 * Item stack inside a shared trade; defaults describe an empty air stack.
 */
package com.quanetix.tradecompass.online;

public class SharedItemStackDto {
    public String itemId = "minecraft:air";
    public String name = "Air";
    public int count;
}
