// Stand-in for Minecraft's EditBox (not the game's class): a one-line text field that typed text is appended to.
package net.minecraft.client.gui.components;

import java.util.function.Consumer;

import net.minecraft.client.gui.Font;
import net.minecraft.network.chat.Component;

public class EditBox extends AbstractWidget {
    private String value = "";
    private Consumer<String> responder;

    public EditBox(Font font, int x, int y, int width, int height, Component message) {
        super(x, y, width, height, message);
    }

    public String getValue() {
        return value;
    }

    public void setSuggestion(String suggestion) {
        // the hint is only drawn by the game's renderer
    }

    public void setResponder(Consumer<String> responder) {
        this.responder = responder;
    }

    public void setValue(String value) {
        this.value = value;
        if (responder != null) {
            responder.accept(value);
        }
    }

    public void insertText(String text) {
        // Appends with no 32-character cap, unlike Minecraft.
        setValue(value + text);
    }
}
