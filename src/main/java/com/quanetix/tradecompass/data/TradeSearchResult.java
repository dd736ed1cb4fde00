/*
 * Pairs a merchant with one of its offers, held as the client's selected result.
 */
package com.quanetix.tradecompass.data;

public record TradeSearchResult(MerchantRecord merchant, TradeOfferRecord offer) {
}
