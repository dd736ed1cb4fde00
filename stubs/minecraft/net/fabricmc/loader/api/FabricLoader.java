// Stand-in for Fabric Loader (not Fabric's loader): reads every fabric.mod.json on the classpath, creates the
// entrypoints named there and knows the game and config folders.
package net.fabricmc.loader.api;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

public final class FabricLoader {
    private static FabricLoader instance;

    private final Path gameDir;
    private final List<JsonObject> mods = new ArrayList<>();

    private FabricLoader(Path gameDir) {
        this.gameDir = gameDir;
    }

    /**
     * Returns null until start has run, whereas the game's loader instance exists before any mod
     * code runs.
     */
    public static FabricLoader getInstance() {
        return instance;
    }

    public static FabricLoader start(Path gameDir) throws IOException {
        FabricLoader loader = new FabricLoader(gameDir.toAbsolutePath().normalize());
        for (URL url : Collections.list(FabricLoader.class.getClassLoader().getResources("fabric.mod.json"))) {
            try (InputStream stream = url.openStream(); Reader reader = new InputStreamReader(stream, StandardCharsets.UTF_8)) {
                loader.mods.add(JsonParser.parseReader(reader).getAsJsonObject());
            }
        }
        instance = loader;
        return loader;
    }

    public Path getGameDir() {
        return gameDir;
    }

    public Path getConfigDir() {
        return gameDir.resolve("config");
    }

    public Optional<ModContainer> getModContainer(String id) {
        return mods.stream()
                .filter(mod -> id.equals(mod.get("id").getAsString()))
                .findFirst()
                .map(mod -> () -> () -> () -> mod.get("version").getAsString());
    }

    public <T> List<T> getEntrypoints(String key, Class<T> type) {
        List<T> entrypoints = new ArrayList<>();
        for (JsonObject mod : mods) {
            JsonObject all = mod.getAsJsonObject("entrypoints");
            if (all == null || !all.has(key)) {
                continue;
            }
            // Each entry must name a class with a no-argument constructor. The real loader also
            // accepts object entries with an adapter, and Class::member references.
            for (JsonElement name : all.getAsJsonArray(key)) {
                try {
                    Class<?> entrypoint = Class.forName(name.getAsString(), true, FabricLoader.class.getClassLoader());
                    entrypoints.add(type.cast(entrypoint.getDeclaredConstructor().newInstance()));
                } catch (ReflectiveOperationException exception) {
                    throw new IllegalStateException("Could not create entrypoint " + name.getAsString(), exception);
                }
            }
        }
        return entrypoints;
    }
}
