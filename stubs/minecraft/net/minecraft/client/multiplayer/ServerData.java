// Stand-in for Minecraft's ServerData (not the game's class): the address of the multiplayer server.
package net.minecraft.client.multiplayer;

public class ServerData {
    public String ip;

    public ServerData(String ip) {
        this.ip = ip;
    }
}
