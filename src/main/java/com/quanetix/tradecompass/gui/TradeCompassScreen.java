/*
 * Shows a searchable list of the saved villager trades, lets the player pick one as the current
 * target, and links to the sharing and data screens. Typing in the search box calls search, which
 * rebuilds the results list and the static lastSearchMerchants snapshot from the client database.
 * Rendering and clicks then read results through the shared scroll offset. The picked result is
 * kept by TradeCompassClient, so it outlives the screen, and it is highlighted only when it equals
 * a listed row.
 */
package com.quanetix.tradecompass.gui;

import com.quanetix.tradecompass.TradeCompassClient;
import com.quanetix.tradecompass.data.MerchantRecord;
import com.quanetix.tradecompass.data.TradeOfferRecord;
import com.quanetix.tradecompass.data.TradeSearchResult;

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
import net.minecraft.network.chat.Component;

public class TradeCompassScreen extends Screen {
    /**
     * Height of one result row, including a 2 px gap under each card; the click, hover and
     * row-count maths all use it.
     */
    private static final int ROW_HEIGHT = 26;
    private static final int BUTTON_HEIGHT = 20;
    /**
     * Static so other classes can read, through lastSearchMerchantsSnapshot, the villagers behind
     * the last search even after this screen closes; search replaces it with an unmodifiable copy.
     */
    private static List<MerchantRecord> lastSearchMerchants = List.of();

    /**
     * One entry per matching offer, so a villager appears once per matching trade; cleared and
     * refilled on each search.
     */
    private final List<TradeSearchResult> results = new ArrayList<>();
    private String query = "";
    /**
     * Index of the first visible result; it is clamped to a valid range only when the list is
     * drawn.
     */
    private int scroll;

    public TradeCompassScreen() {
        super(Component.literal("Trade Compass"));
    }

    /**
     * Returns the shared list itself: the villagers from the most recent search, in database
     * order, each listed once.
     */
    public static List<MerchantRecord> lastSearchMerchantsSnapshot() {
        return lastSearchMerchants;
    }

    @Override
    protected void init() {
        int margin = margin();
        EditBox searchBox = addRenderableWidget(new EditBox(font, margin, 64, width - margin * 2, BUTTON_HEIGHT, Component.literal("Search trades")));
        searchBox.setSuggestion("Search items, enchantments or villagers");
        // The responder is set before the old query is restored, so setValue runs search again and
        // the results are rebuilt each time init runs, such as after a resize or on return from a
        // sub-screen; on first open the empty query matches every offer whose output has a name or
        // id.
        searchBox.setResponder(this::search);
        searchBox.setValue(query);
        int gap = 8;
        // Three equal buttons with two 8 px gaps, centred in at most 420 px: at width 854 each is
        // (420 - 16) / 3 = 134 px wide and the group starts at x 217; at width 300 the group is
        // 264 px and each button is 82 px.
        int groupWidth = Math.min(420, width - 36);
        int buttonWidth = (groupWidth - gap * 2) / 3;
        int left = (width - groupWidth) / 2;
        int y = height - 30;
        addRenderableWidget(Button.builder(Component.literal("Share Villagers"), button -> Minecraft.getInstance().setScreen(new ShareVillagersScreen(this)))
                .bounds(left, y, buttonWidth, BUTTON_HEIGHT)
                .build());
        addRenderableWidget(Button.builder(Component.literal("Data Manager"), button -> Minecraft.getInstance().setScreen(new DataManagerScreen(this)))
                .bounds(left + buttonWidth + gap, y, buttonWidth, BUTTON_HEIGHT)
                .build());
        // Setting a null screen closes this one and returns to the game.
        addRenderableWidget(Button.builder(Component.literal("Close"), button -> Minecraft.getInstance().setScreen(null))
                .bounds(left + (buttonWidth + gap) * 2, y, buttonWidth, BUTTON_HEIGHT)
                .build());
    }

    @Override
    public boolean isInGameUi() {
        return true;
    }

    /**
     * Matches case-insensitively on the trimmed, lower-cased query. When the names setting is on,
     * a villager whose name or profession matches contributes all its offers; otherwise each offer
     * must match on output name, item id or one of its enchantment strings.
     */
    private void search(String value) {
        query = value;
        String needle = value.toLowerCase(Locale.ROOT).trim();
        boolean names = TradeCompassClient.settings().showVillagerNamesInSearch();
        // Insertion-ordered set, so a villager with several matching offers is stored once, in
        // database order.
        Set<MerchantRecord> merchants = new LinkedHashSet<>();
        results.clear();
        for (MerchantRecord merchant : TradeCompassClient.database().merchantList()) {
            boolean merchantMatches = names && (contains(merchant.villagerName(), needle) || contains(merchant.profession(), needle));
            for (TradeOfferRecord offer : merchant.offers()) {
                if (merchantMatches || contains(offer.output().name(), needle) || contains(offer.output().itemId(), needle)
                        || offer.outputEnchantments().stream().anyMatch(enchantment -> contains(enchantment, needle))) {
                    results.add(new TradeSearchResult(merchant, offer));
                    merchants.add(merchant);
                }
            }
        }
        lastSearchMerchants = List.copyOf(merchants);
        // Back to the top, because the old offset may point past the new, shorter list.
        scroll = 0;
    }

