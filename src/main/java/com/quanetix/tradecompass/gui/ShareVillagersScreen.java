/*
 * Lets the player pick villager records and a recipient, then send them as an online invite, copy
 * them as a share code, or import a code from the clipboard. Every render, click and scroll first
 * calls layout(), which derives all panel rectangles from the current screen size and from whether
 * an invite is pending, so drawing and hit-testing always agree. init() places the widgets from
 * that same layout. Relay health checks and invite polls run asynchronously, and their results are
 * handed back to the client thread before any field is touched. selectedVillagers() turns the
 * current ShareMode into the list that buildPayload() packages for the send and copy paths.
 */
package com.quanetix.tradecompass.gui;

import com.quanetix.tradecompass.TradeCompassClient;
import com.quanetix.tradecompass.data.MerchantRecord;
import com.quanetix.tradecompass.online.PlayerIdentity;
import com.quanetix.tradecompass.online.ShareInviteRequest;
import com.quanetix.tradecompass.online.ShareMode;
import com.quanetix.tradecompass.online.SharePayload;
import com.quanetix.tradecompass.online.SharePayloadBuilder;
import com.quanetix.tradecompass.online.SharePayloadCodec;
import com.quanetix.tradecompass.online.ShareRelayClient;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.network.chat.Component;

/**
 * Holds the recipient choice, the manual selection, the scroll offset and the relay status for as
 * long as the screen is open; Back returns to the parent screen without saving any of it.
 */
public class ShareVillagersScreen extends Screen {
    /**
     * Delay between automatic invite polls, which is five seconds at the game's standard 20 ticks
     * per second.
     */
    private static final int POLL_INTERVAL_TICKS = 100;
    private static final int BUTTON_HEIGHT = 20;
    private static final int ROW_HEIGHT = 24;

    private final Screen parent;
    private final List<PlayerIdentity> players = new ArrayList<>();
    /**
     * Stores merchant keys rather than records, so a selection still matches after the database
     * list is reloaded or reordered. Keys whose merchant is gone simply match nothing.
     */
    private final Set<String> manualSelectedKeys = new LinkedHashSet<>();
    private ShareMode mode = ShareMode.MANUAL_SELECTION;
    /**
     * Stays null until a player row is clicked; sendInvite refuses to run while it is null.
     */
    private PlayerIdentity selectedPlayer;
    private EditBox playerSearch;
    private String status = "Ready";
    /**
     * Index of the first villager row drawn. The upper bound is only enforced in
     * renderVillagerPanel, so after scrolling down it can briefly exceed the maximum until the
     * next frame clamps it.
     */
    private int villagerScroll;
    /**
     * Counts down once per tick while both sharing settings are on, and triggers a poll when it
     * reaches zero.
     */
    private int pollTimer;
    /**
     * Zero means no poll has completed yet, which the header shows as "Never".
     */
    private long lastPollMillis;
    private boolean relayHealthy;
    private String relayMessage = "Connecting";
    /**
     * Only ever set to 0 or 1, because each poll response carries at most one invite.
     */
    private int pendingInvitesCount;

    public ShareVillagersScreen(Screen parent) {
        super(Component.literal("Share Villagers"));
        this.parent = parent;
    }

    @Override
    protected void init() {
        // The player list is only captured here, so players who join later appear only after the
        // widgets are rebuilt.
        refreshPlayers();
        // Header buttons sit side by side at y 34, for example three buttons at x 22, 120 and 218
        // with the 92-pixel width on a wide screen.
        Layout layout = layout();
        int headerButtonWidth = layout.compact() ? 74 : 92;
        int x = layout.margin();
        int y = 34;

        // Toggling the setting also saves it and relabels the button in place. Turning it on
        // forces a relay health check, and turning it off marks the relay as disabled without
        // contacting it.
        addRenderableWidget(Button.builder(Component.literal(TradeCompassClient.settings().enableOnlineSharing() ? "Sharing On" : "Sharing Off"), button -> {
            TradeCompassClient.settings().enableOnlineSharing(!TradeCompassClient.settings().enableOnlineSharing());
            TradeCompassClient.saveSettings();
            button.setMessage(Component.literal(TradeCompassClient.settings().enableOnlineSharing() ? "Sharing On" : "Sharing Off"));
            if (TradeCompassClient.settings().enableOnlineSharing()) {
                refreshRelayHealth(true);
            } else {
                relayMessage = "Disabled";
                relayHealthy = false;
            }
        }).bounds(x, y, headerButtonWidth, BUTTON_HEIGHT).build());

        addRenderableWidget(Button.builder(Component.literal(TradeCompassClient.settings().allowIncomingShareInvites() ? "Incoming On" : "Incoming Off"), button -> {
            TradeCompassClient.settings().allowIncomingShareInvites(!TradeCompassClient.settings().allowIncomingShareInvites());
            TradeCompassClient.saveSettings();
            button.setMessage(Component.literal(TradeCompassClient.settings().allowIncomingShareInvites() ? "Incoming On" : "Incoming Off"));
        }).bounds(x + headerButtonWidth + 6, y, headerButtonWidth, BUTTON_HEIGHT).build());

        addRenderableWidget(Button.builder(Component.literal(layout.compact() ? "Privacy" : "Privacy Notice"), button -> openPrivacyNotice())
            .bounds(x + (headerButtonWidth + 6) * 2, y, layout.compact() ? 70 : 104, BUTTON_HEIGHT).build());

        // A fresh EditBox is created on each init, so rebuildWidgets() clears any search text. Its
        // width never drops below 48 pixels, even in a very narrow recipient panel.
        playerSearch = addRenderableWidget(new EditBox(
            this.font,
            layout.recipientX() + 10,
            playerSearchY(layout),
            Math.max(48, layout.recipientW() - 20),
            layout.cramped() ? 16 : 20,
            Component.literal("Search players")
        ));
        playerSearch.setSuggestion("Find player");

        addModeButtons(layout);
        addFooterButtons(layout);
        refreshRelayHealth(false);
        // Runs the first automatic poll about ten ticks after the screen opens or is rebuilt,
        // instead of waiting the full interval.
        pollTimer = 10;
    }

