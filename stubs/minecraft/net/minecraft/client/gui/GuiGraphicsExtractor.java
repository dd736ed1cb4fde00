// Stand-in for Minecraft's GuiGraphicsExtractor (not the game's renderer): nothing is drawn; the texts and their
// positions are kept so that the headless host can print the screen.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;

public class GuiGraphicsExtractor {
    private final List<String> texts = new ArrayList<>();

    public void fill(int x1, int y1, int x2, int y2, int color) {
    }

    public void outline(int x, int y, int width, int height, int color) {
    }

    public void text(Font font, String text, int x, int y, int color, boolean shadow) {
        texts.add(x + "," + y + " " + text);
    }

    public List<String> texts() {
        return texts;
    }
}
