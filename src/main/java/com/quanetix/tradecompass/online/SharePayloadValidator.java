package com.quanetix.tradecompass.online;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.util.Set;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;

public final class SharePayloadValidator {
    private static final Gson GSON = new Gson();
    private static final Set<String> ROOT_FIELDS = Set.of(
            "type", "schemaVersion", "shareVersion", "protocolVersion", "shareId", "fromPlayerName", "fromPlayerUuid",
            "toPlayerName", "toPlayerUuid", "createdAt", "expiresAt", "selectedVillagerCount", "selectedTradeCount",
            "includesNotes", "includesFavorites", "includesLocations", "databaseHash", "villagers");
    private static final Set<String> VILLAGER_FIELDS = Set.of(
            "merchantKey", "entityUuid", "entityTypeId", "entityType", "professionId", "profession", "detectedName",
            "manualName", "favorite", "level", "levelNumber", "villagerXp", "nextLevelXp", "databaseHash", "dimension",
            "x", "y", "z", "unknownPosition", "lastSeen", "trades");
    private static final Set<String> TRADE_FIELDS = Set.of(
            "inputOne", "inputTwo", "output", "outputEnchantments", "currentPrice", "basePrice", "disabled", "uses", "maxUses", "specialPrice");
    private static final Set<String> ITEM_FIELDS = Set.of("itemId", "name", "count");

    private SharePayloadValidator() {}

    public static SharePayload parseAndValidate(String json) throws ShareValidationException {
        if (json == null || json.isBlank()) {
            throw new ShareValidationException("Shared payload is empty.");
        }
        // 2 MiB upper bound on the encoded payload
        if (json.getBytes(StandardCharsets.UTF_8).length > 2097152) {
            throw new ShareValidationException("This share is too large for online sharing. Use Save JSON instead.");
        }
        JsonElement root;
        try {
            root = JsonParser.parseString(json);
        } catch (RuntimeException exception) {
            throw new ShareValidationException("Shared payload is not valid JSON.");
        }
        if (root == null || !root.isJsonObject()) {
            throw new ShareValidationException("Shared payload must be a JSON object.");
        }
        JsonObject object = root.getAsJsonObject();
        rejectUnknown(object, ROOT_FIELDS, "payload");
        if (object.has("villagers") && object.get("villagers").isJsonArray()) {
            if (object.getAsJsonArray("villagers").size() > 100) {
                throw new ShareValidationException("Shared payload has too many villagers.");
            }
            for (JsonElement element : object.getAsJsonArray("villagers")) {
                if (!element.isJsonObject()) {
                    throw new ShareValidationException("Shared villager must be an object.");
                }
                validateVillagerJson(element.getAsJsonObject());
            }
        } else {
            throw new ShareValidationException("Shared payload has no villager list.");
        }
        SharePayload payload;
        try {
            payload = GSON.fromJson(object, SharePayload.class);
        } catch (RuntimeException exception) {
            throw new ShareValidationException("Shared payload has a field of the wrong type.");
        }
        validate(payload);
        return payload;
    }

    public static void validate(SharePayload payload) throws ShareValidationException {
        if (payload == null) {
            throw new ShareValidationException("Shared payload is missing.");
        }
        if (!"find_my_villager_share".equals(payload.type)) {
            throw new ShareValidationException("Shared payload is not a Find My Villager share.");
        }
        if (payload.schemaVersion != 1 || payload.protocolVersion != 1) {
            throw new ShareValidationException("Shared payload uses an unsupported version.");
        }
        long now = System.currentTimeMillis();
        // lifetime at most 2 minutes, with 30 seconds of tolerance for clock skew on expiry
        if (payload.createdAt <= 0 || payload.expiresAt <= payload.createdAt
                || payload.expiresAt - payload.createdAt > 120000L
                || payload.expiresAt + 30000L < now) {
            throw new ShareValidationException("Shared payload is expired or has an invalid lifetime.");
        }
        validateString(payload.shareId, "shareId", 256);
        validateString(payload.fromPlayerName, "fromPlayerName", 256);
        validatePlayerUuidField(payload.fromPlayerUuid, "fromPlayerUuid");
        validateString(payload.toPlayerName, "toPlayerName", 256);
        validatePlayerUuidField(payload.toPlayerUuid, "toPlayerUuid");
        validateString(payload.databaseHash, "databaseHash", 256);
        if (payload.villagers == null || payload.villagers.size() > 100) {
            throw new ShareValidationException("Shared payload has too many villagers.");
        }
        int tradeCount = 0;
        for (SharedVillagerDto villager : payload.villagers) {
            validateVillager(villager);
            tradeCount += villager.trades == null ? 0 : villager.trades.size();
            if (tradeCount > 5000) {
                throw new ShareValidationException("Shared payload has too many trades.");
            }
        }
        if (payload.selectedVillagerCount != payload.villagers.size() || payload.selectedTradeCount != tradeCount) {
            throw new ShareValidationException("Shared payload counts do not match its contents.");
        }
    }

    public static void rejectUnknown(JsonObject object, Set<String> allowedFields, String context) throws ShareValidationException {
        for (String key : object.keySet()) {
            if (!allowedFields.contains(key)) {
                throw new ShareValidationException("Shared " + context + " contains unsupported field: " + key);
            }
        }
    }

    public static void validateVillagerJson(JsonObject object) throws ShareValidationException {
        rejectUnknown(object, VILLAGER_FIELDS, "villager");
        if (object.has("trades") && object.get("trades").isJsonArray()) {
            if (object.getAsJsonArray("trades").size() > 50) {
                throw new ShareValidationException("Shared villager has too many trades.");
            }
            for (JsonElement element : object.getAsJsonArray("trades")) {
                if (!element.isJsonObject()) {
                    throw new ShareValidationException("Shared trade must be an object.");
                }
                validateTradeJson(element.getAsJsonObject());
            }
        }
    }

