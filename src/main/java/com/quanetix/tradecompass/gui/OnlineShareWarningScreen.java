/*
 * Asks the player to confirm an online share before the invite is created. It shows the recipient
 * and the villager and trade counts from the payload, along with notes about the relay and what
 * the data can include. Send Invite hands the same parent and payload to ShareInvitePendingScreen,
 * Cancel returns to the parent, and Privacy Notice only copies a link and updates the local status
 * line.
 */
package com.quanetix.tradecompass.gui;

import com.quanetix.tradecompass.online.SharePayload;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public class OnlineShareWarningScreen extends Screen {
    private final Screen parent;
    private final SharePayload payload;
    /**
     * Empty until the privacy link is copied, and nothing is drawn for it while it is blank.
     */
    private String status = "";

    public OnlineShareWarningScreen(Screen parent, SharePayload payload) {
        super(Component.literal("Confirm Share"));
        this.parent = parent;
        this.payload = payload;
    }

    @Override
    protected void init() {
        int gap = 8;
        // Three equal buttons separated by two gaps. For a width of 300, groupWidth is min(390,
        // 264) = 264, buttonWidth is (264 - 16) / 3 = 82, and left is 18.
        int groupWidth = Math.min(390, width - 36);
        int buttonWidth = (groupWidth - gap * 2) / 3;
        int left = (width - groupWidth) / 2;
        addRenderableWidget(Button.builder(Component.literal("Send Invite"), button -> {
                    // This button sends nothing itself. The pending screen receives the original
                    // parent, so leaving that screen can skip this confirmation.
                    Minecraft.getInstance().setScreen(new ShareInvitePendingScreen(parent, payload));
                })
                .bounds(left, height - 44, buttonWidth, 20)
                .build());
        addRenderableWidget(Button.builder(Component.literal("Cancel"), button -> Minecraft.getInstance().setScreen(parent))
                .bounds(left + buttonWidth + gap, height - 44, buttonWidth, 20)
                .build());
        addRenderableWidget(Button.builder(Component.literal("Privacy Notice"), button -> openPrivacyNotice())
                .bounds(left + (buttonWidth + gap) * 2, height - 44, buttonWidth, 20)
                .build());
    }

    @Override
    public boolean isInGameUi() {
        return true;
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        PremiumGlassUi.drawScreenBackground(graphics, width, height);
        PremiumGlassUi.drawFooterBand(graphics, width, height - 56);
        int left = contentLeft();
        int textWidth = contentWidth();
        ScreenTextUtil.drawClipped(graphics, font, "Confirm Share", left, 18, textWidth, PremiumGlassUi.TEXT_MAIN);
        ScreenTextUtil.drawClipped(graphics, font, "Send invite to " + payload.toPlayerName + ".", left, 34, textWidth, PremiumGlassUi.TEXT_MUTED);
        int panelY = 66;
        int panelBottom = height - 62;
        // The warning panel stays between 82 and 168 pixels high, whatever space is left above the
        // footer.
        int panelH = Math.max(82, Math.min(168, panelBottom - panelY));
        PremiumGlassUi.warnPanel(graphics, left, panelY, textWidth, panelH);
        ScreenTextUtil.drawClipped(graphics, font, "CONFIRM", left + 12, panelY + 12, textWidth - 24, PremiumGlassUi.TEXT_WARN);
        int y = panelY + 30;
        // The return value of drawParagraph is used as the next y position, with 9 pixels of
        // spacing added, so each following block starts below the wrapped text.
        y = ScreenTextUtil.drawParagraph(graphics, font,
                "Share " + payload.selectedVillagerCount + " villagers and " + payload.selectedTradeCount + " trades with " + payload.toPlayerName + "?",
                left + 12, y, textWidth - 24, 12, PremiumGlassUi.TEXT_MAIN) + 9;
        // Further paragraphs are drawn only while they fit inside the panel
        if (y + 32 < panelY + panelH) {
            y = ScreenTextUtil.drawParagraph(graphics, font,
                    "The relay creates a temporary invite first. Villager data uploads only after the receiver accepts.",
                    left + 12, y, textWidth - 24, 12, PremiumGlassUi.TEXT_MUTED) + 9;
        }
        if (y + 32 < panelY + panelH) {
            y = ScreenTextUtil.drawParagraph(graphics, font,
                    "Shared data can include names, notes, favorites, locations, stock, prices, and timestamps.",
                    left + 12, y, textWidth - 24, 12, PremiumGlassUi.TEXT_MUTED) + 9;
        }
        // The relay line needs only 20 pixels of remaining room, compared with 32 for the longer
        // notes, so it can still appear on panels too short for them.
        if (y + 20 < panelY + panelH) {
            y = ScreenTextUtil.drawParagraph(graphics, font, "Relay: https://trade-relay.example",
                    left + 12, y, textWidth - 24, 12, PremiumGlassUi.TEXT_ACCENT) + 9;
        }
        ScreenTextUtil.drawClipped(graphics, font, "Selected: " + payload.selectedVillagerCount + " villagers, " + payload.selectedTradeCount + " trades",
                left + 12, Math.min(y, panelY + panelH - 18), textWidth - 24, PremiumGlassUi.TEXT_MAIN);
        if (!status.isBlank()) {
            // The status sits at height - 72, just above the footer band, which starts at height -
            // 56.
            PremiumGlassUi.status(graphics, font, status, left, height - 72, textWidth, PremiumGlassUi.TEXT_ACCENT);
        }
        super.extractRenderState(graphics, mouseX, mouseY, partialTick);
    }

    private int contentLeft() {
        // Centers a 420-pixel column, with at least 22 pixels of margin on each side. A width of
        // 500 gives left = 40 and a content width of 420, while a width of 300 gives left = 22 and
        // a content width of 256.
        return Math.max(22, width / 2 - 210);
    }

    private int contentWidth() {
        return Math.min(420, width - contentLeft() * 2);
    }

    private void openPrivacyNotice() {
        // The link is copied to the clipboard rather than opened, and the screen stays where it
        // is.
        Minecraft.getInstance().keyboardHandler.setClipboard("https://trade-compass.example/privacy-notice.md");
        status = "Privacy notice link copied to clipboard.";
    }
}
