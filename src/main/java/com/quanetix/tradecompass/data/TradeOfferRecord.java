/*
 * Mutable record of one trade offer: two input stacks, an output stack with its enchantment texts,
 * prices, use counts and a disabled flag, serialized by Gson as part of a merchant.
 */
package com.quanetix.tradecompass.data;

import java.util.ArrayList;
import java.util.List;

public class TradeOfferRecord {
    /**
     * Slots default to the empty stack, and the getters also substitute it for null, so item-id
     * comparisons in ImportConflictResolver never see null.
     */
    private ItemStackRecord inputOne = ItemStackRecord.empty();
    private ItemStackRecord inputTwo = ItemStackRecord.empty();
    private ItemStackRecord output = ItemStackRecord.empty();
    private List<String> outputEnchantments = new ArrayList<>();
    private int currentPrice;
    private int basePrice;
    private boolean disabled;
    private int uses;
    private int maxUses;
    private int specialPrice;

    public ItemStackRecord inputOne() {
        return inputOne == null ? ItemStackRecord.empty() : inputOne;
    }

    /**
     * Stores null as given; only the getter replaces it with the empty stack.
     */
    public void inputOne(ItemStackRecord inputOne) {
        this.inputOne = inputOne;
    }

    public ItemStackRecord inputTwo() {
        return inputTwo == null ? ItemStackRecord.empty() : inputTwo;
    }

    public void inputTwo(ItemStackRecord inputTwo) {
        this.inputTwo = inputTwo;
    }

    public ItemStackRecord output() {
        return output == null ? ItemStackRecord.empty() : output;
    }

    public void output(ItemStackRecord output) {
        this.output = output;
    }

    /**
     * A null list reads as an immutable empty list, so callers must not add to the returned value;
     * a non-null list is returned live.
     */
    public List<String> outputEnchantments() {
        return outputEnchantments == null ? List.of() : outputEnchantments;
    }

    /**
     * Keeps its own copy of the given list.
     */
    public void outputEnchantments(List<String> outputEnchantments) {
        this.outputEnchantments = outputEnchantments == null ? new ArrayList<>() : new ArrayList<>(outputEnchantments);
    }

    public int currentPrice() {
        return currentPrice;
    }

    public void currentPrice(int currentPrice) {
        this.currentPrice = currentPrice;
    }

    public int basePrice() {
        return basePrice;
    }

    public void basePrice(int basePrice) {
        this.basePrice = basePrice;
    }

    public boolean disabled() {
        return disabled;
    }

    public void disabled(boolean disabled) {
        this.disabled = disabled;
    }

    public int uses() {
        return uses;
    }

    public void uses(int uses) {
        this.uses = uses;
    }

    public int maxUses() {
        return maxUses;
    }

    public void maxUses(int maxUses) {
        this.maxUses = maxUses;
    }

    public int specialPrice() {
        return specialPrice;
    }

    public void specialPrice(int specialPrice) {
        this.specialPrice = specialPrice;
    }
}
