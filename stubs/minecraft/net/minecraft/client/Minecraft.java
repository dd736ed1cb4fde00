// Stand-in for the Minecraft 26.1 client (not the game): a headless client with a player in a level, a clipboard,
// the open screen, tasks queued for the game thread and the client tick.
package net.minecraft.client;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.player.AbstractClientPlayer;

public class Minecraft {
    private static Minecraft instance;

    public final KeyboardHandler keyboardHandler = new KeyboardHandler();
    public AbstractClientPlayer player;
    public ClientLevel level;
    public Screen screen;
    private final ServerData currentServer;
    private final int guiWidth;
    private final int guiHeight;
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();

    public Minecraft(AbstractClientPlayer player, ClientLevel level, ServerData currentServer, int guiWidth, int guiHeight) {
        this.player = player;
        this.level = level;
        this.currentServer = currentServer;
        this.guiWidth = guiWidth;
        this.guiHeight = guiHeight;
        instance = this;
    }

    public static Minecraft getInstance() {
        return instance;
    }

    public ServerData getCurrentServer() {
        return currentServer;
    }

    /**
     * The old screen gets no removed() call here, unlike Minecraft.
     */
    public void setScreen(Screen screen) {
        this.screen = screen;
        if (screen != null) {
            screen.init(guiWidth, guiHeight);
        }
    }

    public void execute(Runnable task) {
        tasks.add(task);
    }

    public void tick() {
        for (int queued = tasks.size(); queued > 0; queued--) {
            tasks.poll().run();
        }
        if (screen != null) {
            screen.tick();
        }
        // Where Fabric API hooks the end of the client tick
        ClientTickEvents.END_CLIENT_TICK.invoker().onEndTick(this);
    }
}