    private void addModeButtons(Layout layout) {
        // Buttons wrap into a grid, one per ShareMode constant. With a 568-wide panel and 3
        // columns, each button is (568 - 20 - 8) / 3 = 180 wide, and the five modes fill two rows
        // spaced buttonHeight + 3 apart.
        int columns = modeColumns(layout);
        int x = layout.modeX() + 10;
        int y = layout.modeY() + (layout.cramped() ? 22 : 30);
        int buttonHeight = layout.cramped() ? 18 : BUTTON_HEIGHT;
        int w = Math.max(40, (layout.modeW() - 20 - ((columns - 1) * 4)) / columns);
        int gap = 4;
        for (int i = 0; i < ShareMode.values().length; i++) {
            ShareMode shareMode = ShareMode.values()[i];
            int col = i % columns;
            int row = i / columns;
            // Choosing a mode only changes which list selectedVillagers() returns;
            // manualSelectedKeys is kept, so switching back to Manual restores the earlier picks.
            addRenderableWidget(Button.builder(Component.literal(modeButtonLabel(shareMode)), button -> {
                mode = shareMode;
                status = modeStatus(shareMode);
            }).bounds(x + col * (w + gap), y + row * (buttonHeight + 3), w, buttonHeight).build());
        }
    }

    private void addFooterButtons(Layout layout) {
        int gap = 5;
        // Five equal buttons are centred as a group. At width 854 with margin 22, the group is 560
        // wide, each button is (560 - 20) / 5 = 108, and left = (854 - 560) / 2 = 147. Buttons
        // never shrink below 50, so very narrow screens can push the group past the edges.
        int groupWidth = Math.min(560, width - layout.margin() * 2);
        int buttonWidth = Math.max(50, (groupWidth - gap * 4) / 5);
        int left = (width - (buttonWidth * 5 + gap * 4)) / 2;
        int y = layout.footerTop() + (layout.cramped() ? 16 : 18);

        // The manual check calls the same poll path as the timer, so it is rate-limited in the
        // same way, but it does not require incoming invites to be enabled.
        addRenderableWidget(Button.builder(Component.literal(layout.compact() ? "Check" : "Check Invites"), button -> pollIncomingBackground())
            .bounds(left, y, buttonWidth, BUTTON_HEIGHT).build());
        addRenderableWidget(Button.builder(Component.literal("Send"), button -> sendInvite())
            .bounds(left + buttonWidth + gap, y, buttonWidth, BUTTON_HEIGHT).build());
        addRenderableWidget(Button.builder(Component.literal(layout.compact() ? "Copy" : "Copy Code"), button -> copyShareCode())
            .bounds(left + (buttonWidth + gap) * 2, y, buttonWidth, BUTTON_HEIGHT).build());
        addRenderableWidget(Button.builder(Component.literal(layout.compact() ? "Paste" : "Paste Code"), button -> pasteShareCode())
            .bounds(left + (buttonWidth + gap) * 3, y, buttonWidth, BUTTON_HEIGHT).build());
        addRenderableWidget(Button.builder(Component.literal("Back"), button -> Minecraft.getInstance().setScreen(parent))
            .bounds(left + (buttonWidth + gap) * 4, y, buttonWidth, BUTTON_HEIGHT).build());
    }

    @Override
    public void tick() {
        // Polling pauses completely while either setting is off, and the timer keeps its remaining
        // count until both are on again.
        if (TradeCompassClient.settings().enableOnlineSharing() && TradeCompassClient.settings().allowIncomingShareInvites()) {
            pollTimer--;
            if (pollTimer <= 0) {
                pollIncomingBackground();
                pollTimer = POLL_INTERVAL_TICKS;
            }
        }
    }

    @Override
    public boolean isPauseScreen() {
        // Returning false keeps the game running in singleplayer while this screen is open.
        return false;
    }

