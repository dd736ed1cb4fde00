/*
 * Holds one world's merchants keyed by merchant key in insertion order and converts the whole
 * database to and from pretty-printed JSON.
 */
package com.quanetix.tradecompass.data;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;

public class WorldTradeDatabase {
    /**
     * Shared with the backup service and the import resolver; HTML escaping is off so characters
     * such as < and & stay literal in the files.
     */
    static final Gson GSON = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();

    private String worldKey = "";
    private LinkedHashMap<String, MerchantRecord> merchants = new LinkedHashMap<>();

    public String worldKey() {
        return worldKey == null ? "" : worldKey;
    }

    public void worldKey(String worldKey) {
        this.worldKey = worldKey == null ? "" : worldKey;
    }

    /**
     * A merchant with an existing key replaces the old entry and keeps its position in the order.
     */
    public void put(MerchantRecord merchant) {
        merchants.put(merchant.merchantKey(), merchant);
    }

    public int size() {
        return merchants.size();
    }

    /**
     * Live view of the map values; merchantList gives a detached copy.
     */
    public Collection<MerchantRecord> merchants() {
        return merchants.values();
    }

    public List<MerchantRecord> merchantList() {
        return new ArrayList<>(merchants.values());
    }

    public String toJson() {
        return GSON.toJson(this);
    }

    public static WorldTradeDatabase fromJson(String json) throws IOException {
        try {
            JsonElement root = JsonParser.parseString(json);
            // Rejects any root that is not an object holding a merchants object, and wraps Gson
            // parse errors, so every invalid input surfaces as IOException.
            if (!root.isJsonObject() || !root.getAsJsonObject().has("merchants") || !root.getAsJsonObject().get("merchants").isJsonObject()) {
                throw new IOException("Not a Trade Compass database.");
            }
            return GSON.fromJson(root, WorldTradeDatabase.class);
        } catch (JsonParseException | IllegalStateException exception) {
            throw new IOException("Not a Trade Compass database.", exception);
        }
    }
}
