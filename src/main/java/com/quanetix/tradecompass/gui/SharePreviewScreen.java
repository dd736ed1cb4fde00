/*
 * Shows a received share payload before it is applied: the sender, counts and a scrollable list of
 * its villagers, with buttons to run the validator, merge the share into the loaded world, replace
 * all data with it, or go back. Both import paths go through ShareImportService, which builds a
 * result first and then applies it. Every outcome, failures included, is written to the status
 * paragraph above the footer.
 */
package com.quanetix.tradecompass.gui;

import com.quanetix.tradecompass.TradeCompassClient;
import com.quanetix.tradecompass.online.ShareImportService;
import com.quanetix.tradecompass.online.SharePayload;
import com.quanetix.tradecompass.online.SharePayloadValidator;
import com.quanetix.tradecompass.online.ShareValidationException;
import com.quanetix.tradecompass.online.SharedVillagerDto;

import java.io.IOException;
import java.io.UncheckedIOException;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public class SharePreviewScreen extends Screen {
    private static final int ROW_HEIGHT = 20;
    private static final int BUTTON_HEIGHT = 20;

    private final Screen parent;
    private final SharePayload payload;
    /**
     * Shown until a button press replaces it.
     */
    private String status = "Review the share, then import it or go back.";
    /**
     * Index of the first listed villager; mouseScrolled only keeps it non-negative, and the upper
     * bound is applied while rendering.
     */
    private int scroll;

    public SharePreviewScreen(Screen parent, SharePayload payload) {
        super(Component.literal("Share Preview"));
        this.parent = parent;
        this.payload = payload;
    }

    @Override
    protected void init() {
        int gap = 8;
        int groupWidth = Math.min(480, width - 36);
        // Four buttons share a group at most 480 wide with three 8-pixel gaps: at width 300 the
        // group is 264 and each button (264 - 24) / 4 = 60.
        int buttonWidth = (groupWidth - gap * 3) / 4;
        int left = (width - groupWidth) / 2;
        int y = height - 30;
        addRenderableWidget(Button.builder(Component.literal("Check Safety"), button -> checkSafety())
                .bounds(left, y, buttonWidth, BUTTON_HEIGHT)
                .build());
        addRenderableWidget(Button.builder(Component.literal("Import"), button -> importShare(false))
                .bounds(left + buttonWidth + gap, y, buttonWidth, BUTTON_HEIGHT)
                .build());
        addRenderableWidget(Button.builder(Component.literal("Replace All"), button -> importShare(true))
                .bounds(left + (buttonWidth + gap) * 2, y, buttonWidth, BUTTON_HEIGHT)
                .build());
        addRenderableWidget(Button.builder(Component.literal("Back"), button -> Minecraft.getInstance().setScreen(parent))
                .bounds(left + (buttonWidth + gap) * 3, y, buttonWidth, BUTTON_HEIGHT)
                .build());
    }

    @Override
    public boolean isInGameUi() {
        return true;
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        PremiumGlassUi.drawScreenBackground(graphics, width, height);
        PremiumGlassUi.drawFooterBand(graphics, width, height - 42);
        // The margin follows width / 18 but stays between 14 and 24.
        int left = Math.max(14, Math.min(24, width / 18));
        int textWidth = width - left * 2;
        ScreenTextUtil.drawClipped(graphics, font, "Share Preview", left, 13, textWidth, PremiumGlassUi.TEXT_MAIN);
        ScreenTextUtil.drawClipped(graphics, font, "From " + payload.fromPlayerName, left, 27, textWidth, PremiumGlassUi.TEXT_MUTED);
        ScreenTextUtil.drawClipped(graphics, font, payload.selectedVillagerCount + " villagers, " + payload.selectedTradeCount + " trades",
                left, 43, textWidth, PremiumGlassUi.TEXT_ACCENT);
        int top = 72;
        // Counts the rows that fit between the list top and 100 pixels above the bottom, at least
        // one: height 272 gives (272 - 100 - 72) / 20 = 5 rows.
        int rows = Math.max(1, (height - 100 - top) / ROW_HEIGHT);
        PremiumGlassUi.panel(graphics, left, top - 6, textWidth, rows * ROW_HEIGHT + 10);
        // Clamps so the last page stays full: 12 villagers with 5 rows allow scroll 0 to 7, and
        // with fewer villagers than rows it stays 0.
        scroll = Math.max(0, Math.min(scroll, payload.villagers.size() - rows));
        for (int row = 0; row < rows && row + scroll < payload.villagers.size(); row++) {
            SharedVillagerDto villager = payload.villagers.get(row + scroll);
            int y = top + row * ROW_HEIGHT;
            PremiumGlassUi.card(graphics, left + 8, y, textWidth - 16, ROW_HEIGHT - 2, false, false);
            ScreenTextUtil.drawClipped(graphics, font, villagerText(villager), left + 16, y + 5, textWidth - 32, PremiumGlassUi.TEXT_MAIN);
        }
        ScreenTextUtil.drawParagraph(graphics, font, status, left, height - 84, textWidth, 12, PremiumGlassUi.TEXT_ACCENT);
        super.extractRenderState(graphics, mouseX, mouseY, partialTick);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double horizontalAmount, double verticalAmount) {
        // Moves one row per scroll event whatever the wheel amount, with scrolling up (a positive
        // amount) moving toward the top; returning true consumes the event.
        scroll = Math.max(0, scroll - (int) Math.signum(verticalAmount));
        return true;
    }

    /**
     * Runs the validator for display only; importing does not depend on this button having been
     * pressed.
     */
    private void checkSafety() {
        try {
            SharePayloadValidator.validate(payload);
            status = "Safety check passed: " + payload.selectedVillagerCount + " villagers and " + payload.selectedTradeCount
                    + " trades, known items only, within the size and time limits.";
        } catch (ShareValidationException exception) {
            status = "Safety check failed: " + exception.getMessage();
        }
    }

    /**
     * Both modes build the result first and apply it only after that succeeds; a failure from
     * either step is reported as leaving current data unchanged.
     */
    private void importShare(boolean replaceAll) {
        try {
            ShareImportService.Result result = replaceAll
                    ? ShareImportService.replaceDatabase(payload, TradeCompassClient.storage(), TradeCompassClient.database(), TradeCompassClient.loadedWorldKey(), TradeCompassClient.modVersion())
                    : ShareImportService.partialImport(payload, TradeCompassClient.storage(), TradeCompassClient.database(), TradeCompassClient.loadedWorldKey(), TradeCompassClient.modVersion());
            ShareImportService.apply(result);
            status = (replaceAll
                    ? "Replaced all data with " + result.importedVillagers() + " villagers and " + result.addedTrades() + " trades."
                    : "Imported: " + result.addedVillagers() + " villagers added, " + result.mergedVillagers() + " merged, " + result.addedTrades() + " trades added.")
                    + " Backup: " + result.backupPath();
        } catch (IOException | ShareValidationException | UncheckedIOException exception) {
            status = "Import failed: " + exception.getMessage() + " Current data was not changed.";
        }
    }

    private static String villagerText(SharedVillagerDto villager) {
        // A blank manual name falls back to the detected name; if that is blank too, only the
        // profession is shown.
        String name = villager.manualName.isBlank() ? villager.detectedName : villager.manualName;
        String coordinates = villager.unknownPosition ? "Unknown position"
                : (int) Math.floor(villager.x) + ", " + (int) Math.floor(villager.y) + ", " + (int) Math.floor(villager.z);
        int trades = villager.trades == null ? 0 : villager.trades.size();
        return (name.isBlank() ? villager.profession : name + " (" + villager.profession + ")") + "  -  " + coordinates + "  -  " + trades + " trades";
    }
}