    @Override
    public boolean isInGameUi() {
        return true;
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        // Panels are drawn before super.extractRenderState so that the widgets render on top of
        // them.
        Layout layout = layout();
        PremiumGlassUi.drawScreenBackground(graphics, width, height);
        renderHeader(graphics, layout);
        renderRecipientPanel(graphics, layout, mouseX, mouseY);
        renderModePanel(graphics, layout);
        renderVillagerPanel(graphics, layout, mouseX, mouseY);
        renderIncomingInviteBanner(graphics, layout, mouseX, mouseY);
        renderFooter(graphics, layout);
        super.extractRenderState(graphics, mouseX, mouseY, partialTick);
    }

    private void renderHeader(GuiGraphicsExtractor graphics, Layout layout) {
        ScreenTextUtil.drawClipped(graphics, this.font, "Share Villagers", layout.margin(), 10, width - layout.margin() * 2, PremiumGlassUi.TEXT_MAIN);
        ScreenTextUtil.drawClipped(graphics, this.font, "Send selected villagers or import a share code.", layout.margin(), 22, width - layout.margin() * 2, PremiumGlassUi.TEXT_MUTED);
        // The relay status box is skipped below 430 pixels of width, leaving the title and
        // subtitle the full row.
        if (width < 430) {
            return;
        }
        int statusW = Math.min(210, Math.max(120, width / 3));
        int statusX = width - layout.margin() - statusW;
        int statusY = 8;
        PremiumGlassUi.softPanel(graphics, statusX, statusY, statusW, 42);
        String health = TradeCompassClient.settings().enableOnlineSharing()
            ? (relayHealthy ? "Connected" : relayMessage)
            : "Disabled";
        ScreenTextUtil.drawClipped(graphics, this.font, "Relay: " + health, statusX + 8, statusY + 7, statusW - 16, relayHealthy ? 0xFF9DE7B5 : PremiumGlassUi.TEXT_WARN);
        // Elapsed time uses integer division, so 2.9 seconds shows as "2s ago".
        String lastChecked = lastPollMillis == 0 ? "Never" : ((System.currentTimeMillis() - lastPollMillis) / 1000) + "s ago";
        String invites = pendingInvitesCount > 0 ? pendingInvitesCount + " pending" : "None";
        ScreenTextUtil.drawClipped(graphics, this.font, "Invites: " + invites + "  Last: " + lastChecked, statusX + 8, statusY + 22, statusW - 16, PremiumGlassUi.TEXT_DIM);
    }

    private void renderRecipientPanel(GuiGraphicsExtractor graphics, Layout layout, int mouseX, int mouseY) {
        PremiumGlassUi.panel(graphics, layout.recipientX(), layout.recipientY(), layout.recipientW(), layout.recipientH());
        PremiumGlassUi.sectionTitle(graphics, this.font, "RECIPIENT", layout.recipientX() + 10, layout.recipientY() + 10, layout.recipientW() - 20);
        // Panels under 50 pixels tall show only their title; the cramped compact layout caps the
        // recipient panel at 46, so the list never appears there.
        if (layout.recipientH() < 50) {
            return;
        }
        int listTop = playerListTop(layout);
        int listBottom = layout.recipientY() + layout.recipientH() - 8;
        List<PlayerIdentity> visible = visiblePlayers();
        // The player list has no scrolling. With a 358-tall panel, the list runs from 126 to 416,
        // which gives 290 / 24 = 12 rows, and matching players beyond that are not drawn or
        // clickable.
        int rows = Math.max(0, (listBottom - listTop) / ROW_HEIGHT);
        if (visible.isEmpty()) {
            ScreenTextUtil.drawClipped(graphics, this.font, "No players found", layout.recipientX() + 12, listTop + 6, layout.recipientW() - 24, PremiumGlassUi.TEXT_DIM);
            return;
        }
        for (int i = 0; i < rows && i < visible.size(); i++) {
            PlayerIdentity player = visible.get(i);
            int y = listTop + i * ROW_HEIGHT;
            // Players are matched by UUID, so a recipient stays highlighted even though
            // refreshPlayers creates new identity objects.
            boolean selected = selectedPlayer != null && selectedPlayer.uuid().equals(player.uuid());
            boolean hover = mouseX >= layout.recipientX() + 8 && mouseX <= layout.recipientX() + layout.recipientW() - 8
                && mouseY >= y && mouseY < y + ROW_HEIGHT - 4;
            PremiumGlassUi.card(graphics, layout.recipientX() + 8, y, layout.recipientW() - 16, ROW_HEIGHT - 4, hover, selected);
            ScreenTextUtil.drawClipped(graphics, this.font, player.name(), layout.recipientX() + 18, y + 7, layout.recipientW() - 36, selected ? -1 : PremiumGlassUi.TEXT_MAIN);
        }
    }

