// Stand-in for the Minecraft client's start (not the game): loads the Fabric mods, then plays the player from
// standard input, one command a line: key NAME, press LABEL, click X Y, dclick X Y, scroll X Y AMOUNT, type TEXT,
// wait SECONDS, clipboard [TEXT], screen, quit.
package net.minecraft.client.main;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.keymapping.v1.KeyMappingHelper;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.player.AbstractClientPlayer;

public final class Main {
    private static final int GUI_WIDTH = 640;
    private static final int GUI_HEIGHT = 360;
    private static int mouseX = -1;
    private static int mouseY = -1;

    private Main() {
    }

    public static void main(String[] args) throws Exception {
        start(args);
        BufferedReader input = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line = input.readLine(); line != null && !line.trim().equals("quit"); line = input.readLine()) {
            String output = run(line.trim());
            if (!output.isEmpty()) {
                System.out.println(output);
            }
        }
    }

    public static void start(String[] args) throws IOException {
        Map<String, String> options = new HashMap<>();
        // Reads arguments only as --name value pairs; a last argument with no value is dropped.
        // Only the username, others, server and gameDir options are used.
        for (int i = 0; i + 1 < args.length; i += 2) {
            options.put(args[i].replaceFirst("^--", ""), args[i + 1]);
        }
        KeyMappingHelper.clear();
        ClientTickEvents.END_CLIENT_TICK.clear();
        AbstractClientPlayer player = new AbstractClientPlayer(options.getOrDefault("username", "Player"));
        List<AbstractClientPlayer> players = new ArrayList<>(List.of(player));
        for (String other : options.getOrDefault("others", "").split(",")) {
            if (!other.isBlank()) {
                players.add(new AbstractClientPlayer(other.trim()));
            }
        }
        ServerData server = options.containsKey("server") ? new ServerData(options.get("server")) : null;
        new Minecraft(player, new ClientLevel(players), server, GUI_WIDTH, GUI_HEIGHT);
        FabricLoader loader = FabricLoader.start(Path.of(options.getOrDefault("gameDir", ".")));
        for (ClientModInitializer entrypoint : loader.getEntrypoints("client", ClientModInitializer.class)) {
            entrypoint.onInitializeClient();
        }
    }

    public static String run(String command) throws InterruptedException {
        Minecraft client = Minecraft.getInstance();
        String[] words = command.split(" ");
        String rest = command.contains(" ") ? command.substring(command.indexOf(' ') + 1) : "";
        Screen screen = client.screen;
        switch (words[0]) {
            case "key" -> {
                KeyMapping key = KeyMappingHelper.find(rest);
                if (key == null) {
                    return "No key mapping " + rest;
                }
                key.click();
                client.tick();
                return "";
            }
            case "wait" -> {
                // The client ticks only here and after a key command, not on its own twenty times
                // a second as in the game. For example, wait 1.5 runs 30 ticks 50 ms apart.
                for (long tick = Math.round(Double.parseDouble(rest) * 20); tick > 0; tick--) {
                    client.tick();
                    Thread.sleep(50);
                }
                return "";
            }
            case "clipboard" -> {
                if (rest.isEmpty()) {
                    return client.keyboardHandler.getClipboard();
                }
                client.keyboardHandler.setClipboard(rest);
                return "";
            }
            case "" -> {
                return "";
            }
            default -> {
                if (screen == null) {
                    return "No screen is open";
                }
                return onScreen(screen, words, rest);
            }
        }
    }

    private static String onScreen(Screen screen, String[] words, String rest) {
        switch (words[0]) {
            case "press" -> {
                for (AbstractWidget widget : screen.children()) {
                    if (widget instanceof Button && widget.getMessage().getString().equals(rest)) {
                        mouseX = widget.getX() + widget.getWidth() / 2;
                        mouseY = widget.getY() + widget.getHeight() / 2;
                        screen.mouseClicked(new MouseButtonEvent(mouseX, mouseY), false);
                        return "";
                    }
                }
                return "No button " + rest;
            }
            case "click", "dclick" -> {
                mouseX = Integer.parseInt(words[1]);
                mouseY = Integer.parseInt(words[2]);
                screen.mouseClicked(new MouseButtonEvent(mouseX, mouseY), false);
                if (words[0].equals("dclick") && Minecraft.getInstance().screen == screen) {
                    screen.mouseClicked(new MouseButtonEvent(mouseX, mouseY), true);
                }
                return "";
            }
            case "scroll" -> {
                mouseX = Integer.parseInt(words[1]);
                mouseY = Integer.parseInt(words[2]);
                screen.mouseScrolled(mouseX, mouseY, 0, Double.parseDouble(words[3]));
                return "";
            }
            case "type" -> {
                if (!(screen.getFocused() instanceof EditBox box)) {
                    return "No edit box is focused";
                }
                box.insertText(rest);
                return "";
            }
            case "screen" -> {
                GuiGraphicsExtractor graphics = new GuiGraphicsExtractor();
                screen.extractRenderState(graphics, mouseX, mouseY, 0);
                StringBuilder out = new StringBuilder("Screen: " + screen.getTitle().getString());
                graphics.texts().forEach(text -> out.append("\n  text ").append(text));
                for (AbstractWidget widget : screen.children()) {
                    String kind = widget instanceof EditBox box ? "edit box [" + box.getValue() + "] " : "button ";
                    out.append("\n  ").append(kind).append(widget.getMessage().getString()).append(" @ ")
                            .append(widget.getX()).append(",").append(widget.getY()).append(" ")
                            .append(widget.getWidth()).append("x").append(widget.getHeight());
                }
                return out.toString();
            }
            default -> {
                return "Unknown command: " + String.join(" ", words);
            }
        }
    }
}
