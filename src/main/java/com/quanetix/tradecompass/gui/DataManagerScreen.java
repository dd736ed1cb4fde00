/*
 * Screen for the current world's data that shows the loaded world key, villager and trade counts
 * and the export folder, with export, import and back buttons. Export and import open
 * DataJsonFilesScreen in the matching mode with this screen as parent. The public exportJson and
 * importJson do the actual work and report their outcome through the status line drawn here.
 */
package com.quanetix.tradecompass.gui;

import com.quanetix.tradecompass.TradeCompassClient;
import com.quanetix.tradecompass.data.DatabaseBackupService;
import com.quanetix.tradecompass.data.ImportConflictResolver;
import com.quanetix.tradecompass.data.ImportConflictStrategy;
import com.quanetix.tradecompass.data.TradeCompassStorage;
import com.quanetix.tradecompass.data.WorldTradeDatabase;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public class DataManagerScreen extends Screen {
    private static final int BUTTON_HEIGHT = 20;

    private final Screen parent;
    /**
     * Message from the last export or import; empty until one runs and reset whenever a new screen
     * instance is built.
     */
    private String status = "";

    public DataManagerScreen(Screen parent) {
        super(Component.literal("Data Manager"));
        this.parent = parent;
    }

    @Override
    protected void init() {
        int gap = 8;
        // Three equal buttons share a centered group at most 420 wide with 8-pixel gaps: at width
        // 400 the group is 364, each button 116 and the first starts at 18.
        int groupWidth = Math.min(420, width - 36);
        int buttonWidth = (groupWidth - gap * 2) / 3;
        int left = (width - groupWidth) / 2;
        // Buttons sit 30 pixels above the bottom, inside the footer band drawn from height - 42.
        int y = height - 30;
        addRenderableWidget(Button.builder(Component.literal("Export JSON"), button -> Minecraft.getInstance().setScreen(new DataJsonFilesScreen(this, DataJsonFilesScreen.Mode.EXPORT)))
                .bounds(left, y, buttonWidth, BUTTON_HEIGHT)
                .build());
        addRenderableWidget(Button.builder(Component.literal("Import JSON"), button -> Minecraft.getInstance().setScreen(new DataJsonFilesScreen(this, DataJsonFilesScreen.Mode.IMPORT)))
                .bounds(left + buttonWidth + gap, y, buttonWidth, BUTTON_HEIGHT)
                .build());
        addRenderableWidget(Button.builder(Component.literal("Back"), button -> Minecraft.getInstance().setScreen(parent))
                .bounds(left + (buttonWidth + gap) * 2, y, buttonWidth, BUTTON_HEIGHT)
                .build());
    }

    @Override
    public boolean isInGameUi() {
        return true;
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        PremiumGlassUi.drawScreenBackground(graphics, width, height);
        PremiumGlassUi.drawFooterBand(graphics, width, height - 42);
        // The text column starts at least 22 from the left edge and is at most 420 wide, centered
        // on wide screens.
        int left = Math.max(22, width / 2 - 210);
        int textWidth = Math.min(420, width - left * 2);
        WorldTradeDatabase database = TradeCompassClient.database();
        ScreenTextUtil.drawClipped(graphics, font, "Data Manager", left, 18, textWidth, PremiumGlassUi.TEXT_MAIN);
        ScreenTextUtil.drawClipped(graphics, font, "Back up, export and import this world's trades.", left, 34, textWidth, PremiumGlassUi.TEXT_MUTED);
        PremiumGlassUi.panel(graphics, left, 66, textWidth, 74);
        PremiumGlassUi.sectionTitle(graphics, font, "DATABASE", left + 12, 76, textWidth - 24);
        ScreenTextUtil.drawClipped(graphics, font, "World: " + TradeCompassClient.loadedWorldKey(), left + 12, 94, textWidth - 24, PremiumGlassUi.TEXT_MAIN);
        ScreenTextUtil.drawClipped(graphics, font, database.size() + " villagers, " + tradeCount(database) + " trades", left + 12, 108, textWidth - 24, PremiumGlassUi.TEXT_MAIN);
        TradeCompassStorage storage = TradeCompassClient.storage();
        ScreenTextUtil.drawClipped(graphics, font, "Exports: " + storage.exportsDirectory(), left + 12, 122, textWidth - 24, PremiumGlassUi.TEXT_DIM);
        PremiumGlassUi.status(graphics, font, status, left, 150, textWidth, PremiumGlassUi.TEXT_ACCENT);
        // Calls the superclass last so the buttons draw over the panels.
        super.extractRenderState(graphics, mouseX, mouseY, partialTick);
    }

    /**
     * Writes the whole loaded database as a new timestamped file in the exports folder and returns
     * its path, or null after a failure, which is reported in the status.
     */
    public Path exportJson() {
        WorldTradeDatabase database = TradeCompassClient.database();
        TradeCompassStorage storage = TradeCompassClient.storage();
        try {
            Path file = storage.writeNewFile(storage.exportsDirectory(), "trade-compass-export", database.toJson());
            status = "Exported " + database.size() + " villagers and " + tradeCount(database) + " trades to " + file.getFileName();
            return file;
        } catch (IOException exception) {
            status = "Export failed: " + exception.getMessage();
            return null;
        }
    }

    /**
     * Order matters: the file is parsed first so a bad file changes nothing, the current database
     * is backed up before merging, and replaceDatabase saves before swapping in memory.
     */
    public void importJson(Path path) {
        try {
            WorldTradeDatabase imported = WorldTradeDatabase.fromJson(Files.readString(path));
            WorldTradeDatabase current = TradeCompassClient.database();
            Path backup = DatabaseBackupService.backupNow(TradeCompassClient.storage(), current, TradeCompassClient.modVersion());
            // Merges into the loaded world's key, so imported merchants are re-tagged to this
            // world.
            ImportConflictResolver.Result result = ImportConflictResolver.resolve(current, imported, TradeCompassClient.loadedWorldKey(), ImportConflictStrategy.MERGE);
            TradeCompassClient.replaceDatabase(result.database());
            status = "Imported " + path.getFileName() + ": " + result.addedVillagers() + " villagers added, " + result.mergedVillagers()
                    + " merged, " + result.addedTrades() + " trades added. Backup: " + backup.getFileName();
        } catch (IOException | UncheckedIOException exception) {
            status = "Import of " + path.getFileName() + " failed: " + exception.getMessage() + " Data unchanged.";
        }
    }

    public String statusText() {
        return status;
    }

    /**
     * Sums offers over all merchants, including disabled offers.
     */
    private static int tradeCount(WorldTradeDatabase database) {
        return database.merchants().stream().mapToInt(merchant -> merchant.offers().size()).sum();
    }
}