    private void renderModePanel(GuiGraphicsExtractor graphics, Layout layout) {
        PremiumGlassUi.panel(graphics, layout.modeX(), layout.modeY(), layout.modeW(), layout.modeH());
        PremiumGlassUi.sectionTitle(graphics, this.font, "SHARE", layout.modeX() + 10, layout.modeY() + 10, layout.modeW() - 20);
        List<MerchantRecord> selected = selectedVillagers();
        if (!layout.cramped()) {
            String summary = selected.size() + " villagers, " + tradeCount(selected) + " trades";
            // The summary starts a quarter of the panel width in, limited to 58–84 pixels; a
            // 568-wide panel gives min(84, 142) = 84.
            int summaryX = layout.modeX() + Math.min(84, Math.max(58, layout.modeW() / 4));
            ScreenTextUtil.drawClipped(graphics, this.font, summary, summaryX, layout.modeY() + 10, layout.modeX() + layout.modeW() - summaryX - 10, PremiumGlassUi.TEXT_ACCENT);
        }
    }

    private void renderVillagerPanel(GuiGraphicsExtractor graphics, Layout layout, int mouseX, int mouseY) {
        // A compact layout can leave zero height for this panel once the recipient and mode panels
        // are placed, so nothing is drawn at all in that case.
        if (layout.villagerH() <= 0) {
            return;
        }
        PremiumGlassUi.panel(graphics, layout.villagerX(), layout.villagerY(), layout.villagerW(), layout.villagerH());
        PremiumGlassUi.sectionTitle(graphics, this.font, "VILLAGERS", layout.villagerX() + 10, layout.villagerY() + 10, layout.villagerW() - 20);
        if (layout.villagerH() < 42) {
            return;
        }
        String hint = mode == ShareMode.MANUAL_SELECTION ? "Click rows to include them." : modeStatus(mode);
        ScreenTextUtil.drawClipped(graphics, this.font, hint, layout.villagerX() + 10, layout.villagerY() + 25, layout.villagerW() - 20, PremiumGlassUi.TEXT_DIM);
        List<MerchantRecord> all = TradeCompassClient.database().merchantList();
        List<MerchantRecord> selected = selectedVillagers();
        // This row geometry is repeated in mouseClicked and must stay identical there, or clicks
        // will toggle a different row than the one drawn.
        int listTop = layout.villagerY() + (layout.cramped() ? 28 : 42);
        int listBottom = layout.villagerY() + layout.villagerH() - 8;
        // At least one row is always assumed. For example, villagerY 156 with height 268 gives a
        // list from 198 to 416, so 218 / 24 = 9 rows.
        int rows = Math.max(1, (listBottom - listTop) / ROW_HEIGHT);
        // Clamps the scroll so the last page stays full: with 20 villagers and 9 rows, the offset
        // stays between 0 and 11.
        villagerScroll = Math.max(0, Math.min(villagerScroll, Math.max(0, all.size() - rows)));
        if (all.isEmpty()) {
            ScreenTextUtil.drawClipped(graphics, this.font, "No saved villagers yet", layout.villagerX() + 12, listTop + 6, layout.villagerW() - 24, PremiumGlassUi.TEXT_DIM);
            return;
        }
        for (int row = 0; row < rows && row + villagerScroll < all.size(); row++) {
            MerchantRecord merchant = all.get(row + villagerScroll);
            int y = listTop + row * ROW_HEIGHT;
            // In modes other than Manual, the highlight shows which records that mode would share,
            // such as every favorite. This relies on MerchantRecord equality.
            boolean included = selected.contains(merchant);
            boolean hover = mouseX >= layout.villagerX() + 8 && mouseX <= layout.villagerX() + layout.villagerW() - 8
                && mouseY >= y && mouseY < y + ROW_HEIGHT - 4;
            PremiumGlassUi.card(graphics, layout.villagerX() + 8, y, layout.villagerW() - 16, ROW_HEIGHT - 4, hover, included);
            drawSelectionBox(graphics, layout.villagerX() + 18, y + 6, included);
            // The title leaves 98 pixels of the row free for the check box on the left and the
            // trade count on the right.
            ScreenTextUtil.drawClipped(graphics, this.font, titleFor(merchant), layout.villagerX() + 36, y + 5, layout.villagerW() - 98, included ? -1 : PremiumGlassUi.TEXT_MAIN);
            String count = merchant.offers().size() + " tr";
            graphics.text(this.font, count, layout.villagerX() + layout.villagerW() - 20 - this.font.width(count), y + 7, PremiumGlassUi.TEXT_DIM, false);
        }
        renderVillagerScroll(graphics, layout, rows, all.size(), listTop, listBottom);
    }

    private void drawSelectionBox(GuiGraphicsExtractor graphics, int x, int y, boolean selected) {
        // A 10-by-10 box. When selected, the three fills below draw a small check mark inside it.
        graphics.fill(x, y, x + 10, y + 10, selected ? 0xAA64CFFF : 0x30243648);
        graphics.outline(x, y, 10, 10, selected ? PremiumGlassUi.BORDER_ACCENT : PremiumGlassUi.BORDER_SOFT);
        if (selected) {
            graphics.fill(x + 2, y + 5, x + 4, y + 7, -1);
            graphics.fill(x + 4, y + 7, x + 8, y + 9, -1);
            graphics.fill(x + 7, y + 3, x + 9, y + 8, -1);
        }
    }