    public static void validateTradeJson(JsonObject object) throws ShareValidationException {
        rejectUnknown(object, TRADE_FIELDS, "trade");
        validateItemJson(object, "inputOne");
        validateItemJson(object, "inputTwo");
        validateItemJson(object, "output");
    }

    private static void validateItemJson(JsonObject trade, String field) throws ShareValidationException {
        if (trade.has(field) && trade.get(field).isJsonObject()) {
            rejectUnknown(trade.getAsJsonObject(field), ITEM_FIELDS, "item stack");
        }
    }

    private static void validateVillager(SharedVillagerDto villager) throws ShareValidationException {
        if (villager == null) {
            throw new ShareValidationException("Shared villager entry is missing.");
        }
        validateString(villager.merchantKey, "merchantKey", 256);
        validateString(villager.entityUuid, "entityUuid", 256);
        validateIdentifierOrBlank(villager.entityTypeId, "entityTypeId", false);
        validateString(villager.entityType, "entityType", 256);
        validateIdentifierOrBlank(villager.professionId, "professionId", false);
        validateString(villager.profession, "profession", 256);
        validateString(villager.detectedName, "detectedName", 128);
        validateString(villager.manualName, "manualName", 128);
        validateString(villager.level, "level", 256);
        validateString(villager.databaseHash, "databaseHash", 256);
        if (villager.levelNumber < 0 || villager.villagerXp < 0 || villager.nextLevelXp < -1) {
            throw new ShareValidationException("Shared villager has invalid level data.");
        }
        if (!villager.unknownPosition) {
            validateIdentifierOrBlank(villager.dimension, "dimension", false, 128);
            validateCoordinate(villager.x, "x");
            validateCoordinate(villager.y, "y");
            validateCoordinate(villager.z, "z");
        }
        if (villager.trades == null || villager.trades.size() > 50) {
            throw new ShareValidationException("Shared villager has too many trades.");
        }
        for (SharedTradeDto trade : villager.trades) {
            validateTrade(trade);
        }
    }

    private static void validateTrade(SharedTradeDto trade) throws ShareValidationException {
        if (trade == null) {
            throw new ShareValidationException("Shared trade entry is missing.");
        }
        validateItem(trade.inputOne);
        validateItem(trade.inputTwo);
        validateItem(trade.output);
        if (trade.outputEnchantments != null) {
            if (trade.outputEnchantments.size() > 20) {
                throw new ShareValidationException("Shared trade has too many enchantments.");
            }
            for (String enchantment : trade.outputEnchantments) {
                validateString(enchantment, "outputEnchantments", 128);
            }
        }
        if (trade.maxUses < 0 || trade.uses < 0 || trade.currentPrice < 0 || trade.basePrice < 0
                || trade.uses > trade.maxUses + 1000000) {
            throw new ShareValidationException("Shared trade has invalid counts.");
        }
    }

    private static void validateItem(SharedItemStackDto item) throws ShareValidationException {
        if (item == null) {
            throw new ShareValidationException("Shared item stack is missing.");
        }
        validateIdentifierOrBlank(item.itemId, "itemId", true, 128);
        validateString(item.name, "itemName", 256);
        if (item.count < 0 || item.count > 64 * 64) {
            throw new ShareValidationException("Shared item stack count is invalid.");
        }
    }

    private static void validateIdentifierOrBlank(String value, String field, boolean mustBeItem) throws ShareValidationException {
        validateIdentifierOrBlank(value, field, mustBeItem, 256);
    }

    private static void validateIdentifierOrBlank(String value, String field, boolean mustBeItem, int maxLength) throws ShareValidationException {
        if (value == null || value.isBlank()) {
            return;
        }
        validateString(value, field, maxLength);
        Identifier id;
        try {
            id = Identifier.parse(value);
        } catch (RuntimeException exception) {
            throw new ShareValidationException("Shared " + field + " is not a valid identifier.");
        }
        if (mustBeItem && !BuiltInRegistries.ITEM.containsKey(id)) {
            throw new ShareValidationException("Shared item is not registered: " + value);
        }
    }

    private static void validateCoordinate(double value, String field) throws ShareValidationException {
        if (!Double.isFinite(value) || Math.abs(value) > 30_000_000D) {
            throw new ShareValidationException("Shared coordinate " + field + " is outside allowed bounds.");
        }
    }

    private static void validateString(String value, String field, int maxLength) throws ShareValidationException {
        if (value == null) {
            return;
        }
        if (value.length() > maxLength || value.contains("\u0000") || hasUnsafeControl(value)) {
            throw new ShareValidationException("Shared " + field + " is too long or invalid.");
        }
    }

    private static void validatePlayerUuidField(String value, String field) throws ShareValidationException {
        if (value == null || value.isBlank()) {
            return;
        }
        if (value.length() == 64 && value.matches("^[0-9a-f]{64}$")) {
            return;
        }
        if (value.length() == 36 && value.matches("^[0-9a-fA-F-]{36}$")) {
            return;
        }
        throw new ShareValidationException("Shared " + field + " must be a 64-character hex hash or a valid UUID.");
    }

    private static boolean hasUnsafeControl(String value) {
        for (int index = 0; index < value.length(); index++) {
            char c = value.charAt(index);
            if (Character.isISOControl(c) && c != '\n' && c != '\r' && c != '\t') {
                return true;
            }
        }
        return false;
    }
}
