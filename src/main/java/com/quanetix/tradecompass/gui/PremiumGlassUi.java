/*
 * Shared drawing helpers and color constants for the mod's glass-style screens, with no state of
 * their own. Every panel variant (plain, soft, strong, card, warn, danger) ends in rect, which
 * fills a box, outlines it and adds a one-pixel top highlight, so a change to rect restyles all of
 * them. The screens call the background and footer helpers first each frame, then draw panels and
 * text over them.
 */
package com.quanetix.tradecompass.gui;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;

final class PremiumGlassUi {
    /**
     * Text colors; the screens pick TEXT_DANGER for status messages containing failure words and
     * TEXT_MAIN otherwise.
     */
    static final int TEXT_MAIN = 0xFFEAF4FF;
    static final int TEXT_MUTED = 0xFFA7B8CA;
    static final int TEXT_DIM = 0xFF758699;
    static final int TEXT_ACCENT = 0xFF86D7FF;
    static final int TEXT_WARN = 0xFFFFD276;
    static final int TEXT_DANGER = 0xFFFF9D9D;

    static final int PANEL_FILL = 0x4F101822;
    static final int PANEL_SOFT = 0x38101822;
    static final int PANEL_STRONG = 0x66121B27;
    static final int CARD_FILL = 0x37182735;
    static final int CARD_HOVER = 0x4A22364B;
    static final int CARD_SELECTED = 0x66315C80;
    static final int BORDER = 0x5A6486A9;
    static final int BORDER_SOFT = 0x38516C86;
    static final int BORDER_ACCENT = 0x9064CFFF;
    static final int BORDER_WARN = 0xB0FFD276;
    static final int BORDER_DANGER = 0xA0FF7777;

    private PremiumGlassUi() {
    }

    static void drawScreenBackground(GuiGraphicsExtractor graphics, int width, int height) {
        // A full-screen tint comes first, then a 58-pixel header band whose last row (57) is
        // overdrawn by a one-pixel divider line.
        graphics.fill(0, 0, width, height, 0xB5080D13);
        graphics.fill(0, 0, width, 58, 0x32152734);
        graphics.fill(0, 57, width, 58, 0x486488A8);
    }

    static void drawFooterBand(GuiGraphicsExtractor graphics, int width, int y) {
        // A one-pixel divider sits at y, with a band 43 pixels tall below it; the screens pass
        // height - 56, so the band ends at height - 12 and holds their buttons at height - 44.
        graphics.fill(0, y, width, y + 1, 0x426488A8);
        graphics.fill(0, y + 1, width, y + 44, 0x2A101822);
    }

    static void panel(GuiGraphicsExtractor graphics, int x, int y, int w, int h) {
        rect(graphics, x, y, w, h, PANEL_FILL, BORDER);
    }

    static void softPanel(GuiGraphicsExtractor graphics, int x, int y, int w, int h) {
        rect(graphics, x, y, w, h, PANEL_SOFT, BORDER_SOFT);
    }

    static void strongPanel(GuiGraphicsExtractor graphics, int x, int y, int w, int h) {
        rect(graphics, x, y, w, h, PANEL_STRONG, BORDER);
    }

    static void card(GuiGraphicsExtractor graphics, int x, int y, int w, int h,
                     boolean hover, boolean selected) {
        // Selected wins over hover, so a selected card keeps the selected fill and accent border
        // even while hovered.
        int fill = selected ? CARD_SELECTED : (hover ? CARD_HOVER : CARD_FILL);
        int border = selected ? BORDER_ACCENT : (hover ? BORDER : BORDER_SOFT);
        rect(graphics, x, y, w, h, fill, border);
    }

    static void warnPanel(GuiGraphicsExtractor graphics, int x, int y, int w, int h) {
        rect(graphics, x, y, w, h, 0x50342110, BORDER_WARN);
    }

    static void dangerPanel(GuiGraphicsExtractor graphics, int x, int y, int w, int h) {
        rect(graphics, x, y, w, h, 0x4C35161A, BORDER_DANGER);
    }

    static void sectionTitle(GuiGraphicsExtractor graphics, Font font,
                             String title, int x, int y, int maxWidth) {
        ScreenTextUtil.drawClipped(graphics, font, title, x, y, maxWidth, TEXT_ACCENT);
        // The underline is one pixel tall and 11 below the text top; its width is the title width,
        // but at least 28 and never past maxWidth. For example, a 15-pixel title with maxWidth 200
        // gets a 28-pixel line.
        graphics.fill(x, y + 11, x + Math.min(maxWidth, Math.max(28, font.width(title))), y + 12, 0x6686D7FF);
    }

    static void status(GuiGraphicsExtractor graphics, Font font,
                       String text, int x, int y, int w, int color) {
        // Null or blank text draws nothing, not even the empty panel.
        if (text == null || text.isBlank()) {
            return;
        }
        // The box is a fixed 22 pixels tall; text is inset 8 on each side and 7 from the top, so
        // its clip width is w - 16.
        softPanel(graphics, x, y, w, 22);
        ScreenTextUtil.drawClipped(graphics, font, text, x + 8, y + 7, w - 16, color);
    }

    static void rect(GuiGraphicsExtractor graphics, int x, int y, int w, int h, int fill, int border) {
        graphics.fill(x, y, x + w, y + h, fill);
        graphics.outline(x, y, w, h, border);
        // The highlight row sits just inside the top border, from x + 1 to x + w - 1, and is drawn
        // last so it covers the fill.
        graphics.fill(x + 1, y + 1, x + w - 1, y + 2, 0x22FFFFFF);
    }
}