    private void renderVillagerScroll(GuiGraphicsExtractor graphics, Layout layout, int rows, int total, int top, int bottom) {
        // The scrollbar only appears when there are more records than visible rows.
        if (total <= rows) {
            return;
        }
        int maxScroll = Math.max(1, total - rows);
        int barHeight = bottom - top;
        // The thumb is proportional to the visible fraction but never shorter than 14. For 9 rows
        // of 20 records on a 218-pixel bar, it is 218 * 9 / 20 = 98 tall. At the maximum offset of
        // 11, thumbY = top + 120 * 11 / 11, so it ends exactly at the bottom.
        int thumbHeight = Math.max(14, barHeight * rows / total);
        int thumbY = top + (barHeight - thumbHeight) * villagerScroll / maxScroll;
        int x = layout.villagerX() + layout.villagerW() - 6;
        graphics.fill(x, top, x + 2, bottom, 0x335D7187);
        graphics.fill(x, thumbY, x + 2, thumbY + thumbHeight, 0xCC6CB6FF);
    }

    private void renderIncomingInviteBanner(GuiGraphicsExtractor graphics, Layout layout, int mouseX, int mouseY) {
        // The banner area only exists in the layout while an invite is pending, because layout()
        // gives it a height of 0 otherwise.
        ShareInviteRequest invite = TradeCompassClient.pendingShareInvite();
        if (invite == null) {
            return;
        }
        boolean hover = mouseX >= layout.bannerX() && mouseX <= layout.bannerX() + layout.bannerW()
            && mouseY >= layout.bannerY() && mouseY <= layout.bannerY() + layout.bannerH();
        PremiumGlassUi.warnPanel(graphics, layout.bannerX(), layout.bannerY(), layout.bannerW(), layout.bannerH());
        String title = "Invite from " + invite.from.name();
        ScreenTextUtil.drawClipped(graphics, this.font, title, layout.bannerX() + 10, layout.bannerY() + 8, layout.bannerW() - 20, PremiumGlassUi.TEXT_WARN);
        String details = invite.selectedVillagerCount + " villagers, " + invite.selectedTradeCount + " trades" + (hover ? "  -  Click to review" : "");
        ScreenTextUtil.drawClipped(graphics, this.font, details, layout.bannerX() + 10, layout.bannerY() + 22, layout.bannerW() - 20, PremiumGlassUi.TEXT_MAIN);
    }

    private void renderFooter(GuiGraphicsExtractor graphics, Layout layout) {
        PremiumGlassUi.drawFooterBand(graphics, this.width, layout.footerTop());
        int lineY = layout.footerTop() + 5;
        ScreenTextUtil.drawClipped(graphics, this.font, status, layout.margin(), lineY, width - layout.margin() * 2, PremiumGlassUi.TEXT_ACCENT);
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        // Widgets get the click first, so buttons and the search box take priority over the banner
        // and the list rows beneath them.
        if (super.mouseClicked(event, doubleClick)) {
            return true;
        }
        Layout layout = layout();
        // The banner is checked before the lists because it occupies space the villager panel
        // would otherwise reach down into.
        if (TradeCompassClient.pendingShareInvite() != null
            && event.x() >= layout.bannerX() && event.x() <= layout.bannerX() + layout.bannerW()
            && event.y() >= layout.bannerY() && event.y() <= layout.bannerY() + layout.bannerH()) {
            openReceiverRequest();
            return true;
        }

        int playerTop = playerListTop(layout);
        int playerBottom = layout.recipientY() + layout.recipientH() - 8;
        // The same row arithmetic as renderRecipientPanel, so only drawn rows can be clicked.
        int playerRows = Math.max(0, (playerBottom - playerTop) / ROW_HEIGHT);
        List<PlayerIdentity> visible = visiblePlayers();
        for (int i = 0; i < playerRows && i < visible.size(); i++) {
            int y = playerTop + i * ROW_HEIGHT;
            if (event.x() >= layout.recipientX() + 8 && event.x() <= layout.recipientX() + layout.recipientW() - 8
                && event.y() >= y && event.y() <= y + ROW_HEIGHT - 4) {
                selectedPlayer = visible.get(i);
                status = "Recipient set to " + selectedPlayer.name();
                return true;
            }
        }

        int listTop = layout.villagerY() + (layout.cramped() ? 28 : 42);
        int listBottom = layout.villagerY() + layout.villagerH() - 8;
        int rows = Math.max(1, (listBottom - listTop) / ROW_HEIGHT);
        // Floor division so clicks above the list give a negative row
        int row = Math.floorDiv((int) event.y() - listTop, ROW_HEIGHT);
        List<MerchantRecord> all = TradeCompassClient.database().merchantList();
        // Villager rows only respond in Manual mode; in other modes the click falls through and
        // returns false.
        if (mode == ShareMode.MANUAL_SELECTION
            && event.x() >= layout.villagerX() + 8 && event.x() <= layout.villagerX() + layout.villagerW() - 8
            && row >= 0 && row < rows && row + villagerScroll < all.size()) {
            MerchantRecord merchant = all.get(row + villagerScroll);
            // Set.remove returning false means the key was absent, so a click either removes or
            // adds it, which makes one click a toggle.
            if (!manualSelectedKeys.remove(merchant.merchantKey())) {
                manualSelectedKeys.add(merchant.merchantKey());
            }
            status = selectedVillagers().size() + " villagers selected.";
            return true;
        }
        return false;
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double horizontalAmount, double verticalAmount) {
        Layout layout = layout();
        // Any scroll over the villager panel is consumed. Only the direction is used, so each
        // notch moves exactly one row: a positive vertical amount scrolls up and a negative one
        // scrolls down.
        if (mouseX >= layout.villagerX() && mouseX <= layout.villagerX() + layout.villagerW()
            && mouseY >= layout.villagerY() && mouseY <= layout.villagerY() + layout.villagerH()) {
            villagerScroll = Math.max(0, villagerScroll - (int) Math.signum(verticalAmount));
            return true;
        }
        return super.mouseScrolled(mouseX, mouseY, horizontalAmount, verticalAmount);
    }

