/*
 * Mutable record of one scanned merchant, holding its identity, profession, names, level and
 * experience, position and trade offers, stored to and read from JSON by Gson. Each string getter
 * and setter maps null to an empty string, because Gson writes fields directly and a JSON null
 * would otherwise reach callers. The merchant key is the map key in WorldTradeDatabase and the
 * match key during imports.
 */
package com.quanetix.tradecompass.data;

import java.util.ArrayList;
import java.util.List;

public class MerchantRecord {
    /**
     * Key under which WorldTradeDatabase and ImportConflictResolver store and match this record; a
     * later record with the same key replaces it.
     */
    private String merchantKey = "";
    private String entityUuid = "";
    private String entityTypeId = "";
    private String entityType = "";
    private String professionId = "";
    private String profession = "";
    private String detectedName = "";
    private String manualName = "";
    private boolean favorite;
    private String level = "";
    private int levelNumber;
    private int villagerXp;
    private int nextLevelXp;
    /**
     * Rewritten by ImportConflictResolver to the target database id on every merge.
     */
    private String worldKey = "";
    private String dimension = "";
    private double x;
    private double y;
    private double z;
    /**
     * When set, coordinatesText ignores x, y and z.
     */
    private boolean unknownPosition;
    /**
     * Compared by ImportConflictResolver when two copies of this record meet: the later scan wins
     * and a tie keeps the existing one.
     */
    private long lastScannedEpochMillis;
    private List<TradeOfferRecord> offers = new ArrayList<>();

    public String merchantKey() {
        return merchantKey == null ? "" : merchantKey;
    }

    public void merchantKey(String merchantKey) {
        this.merchantKey = merchantKey == null ? "" : merchantKey;
    }

    public String entityUuid() {
        return entityUuid == null ? "" : entityUuid;
    }

    public void entityUuid(String entityUuid) {
        this.entityUuid = entityUuid == null ? "" : entityUuid;
    }

    public String entityTypeId() {
        return entityTypeId == null ? "" : entityTypeId;
    }

    public void entityTypeId(String entityTypeId) {
        this.entityTypeId = entityTypeId == null ? "" : entityTypeId;
    }

    public String entityType() {
        return entityType == null ? "" : entityType;
    }

    public void entityType(String entityType) {
        this.entityType = entityType == null ? "" : entityType;
    }

    public String professionId() {
        return professionId == null ? "" : professionId;
    }

    public void professionId(String professionId) {
        this.professionId = professionId == null ? "" : professionId;
    }

    public String profession() {
        return profession == null ? "" : profession;
    }

    public void profession(String profession) {
        this.profession = profession == null ? "" : profession;
    }

    public String detectedName() {
        return detectedName == null ? "" : detectedName;
    }

    public void detectedName(String detectedName) {
        this.detectedName = detectedName == null ? "" : detectedName;
    }

    public String manualName() {
        return manualName == null ? "" : manualName;
    }

    public void manualName(String manualName) {
        this.manualName = manualName == null ? "" : manualName;
    }

    public boolean favorite() {
        return favorite;
    }

    public void favorite(boolean favorite) {
        this.favorite = favorite;
    }

    public String level() {
        return level == null ? "" : level;
    }

    public void level(String level) {
        this.level = level == null ? "" : level;
    }

    public int levelNumber() {
        return levelNumber;
    }

    public void levelNumber(int levelNumber) {
        this.levelNumber = levelNumber;
    }

    public int villagerXp() {
        return villagerXp;
    }

    public void villagerXp(int villagerXp) {
        this.villagerXp = villagerXp;
    }

    public int nextLevelXp() {
        return nextLevelXp;
    }

    public void nextLevelXp(int nextLevelXp) {
        this.nextLevelXp = nextLevelXp;
    }

    public String worldKey() {
        return worldKey == null ? "" : worldKey;
    }

    public void worldKey(String worldKey) {
        this.worldKey = worldKey == null ? "" : worldKey;
    }

    public String dimension() {
        return dimension == null ? "" : dimension;
    }

    public void dimension(String dimension) {
        this.dimension = dimension == null ? "" : dimension;
    }

    public double x() {
        return x;
    }

    public void x(double x) {
        this.x = x;
    }

    public double y() {
        return y;
    }

    public void y(double y) {
        this.y = y;
    }

    public double z() {
        return z;
    }

    public void z(double z) {
        this.z = z;
    }

    public boolean unknownPosition() {
        return unknownPosition;
    }

    public void unknownPosition(boolean unknownPosition) {
        this.unknownPosition = unknownPosition;
    }

    public long lastScannedEpochMillis() {
        return lastScannedEpochMillis;
    }

    public void lastScannedEpochMillis(long lastScannedEpochMillis) {
        this.lastScannedEpochMillis = lastScannedEpochMillis;
    }

    /**
     * Returns the live list, replacing a null one first, so callers such as ImportConflictResolver
     * can add and set entries in place.
     */
    public List<TradeOfferRecord> offers() {
        if (offers == null) {
            offers = new ArrayList<>();
        }
        return offers;
    }

    /**
     * Stores a copy, so later edits to the passed list do not reach this record; null becomes an
     * empty list.
     */
    public void offers(List<TradeOfferRecord> offers) {
        this.offers = offers == null ? new ArrayList<>() : new ArrayList<>(offers);
    }

    /**
     * A manual name that is empty or only whitespace falls back to the detected name, which may
     * itself be empty.
     */
    public String villagerName() {
        return manualName().isBlank() ? detectedName() : manualName();
    }

    public String coordinatesText() {
        if (unknownPosition) {
            return "Unknown position";
        }
        // Floors each axis before truncating, so negative values round down: x = -0.5 shows as -1
        // and 64.9 as 64.
        return (int) Math.floor(x) + ", " + (int) Math.floor(y) + ", " + (int) Math.floor(z);
    }
}
