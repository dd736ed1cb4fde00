// Stand-in for Minecraft's ClientLevel (not the game's class): the players in the level.
package net.minecraft.client.multiplayer;

import java.util.List;

import net.minecraft.client.player.AbstractClientPlayer;

public class ClientLevel {
    private final List<AbstractClientPlayer> players;

    public ClientLevel(List<AbstractClientPlayer> players) {
        this.players = players;
    }

    public List<AbstractClientPlayer> players() {
        return players;
    }
}
