/*
 * One shared villager with its level, position and trades; the defaults give a position-less
 * villager with no trades.
 */
package com.quanetix.tradecompass.online;

import java.util.ArrayList;
import java.util.List;

public class SharedVillagerDto {
    public String merchantKey = "";
    public String entityUuid = "";
    public String entityTypeId = "";
    public String entityType = "Unknown merchant";
    public String professionId = "";
    public String profession = "Unknown";
    public String detectedName = "";
    public String manualName = "";
    public boolean favorite;
    public String level = "";
    public int levelNumber;
    public int villagerXp;
    /**
     * -1 is the lowest value the validator accepts.
     */
    public int nextLevelXp = -1;
    public String databaseHash = "";
    public String dimension = "";
    public double x;
    public double y;
    public double z;
    /**
     * While true, the validator skips the dimension and x, y, z checks.
     */
    public boolean unknownPosition = true;
    public long lastSeen;
    /**
     * The validator rejects a null list or more than 50 trades.
     */
    public List<SharedTradeDto> trades = new ArrayList<>();
}
