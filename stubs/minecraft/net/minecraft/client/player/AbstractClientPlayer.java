// Stand-in for Minecraft's AbstractClientPlayer (not the game's class): a name and the offline-mode UUID made from it.
package net.minecraft.client.player;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

import net.minecraft.network.chat.Component;

public class AbstractClientPlayer {
    private final String name;
    private final UUID uuid;

    public AbstractClientPlayer(String name) {
        this.name = name;
        // Always the offline-mode UUID of the name here, while the game uses the UUID from the
        // player's profile.
        this.uuid = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    public Component getName() {
        return Component.literal(name);
    }

    public UUID getUUID() {
        return uuid;
    }
}
