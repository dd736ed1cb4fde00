/*
 * Text helpers for the screens: one draws a single line cut to a width with a trailing ellipsis,
 * the other wraps text at spaces and draws each line through the first.
 */
package com.quanetix.tradecompass.gui;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;

final class ScreenTextUtil {
    private static final String ELLIPSIS = "...";

    private ScreenTextUtil() {
    }

    static void drawClipped(GuiGraphicsExtractor graphics, Font font, String text, int x, int y, int maxWidth, int color) {
        String clipped = text == null ? "" : text;
        if (font.width(clipped) > maxWidth) {
            // Drops one character at a time until the text plus "..." fits; if even "..." alone is
            // too wide, only "..." is drawn.
            while (!clipped.isEmpty() && font.width(clipped + ELLIPSIS) > maxWidth) {
                clipped = clipped.substring(0, clipped.length() - 1);
            }
            clipped += ELLIPSIS;
        }
        graphics.text(font, clipped, x, y, color, false);
    }

    static int drawParagraph(GuiGraphicsExtractor graphics, Font font, String text, int x, int y, int maxWidth, int lineHeight, int color) {
        String line = "";
        // Greedy wrap: a word too wide by itself gets its own line and is clipped, and empty text
        // draws nothing and returns y unchanged.
        for (String word : (text == null ? "" : text).split(" ")) {
            String candidate = line.isEmpty() ? word : line + " " + word;
            if (!line.isEmpty() && font.width(candidate) > maxWidth) {
                drawClipped(graphics, font, line, x, y, maxWidth, color);
                y += lineHeight;
                line = word;
            } else {
                line = candidate;
            }
        }
        if (!line.isEmpty()) {
            drawClipped(graphics, font, line, x, y, maxWidth, color);
            y += lineHeight;
        }
        return y;
    }
}
