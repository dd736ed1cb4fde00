// Stand-in for Minecraft's Registry (not the game's class): only the set of registered ids.
package net.minecraft.core;

import java.util.Set;

import net.minecraft.resources.Identifier;

public final class Registry {
    private final Set<Identifier> keys;

    public Registry(Set<Identifier> keys) {
        this.keys = keys;
    }

    public boolean containsKey(Identifier id) {
        return keys.contains(id);
    }
}
