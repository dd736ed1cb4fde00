/*
 * One shared villager trade; a missing item slot keeps an air stack rather than null.
 */
package com.quanetix.tradecompass.online;

import java.util.ArrayList;
import java.util.List;

public class SharedTradeDto {
    public SharedItemStackDto inputOne = new SharedItemStackDto();
    public SharedItemStackDto inputTwo = new SharedItemStackDto();
    public SharedItemStackDto output = new SharedItemStackDto();
    /**
     * The validator allows at most 20 entries of up to 128 characters each.
     */
    public List<String> outputEnchantments = new ArrayList<>();
    public int currentPrice;
    public int basePrice;
    public boolean disabled;
    public int uses;
    public int maxUses;
    public int specialPrice;
}
