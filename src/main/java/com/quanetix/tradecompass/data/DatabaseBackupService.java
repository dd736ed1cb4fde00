/*
 * Saves a snapshot of a trade database, wrapped with the mod version and its creation time in
 * epoch milliseconds, as a new, never-overwriting JSON file in the backups folder and returns its
 * path.
 */
package com.quanetix.tradecompass.data;

import java.io.IOException;
import java.nio.file.Path;

public final class DatabaseBackupService {
    private DatabaseBackupService() {
    }

    public static Path backupNow(TradeCompassStorage storage, WorldTradeDatabase database, String modVersion) throws IOException {
        Backup backup = new Backup(modVersion, System.currentTimeMillis(), database);
        return storage.writeNewFile(storage.backupsDirectory(), "backup", WorldTradeDatabase.GSON.toJson(backup));
    }

    private record Backup(String modVersion, long createdAt, WorldTradeDatabase database) {
    }
}