    private void pollIncomingBackground() {
        if (!TradeCompassClient.settings().enableOnlineSharing()) {
            status = "Online sharing is disabled.";
            return;
        }
        // ShareRelayClient keeps its own rate limit, and when it refuses, the status shows how
        // many seconds remain.
        if (!ShareRelayClient.canPollIncomingNow()) {
            status = "Check again in " + ShareRelayClient.incomingPollRemainingSeconds() + "s.";
            return;
        }
        PlayerIdentity self = currentPlayer();
        // Without a valid local identity the poll stops silently, with the status left unchanged.
        if (!self.valid()) {
            return;
        }
        status = "Checking invites...";
        // The hash is derived from the loaded world key, so the relay query is tied to the world
        // currently loaded.
        String serverHash = SharePayloadBuilder.databaseHash(TradeCompassClient.loadedWorldKey());
        new ShareRelayClient(TradeCompassClient.settings().relayUrl()).pollIncoming(self, serverHash).whenComplete((response, error) ->
            Minecraft.getInstance().execute(() -> {
                lastPollMillis = System.currentTimeMillis();
                // An invite is treated as new when there was none before or its shareId differs.
                // Only then is rebuildWidgets() called, because the banner changes the layout and
                // the widgets were positioned at init time.
                if (error == null && response != null && response.invite != null) {
                    boolean changed = TradeCompassClient.pendingShareInvite() == null
                        || !TradeCompassClient.pendingShareInvite().shareId.equals(response.invite.shareId);
                    TradeCompassClient.setPendingShareInvite(response.invite);
                    pendingInvitesCount = 1;
                    status = "Invite received from " + response.invite.from.name();
                    if (changed) {
                        rebuildWidgets();
                    }
                } else if (error == null) {
                    boolean changed = pendingInvitesCount > 0;
                    pendingInvitesCount = 0;
                    status = "No new invites.";
                    if (changed) {
                        rebuildWidgets();
                    }
                } else {
                    // Failures keep the current invite and counter, and only report an error
                    // message.
                    status = ShareRelayClient.userMessage(error, "Invite check failed.");
                }
            })
        );
    }

    private void openReceiverRequest() {
        ShareInviteRequest invite = TradeCompassClient.pendingShareInvite();
        if (invite != null) {
            Minecraft.getInstance().setScreen(new ReceiverRequestScreen(this, invite));
        }
    }

    private void sendInvite() {
        // Both checks run before buildPayload, so an invite needs sharing turned on, a recipient,
        // and at least one selected villager.
        if (!TradeCompassClient.settings().enableOnlineSharing()) {
            status = "Online sharing is disabled.";
            return;
        }
        if (selectedPlayer == null) {
            status = "Select a recipient first.";
            return;
        }
        SharePayload payload = buildPayload();
        if (payload != null) {
            // The payload goes to a confirmation screen first; this screen does not send anything
            // to the relay itself.
            Minecraft.getInstance().setScreen(new OnlineShareWarningScreen(this, payload));
        }
    }

    private void copyShareCode() {
        SharePayload payload = buildPayload();
        if (payload == null) {
            return;
        }
        try {
            // Any failure while encoding the code or setting the clipboard is shown in the status
            // line.
            Minecraft.getInstance().keyboardHandler.setClipboard(SharePayloadCodec.toShareCode(payload));
            status = "Share code copied.";
        } catch (Exception exception) {
            status = "Copy failed: " + exception.getMessage();
        }
    }

