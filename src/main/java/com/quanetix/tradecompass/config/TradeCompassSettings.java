/*
 * Holds the client's sharing, search and relay preferences. Each Boolean field may be null, and
 * its getter then returns the same value as that field's initializer. The relay address goes
 * through RelayUrlUtil.normalizeAndValidate on every write and every read.
 */
package com.quanetix.tradecompass.config;

import com.quanetix.tradecompass.online.RelayUrlUtil;

public class TradeCompassSettings {
    private static final String DEFAULT_RELAY_URL = "https://trade-relay.example";

    private Boolean showVillagerNamesInSearch = true;
    private Boolean enableOnlineSharing = false;
    private Boolean allowIncomingShareInvites = false;
    private Boolean showOnlineSharingPrivacyWarning = true;
    private Boolean includeNotesWhenSharing = false;
    private Boolean includeFavoritesWhenSharing = true;
    private Boolean includeLocationsWhenSharing = true;
    private String relayUrl = DEFAULT_RELAY_URL;

    /**
     * A null field reads as true, the same as its initializer.
     */
    public boolean showVillagerNamesInSearch() {
        return showVillagerNamesInSearch == null || showVillagerNamesInSearch;
    }

    public void showVillagerNamesInSearch(boolean showVillagerNamesInSearch) {
        this.showVillagerNamesInSearch = showVillagerNamesInSearch;
    }

    /**
     * A null field reads as false, so online sharing stays off unless it was explicitly set to
     * true.
     */
    public boolean enableOnlineSharing() {
        return enableOnlineSharing != null && enableOnlineSharing;
    }

    public void enableOnlineSharing(boolean enableOnlineSharing) {
        this.enableOnlineSharing = enableOnlineSharing;
    }

    public boolean allowIncomingShareInvites() {
        return allowIncomingShareInvites != null && allowIncomingShareInvites;
    }

    public void allowIncomingShareInvites(boolean allowIncomingShareInvites) {
        this.allowIncomingShareInvites = allowIncomingShareInvites;
    }

    /**
     * A null field counts as true, so the privacy warning stays on unless it was explicitly turned
     * off.
     */
    public boolean showOnlineSharingPrivacyWarning() {
        return showOnlineSharingPrivacyWarning == null || showOnlineSharingPrivacyWarning;
    }

    public void showOnlineSharingPrivacyWarning(boolean showOnlineSharingPrivacyWarning) {
        this.showOnlineSharingPrivacyWarning = showOnlineSharingPrivacyWarning;
    }

    /**
     * A null field reads as false, so notes are left out of shares unless they were explicitly
     * included.
     */
    public boolean includeNotesWhenSharing() {
        return includeNotesWhenSharing != null && includeNotesWhenSharing;
    }

    public void includeNotesWhenSharing(boolean includeNotesWhenSharing) {
        this.includeNotesWhenSharing = includeNotesWhenSharing;
    }

    /**
     * A null field reads as true, the same as the favorites and locations initializers.
     */
    public boolean includeFavoritesWhenSharing() {
        return includeFavoritesWhenSharing == null || includeFavoritesWhenSharing;
    }

    public void includeFavoritesWhenSharing(boolean includeFavoritesWhenSharing) {
        this.includeFavoritesWhenSharing = includeFavoritesWhenSharing;
    }

    public boolean includeLocationsWhenSharing() {
        return includeLocationsWhenSharing == null || includeLocationsWhenSharing;
    }

    public void includeLocationsWhenSharing(boolean includeLocationsWhenSharing) {
        this.includeLocationsWhenSharing = includeLocationsWhenSharing;
    }

    /**
     * The stored value is validated again on each read, so a value placed in the field without
     * going through the setter is still normalized before callers see it.
     */
    public String relayUrl() {
        return RelayUrlUtil.normalizeAndValidate(relayUrl);
    }

    public void relayUrl(String relayUrl) {
        // The input is normalized before the comparison, so any spelling that normalizes to the
        // default address is caught.
        String validated = RelayUrlUtil.normalizeAndValidate(relayUrl);
        // The default relay is stored as an empty string
        if (validated.equals(DEFAULT_RELAY_URL)) {
            this.relayUrl = "";
            return;
        }
        this.relayUrl = validated;
    }
}
