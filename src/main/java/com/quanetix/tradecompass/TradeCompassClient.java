/*
 * Client entry point that keeps the mod's shared state in static fields: settings, storage, the
 * trade database of the world currently joined, the selected search result and share bookkeeping.
 * Initialization resolves the storage and config paths, loads settings, registers the open key and
 * hooks the end of every client tick. Each tick compares the current world key with the loaded one
 * and reloads the database when they differ, then opens the main screen for any queued key
 * presses. Screens read and replace the database through the static accessors.
 */
package com.quanetix.tradecompass;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;
import com.quanetix.tradecompass.config.TradeCompassSettings;
import com.quanetix.tradecompass.data.TradeCompassStorage;
import com.quanetix.tradecompass.data.TradeSearchResult;
import com.quanetix.tradecompass.data.WorldTradeDatabase;
import com.quanetix.tradecompass.gui.TradeCompassScreen;
import com.quanetix.tradecompass.online.ShareInviteRequest;
import com.quanetix.tradecompass.online.SharePayload;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.keymapping.v1.KeyMappingHelper;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;

public class TradeCompassClient implements ClientModInitializer {
    public static final String MOD_ID = "tradecompass";
    private static final int KEY_K = 75;
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    private static KeyMapping openKey;
    private static Path settingsFile;
    /**
     * Starts as defaults so settings() never returns null, even before initialization runs.
     */
    private static TradeCompassSettings settings = new TradeCompassSettings();
    private static TradeCompassStorage storage;
    private static WorldTradeDatabase database = new WorldTradeDatabase();
    /**
     * Empty until a world is seen; every real key differs from it, so the first tick inside a
     * world triggers a load.
     */
    private static String loadedWorldKey = "";
    private static TradeSearchResult selectedResult;
    private static ShareInviteRequest pendingShareInvite;
    private static OutgoingShare outgoingShare;

    @Override
    public void onInitializeClient() {
        FabricLoader loader = FabricLoader.getInstance();
        // Storage must exist before the first tick, because loadWorld and the screens use it.
        storage = new TradeCompassStorage(loader.getGameDir().resolve(MOD_ID));
        settingsFile = loader.getConfigDir().resolve(MOD_ID + ".json");
        settings = loadSettings();
        loadedWorldKey = "";
        openKey = KeyMappingHelper.registerKeyMapping(new KeyMapping("key.tradecompass.open", KEY_K, KeyMapping.Category.MISC));
        ClientTickEvents.END_CLIENT_TICK.register(TradeCompassClient::onEndTick);
    }

    private static void onEndTick(Minecraft client) {
        // Outside a world the loaded database and key stay in place, so leaving and rejoining the
        // same server does not reload it.
        if (client.level != null) {
            // All local worlds share the key "singleplayer", while a multiplayer connection uses
            // "server:" plus the server's address string, so each server gets its own database
            // file.
            String worldKey = client.getCurrentServer() == null ? "singleplayer" : "server:" + client.getCurrentServer().ip;
            if (!worldKey.equals(loadedWorldKey)) {
                loadWorld(worldKey);
            }
        }
        // Drains every press queued since the last tick; each opens a fresh screen and the last
        // one stays shown.
        while (openKey.consumeClick()) {
            client.setScreen(new TradeCompassScreen());
        }
    }

    private static void loadWorld(String worldKey) {
        // The key is recorded before loading so that a failed read is not retried on every tick.
        loadedWorldKey = worldKey;
        try {
            database = storage.load(worldKey);
        } catch (IOException exception) {
            System.err.println("Trade Compass: could not read the database of " + worldKey + ": " + exception.getMessage());
            // On a read error an empty database with the world key set takes over, so later saves
            // still target this world's file.
            database = new WorldTradeDatabase();
            database.worldKey(worldKey);
        }
    }

    /**
     * A missing file, an empty file (Gson returns null for it), unreadable content or malformed
     * JSON all fall back to defaults.
     */
    private static TradeCompassSettings loadSettings() {
        try {
            if (Files.exists(settingsFile)) {
                TradeCompassSettings loaded = GSON.fromJson(Files.readString(settingsFile), TradeCompassSettings.class);
                if (loaded != null) {
                    return loaded;
                }
            }
        } catch (IOException | JsonParseException exception) {
            System.err.println("Trade Compass: could not read " + settingsFile + ", using the defaults: " + exception.getMessage());
        }
        return new TradeCompassSettings();
    }

    public static TradeCompassSettings settings() {
        return settings;
    }

    public static void saveSettings() {
        try {
            // Creates the config directory first; a failed write is only logged and the in-memory
            // settings stay as they are.
            Files.createDirectories(settingsFile.getParent());
            Files.writeString(settingsFile, GSON.toJson(settings));
        } catch (IOException exception) {
            System.err.println("Trade Compass: could not save " + settingsFile + ": " + exception.getMessage());
        }
    }

    public static TradeCompassStorage storage() {
        return storage;
    }

    public static WorldTradeDatabase database() {
        return database;
    }

    public static String loadedWorldKey() {
        return loadedWorldKey;
    }

    /**
     * Falls back to "unknown" when the loader has no container for this mod id; the result is
     * written into backup files.
     */
    public static String modVersion() {
        return FabricLoader.getInstance().getModContainer(MOD_ID)
                .map(mod -> mod.getMetadata().getVersion().getFriendlyString())
                .orElse("unknown");
    }

    /**
     * Saves the replacement to its world file before swapping it in, so if saving fails the
     * UncheckedIOException leaves the in-memory database untouched, which the screens rely on when
     * reporting that data was not changed.
     */
    public static void replaceDatabase(WorldTradeDatabase replacement) {
        try {
            storage.save(replacement);
        } catch (IOException exception) {
            throw new UncheckedIOException("Could not save the trade database: " + exception.getMessage(), exception);
        }
        database = replacement;
    }

    public static TradeSearchResult selectedResult() {
        return selectedResult;
    }

    public static void selectResult(TradeSearchResult result) {
        selectedResult = result;
    }

    public static ShareInviteRequest pendingShareInvite() {
        return pendingShareInvite;
    }

    public static void setPendingShareInvite(ShareInviteRequest invite) {
        pendingShareInvite = invite;
    }

    /**
     * Clears only when the pending invite carries the given id; a different id or no pending
     * invite leaves the field as is.
     */
    public static void clearPendingShareInvite(String shareId) {
        if (pendingShareInvite != null && pendingShareInvite.shareId.equals(shareId)) {
            pendingShareInvite = null;
        }
    }

    public static void startOutgoingShare(String shareId, String senderToken, SharePayload payload) {
        outgoingShare = new OutgoingShare(shareId, senderToken, payload);
    }

    private record OutgoingShare(String shareId, String senderToken, SharePayload payload) {
    }
}