    private void pasteShareCode() {
        String code = Minecraft.getInstance().keyboardHandler.getClipboard();
        try {
            // Every decoding failure, including an empty clipboard, leads to the same generic
            // message, and a decoded payload goes to a preview screen rather than being imported
            // directly.
            SharePayload payload = SharePayloadCodec.fromShareCode(code);
            Minecraft.getInstance().setScreen(new SharePreviewScreen(this, payload));
        } catch (Exception exception) {
            status = "Clipboard does not contain a valid share code.";
        }
    }

    private void refreshRelayHealth(boolean force) {
        // Nothing is checked while sharing is off; the toggle button sets the offline message
        // itself.
        if (!TradeCompassClient.settings().enableOnlineSharing()) {
            return;
        }
        new ShareRelayClient(TradeCompassClient.settings().relayUrl()).health(force).whenComplete((health, error) ->
            Minecraft.getInstance().execute(() -> {
                // Only an explicit ok flag counts as connected. Errors, null responses and not-ok
                // responses all show as "Offline".
                if (error == null && health != null && health.ok) {
                    relayHealthy = true;
                    relayMessage = "Connected";
                } else {
                    relayHealthy = false;
                    relayMessage = "Offline";
                }
            })
        );
    }

    private SharePayload buildPayload() {
        List<MerchantRecord> selected = selectedVillagers();
        // This status is the only feedback when the selection is empty; callers then just stop.
        if (selected.isEmpty()) {
            status = "No villagers selected.";
            return null;
        }
        PlayerIdentity self = currentPlayer();
        // The copy path needs no recipient, so an empty identity stands in for the target when
        // none is chosen.
        PlayerIdentity target = selectedPlayer != null ? selectedPlayer : new PlayerIdentity("", "");
        return SharePayloadBuilder.build(selected, self, target, TradeCompassClient.loadedWorldKey(), TradeCompassClient.settings());
    }

    private List<MerchantRecord> selectedVillagers() {
        List<MerchantRecord> all = TradeCompassClient.database().merchantList();
        // Each mode builds its list fresh from current data. The lists from streams and List.of
        // cannot be modified, and the ALL_SAVED case returns the database list itself. The switch
        // has no default, so a new ShareMode constant needs a case here as well.
        return switch (mode) {
            case MANUAL_SELECTION -> all.stream().filter(m -> manualSelectedKeys.contains(m.merchantKey())).toList();
            case ALL_FAVORITES -> all.stream().filter(MerchantRecord::favorite).toList();
            // With no current target selected, Target mode yields an empty list, which
            // buildPayload reports as "No villagers selected."
            case CURRENT_TARGET -> TradeCompassClient.selectedResult() == null ? List.of() : List.of(TradeCompassClient.selectedResult().merchant());
            case CURRENT_SEARCH_RESULTS -> TradeCompassScreen.lastSearchMerchantsSnapshot();
            case ALL_SAVED -> all;
        };
    }

    private void refreshPlayers() {
        players.clear();
        Minecraft client = Minecraft.getInstance();
        // Outside a world the list stays empty, which renders as "No players found".
        if (client.level == null || client.player == null) {
            return;
        }
        for (AbstractClientPlayer player : client.level.players()) {
            // The local player is excluded by UUID, so you cannot pick yourself as a recipient.
            if (!player.getUUID().equals(client.player.getUUID())) {
                players.add(new PlayerIdentity(player.getName().getString(), player.getUUID().toString()));
            }
        }
    }

    private List<PlayerIdentity> visiblePlayers() {
        // Before init creates the search box, every player is visible. Lowercasing with
        // Locale.ROOT keeps the case-insensitive substring match independent of the system
        // language.
        String query = playerSearch == null ? "" : playerSearch.getValue().toLowerCase(Locale.ROOT).trim();
        return players.stream()
            .filter(player -> query.isBlank() || player.name().toLowerCase(Locale.ROOT).contains(query))
            .toList();
    }

    private PlayerIdentity currentPlayer() {
        Minecraft client = Minecraft.getInstance();
        if (client.player == null) {
            // Callers that need a real sender, such as pollIncomingBackground, check valid() on
            // this result.
            return new PlayerIdentity("", "");
        }
        return new PlayerIdentity(client.player.getName().getString(), client.player.getUUID().toString());
    }

    private int tradeCount(List<MerchantRecord> merchants) {
        return merchants.stream().mapToInt(merchant -> merchant.offers().size()).sum();
    }

    private String titleFor(MerchantRecord merchant) {
        // Unnamed villagers show only their profession; named ones show the name with the
        // profession in parentheses, and both are followed by the coordinates.
        String name = merchant.villagerName().isBlank() ? merchant.profession() : merchant.villagerName() + " (" + merchant.profession() + ")";
        return name + "  -  " + merchant.coordinatesText();
    }

