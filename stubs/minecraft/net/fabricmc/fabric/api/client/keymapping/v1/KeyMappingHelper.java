// Stand-in for Fabric API's KeyMappingHelper (not Fabric's class): the key mappings that mods register.
package net.fabricmc.fabric.api.client.keymapping.v1;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.KeyMapping;

public final class KeyMappingHelper {
    private static final List<KeyMapping> REGISTERED = new ArrayList<>();

    private KeyMappingHelper() {
    }

    public static KeyMapping registerKeyMapping(KeyMapping keyMapping) {
        REGISTERED.add(keyMapping);
        return keyMapping;
    }

    public static KeyMapping find(String name) {
        return REGISTERED.stream().filter(key -> key.getName().equals(name)).findFirst().orElse(null);
    }

    public static void clear() {
        REGISTERED.clear();
    }
}