    /**
     * Null text never matches; callers pass a needle that is already lower-cased and trimmed, so
     * only the text is lower-cased here.
     */
    private static boolean contains(String text, String needle) {
        return text != null && text.toLowerCase(Locale.ROOT).contains(needle);
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        // The band at height - 42 sits behind the buttons at height - 30 and is drawn before
        // everything else.
        PremiumGlassUi.drawScreenBackground(graphics, width, height);
        PremiumGlassUi.drawFooterBand(graphics, width, height - 42);
        int margin = margin();
        TradeSearchResult target = TradeCompassClient.selectedResult();
        ScreenTextUtil.drawClipped(graphics, font, "Trade Compass", margin, 13, width - margin * 2, PremiumGlassUi.TEXT_MAIN);
        ScreenTextUtil.drawClipped(graphics, font, "Search the trades saved in this world.", margin, 27, width - margin * 2, PremiumGlassUi.TEXT_MUTED);
        // The selection is read from TradeCompassClient on every frame, so a pick made on this
        // screen shows here at once.
        ScreenTextUtil.drawClipped(graphics, font, target == null ? "No target picked." : "Target: " + offerText(target.offer()) + " from " + villagerText(target.merchant()),
                margin, 43, width - margin * 2, PremiumGlassUi.TEXT_ACCENT);
        renderResults(graphics, mouseX, mouseY);
        // Called last so the search box and buttons are drawn over the panel.
        super.extractRenderState(graphics, mouseX, mouseY, partialTick);
    }

    private void renderResults(GuiGraphicsExtractor graphics, int mouseX, int mouseY) {
        int left = margin();
        int right = width - margin();
        int top = listTop();
        // The panel extends 4 px above the first row and 4 px below listBottom.
        PremiumGlassUi.panel(graphics, left, top - 4, right - left, listBottom() - top + 8);
        if (results.isEmpty()) {
            ScreenTextUtil.drawClipped(graphics, font, "No saved trades match.", left + 12, top + 8, right - left - 24, PremiumGlassUi.TEXT_DIM);
            return;
        }
        // Clamped here rather than when scrolling: with 10 results and 4 visible rows the offset
        // stays within 0 to 6; with fewer results than rows, size minus rows is negative and the
        // max makes it 0.
        scroll = Math.max(0, Math.min(scroll, results.size() - visibleRows()));
        // Stops early when the last page is not full.
        for (int row = 0; row < visibleRows() && row + scroll < results.size(); row++) {
            TradeSearchResult result = results.get(row + scroll);
            int y = top + row * ROW_HEIGHT;
            // The hover box uses the card's 8 px side inset and leaves out the 2 px gap under each
            // row.
            boolean hover = mouseX >= left + 8 && mouseX <= right - 8 && mouseY >= y && mouseY < y + ROW_HEIGHT - 2;
            PremiumGlassUi.card(graphics, left + 8, y, right - left - 16, ROW_HEIGHT - 2, hover, result.equals(TradeCompassClient.selectedResult()));
            ScreenTextUtil.drawClipped(graphics, font, offerText(result.offer()), left + 16, y + 3, right - left - 32, PremiumGlassUi.TEXT_MAIN);
            ScreenTextUtil.drawClipped(graphics, font, villagerText(result.merchant()), left + 16, y + 13, right - left - 32, PremiumGlassUi.TEXT_MUTED);
        }
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        // Widgets get the click first, so a click on the search box or a button never selects a
        // row.
        if (super.mouseClicked(event, doubleClick)) {
            return true;
        }
        // floorDiv keeps clicks above the list negative: at y 80, (80 - 92) / 26 floors to -1 and
        // is rejected, where plain division would truncate to row 0. At y 130 the row is 38 / 26 =
        // 1, the second visible result.
        int row = Math.floorDiv((int) event.y() - listTop(), ROW_HEIGHT);
        if (event.x() >= margin() + 8 && event.x() <= width - margin() - 8
                && row >= 0 && row < visibleRows() && row + scroll < results.size()) {
            TradeCompassClient.selectResult(results.get(row + scroll));
            return true;
        }
        return false;
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double horizontalAmount, double verticalAmount) {
        // Moves one row per wheel event whatever its size, and a positive amount (scrolling up)
        // moves toward the top. Only the lower bound is applied here; renderResults applies the
        // upper one.
        scroll = Math.max(0, scroll - (int) Math.signum(verticalAmount));
        return true;
    }

    private static String offerText(TradeOfferRecord offer) {
        // Produces text like "1 Enchanted Book (Mending) for 12 Emerald + 1 Book"; the second
        // price item is added only when its count is above zero.
        String output = offer.output().count() + " " + offer.output().name();
        if (!offer.outputEnchantments().isEmpty()) {
            output += " (" + String.join(", ", offer.outputEnchantments()) + ")";
        }
        String price = offer.inputOne().count() + " " + offer.inputOne().name();
        if (offer.inputTwo().count() > 0) {
            price += " + " + offer.inputTwo().count() + " " + offer.inputTwo().name();
        }
        return output + " for " + price;
    }

    private static String villagerText(MerchantRecord merchant) {
        // A blank name falls back to the profession alone, otherwise "Name (profession)"; the
        // coordinates follow after a spaced dash.
        String name = merchant.villagerName().isBlank() ? merchant.profession() : merchant.villagerName() + " (" + merchant.profession() + ")";
        return name + "  -  " + merchant.coordinatesText();
    }

    private int margin() {
        // Uses width / 18, kept between 14 and 24: width 320 gives 17, and width 854 gives 47,
        // which is capped to 24.
        return Math.max(14, Math.min(24, width / 18));
    }

    private int listTop() {
        // Fixed start just below the search box, which ends at 64 + 20 = 84.
        return 92;
    }

    private int listBottom() {
        // Leaves room for the footer band drawn at height - 42.
        return height - 50;
    }

    private int visibleRows() {
        // At least one row even on very short screens; height 240 gives (190 - 92) / 26 = 3 rows.
        return Math.max(1, (listBottom() - listTop()) / ROW_HEIGHT);
    }
}