    private String modeButtonLabel(ShareMode shareMode) {
        // Short labels fit the narrow mode buttons, while modeStatus gives the longer wording for
        // the status line and hint.
        return switch (shareMode) {
            case MANUAL_SELECTION -> "Manual";
            case CURRENT_TARGET -> "Target";
            case CURRENT_SEARCH_RESULTS -> "Search";
            case ALL_FAVORITES -> "Favorites";
            case ALL_SAVED -> "All Saved";
        };
    }

    private String modeStatus(ShareMode shareMode) {
        return switch (shareMode) {
            case MANUAL_SELECTION -> "Manual selection";
            case CURRENT_TARGET -> "Current target";
            case CURRENT_SEARCH_RESULTS -> "Current search results";
            case ALL_FAVORITES -> "All favorites";
            case ALL_SAVED -> "All saved villagers";
        };
    }

    private void openPrivacyNotice() {
        // The notice is not opened here; its address is only copied to the clipboard.
        Minecraft.getInstance().keyboardHandler.setClipboard("https://docs.example/privacy-notice.md");
        status = "Privacy link copied.";
    }

    /**
     * Shared by the render and click code, so the list offsets stay identical in both.
     */
    private int playerListTop(Layout layout) {
        return layout.recipientY() + (layout.cramped() ? 42 : 60);
    }

    private int playerSearchY(Layout layout) {
        return layout.recipientY() + (layout.cramped() ? 23 : 32);
    }

    private int modeColumns(Layout layout) {
        // Cramped panels use a single row of five buttons when they are wide enough, and otherwise
        // wrap to three columns.
        if (layout.cramped()) {
            return layout.modeW() >= 270 ? 5 : 3;
        }
        return layout.compact() ? 2 : 3;
    }

    private Layout layout() {
        // Example for an 854 by 480 screen: margin = max(12, min(22, 32)) = 22, it is not cramped,
        // the gap is 12, and it is not compact. footerTop = 432, and with no invite the content
        // runs from 66 to 424.
        int margin = Math.max(12, Math.min(22, width / 26));
        boolean cramped = height < 300;
        int gap = cramped ? 6 : width < 520 ? 8 : 12;
        boolean compact = width < 560;
        int footerTop = height - (cramped ? 42 : 48);
        int bannerH = TradeCompassClient.pendingShareInvite() == null ? 0 : (cramped ? 32 : 38);
        // With no invite, bannerH is 0 and the banner collapses onto the footer top, so the
        // content extends down to footerTop - 8.
        int bannerY = footerTop - bannerH - (bannerH == 0 ? 0 : 8);
        int contentTop = cramped ? 58 : 66;
        int contentBottom = bannerH == 0 ? footerTop - 8 : bannerY - 8;
        if (compact) {
            // Compact layouts stack the three panels at full width. For 400 by 250: margin 15, gap
            // 6, content 58–200, recipientH = min(46, max(40, 47)) = 46, modeY 110, villagerY 162
            // and villagerH 38, which is too short for villager rows.
            int fullW = width - margin * 2;
            int availableH = Math.max(0, contentBottom - contentTop);
            int recipientH = cramped
                ? Math.min(46, Math.max(40, availableH / 3))
                : Math.min(104, Math.max(78, availableH / 3));
            int modeH = cramped ? 46 : 92;
            int recipientY = contentTop;
            int modeY = recipientY + recipientH + gap;
            int villagerY = modeY + modeH + gap;
            return new Layout(
                margin, gap, true,
                margin, recipientY, fullW, recipientH,
                margin, modeY, fullW, modeH,
                margin, villagerY, fullW, Math.max(0, contentBottom - villagerY),
                margin, bannerY, fullW, bannerH, footerTop,
                cramped
            );
        }

        int fullW = width - margin * 2;
        // On wide screens the recipient column takes a third of the width, limited to 160–230, and
        // the mode and villager panels share the right side. At 854 wide: recipientW 230, rightX
        // 264, rightW 568, villagerY 156.
        int recipientW = Math.min(230, Math.max(160, fullW / 3));
        int rightX = margin + recipientW + gap;
        int rightW = width - margin - rightX;
        int modeH = 78;
        int villagerY = contentTop + modeH + gap;
        return new Layout(
            margin, gap, false,
            margin, contentTop, recipientW, Math.max(120, contentBottom - contentTop),
            rightX, contentTop, rightW, modeH,
            rightX, villagerY, rightW, Math.max(90, contentBottom - villagerY),
            margin, bannerY, fullW, bannerH, footerTop,
            cramped
        );
    }

    /**
     * An immutable snapshot of every rectangle on the screen. It is built again on each call to
     * layout() instead of being stored, so resizes and invite changes take effect right away.
     */
    private record Layout(
        int margin,
        int gap,
        boolean compact,
        int recipientX,
        int recipientY,
        int recipientW,
        int recipientH,
        int modeX,
        int modeY,
        int modeW,
        int modeH,
        int villagerX,
        int villagerY,
        int villagerW,
        int villagerH,
        int bannerX,
        int bannerY,
        int bannerW,
        int bannerH,
        int footerTop,
        boolean cramped
    ) {
    }
}
