/*
 * Maps the mod's data root to its subfolders and per-world database files, loads and saves world
 * databases, and writes new timestamped JSON files that never overwrite an existing one.
 */
package com.quanetix.tradecompass.data;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

public class TradeCompassStorage {
    private static final DateTimeFormatter FILE_TIME = DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss-SSS");

    private final Path root;

    public TradeCompassStorage(Path root) {
        this.root = root;
    }

    public Path importsDirectory() {
        return root.resolve("imports");
    }

    public Path exportsDirectory() {
        return root.resolve("exports");
    }

    public Path backupsDirectory() {
        return root.resolve("backups");
    }

    public Path databaseFile(String worldKey) {
        // Every character outside letters, digits, dot, underscore and hyphen becomes an
        // underscore, so "server:my host" is stored as worlds/server_my_host.json.
        return root.resolve("worlds").resolve(worldKey.replaceAll("[^A-Za-z0-9._-]", "_") + ".json");
    }

    public WorldTradeDatabase load(String worldKey) throws IOException {
        Path file = databaseFile(worldKey);
        // A missing file yields an empty database; either way the requested key is set, overriding
        // whatever key the file holds.
        WorldTradeDatabase database = Files.exists(file) ? WorldTradeDatabase.fromJson(Files.readString(file)) : new WorldTradeDatabase();
        database.worldKey(worldKey);
        return database;
    }

    public void save(WorldTradeDatabase database) throws IOException {
        Path file = databaseFile(database.worldKey());
        Files.createDirectories(file.getParent());
        Files.writeString(file, database.toJson());
    }

    public Path writeNewFile(Path directory, String prefix, String json) throws IOException {
        Files.createDirectories(directory);
        String stamp = LocalDateTime.now().format(FILE_TIME);
        Path file = directory.resolve(prefix + "-" + stamp + ".json");
        // When the stamped name is taken, tries -2, -3 and so on; CREATE_NEW then makes the write
        // fail rather than overwrite a file that appeared in between.
        for (int copy = 2; Files.exists(file); copy++) {
            file = directory.resolve(prefix + "-" + stamp + "-" + copy + ".json");
        }
        Files.writeString(file, json, StandardOpenOption.CREATE_NEW);
        return file;
    }
}
