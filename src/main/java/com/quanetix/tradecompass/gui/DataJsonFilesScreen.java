/*
 * Lists the .json files in either the import or the export storage folder, newest first, and lets
 * the player select one. Depending on the mode, the player can import the selection or export the
 * current data, and both actions are delegated to the parent DataManagerScreen. The screen can
 * also open the folder in the system file browser. refreshFiles fills the file list, the selected
 * path and the scroll offset, and rendering and input handling both read this shared state. The
 * init method runs refreshFiles before the first frame is drawn, and the screen's own status line
 * shows the outcome of every action.
 */
package com.quanetix.tradecompass.gui;

import com.quanetix.tradecompass.TradeCompassClient;
import com.quanetix.tradecompass.data.TradeCompassStorage;
import com.quanetix.tradecompass.util.TimeTextUtil;

import java.awt.Desktop;
import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

/**
 * The list starts at a fixed y of 88, and the status band and the buttons are placed relative to
 * the bottom of the screen.
 */
public class DataJsonFilesScreen extends Screen {
    private static final int PAGE_MARGIN = 24;
    private static final int HEADER_HEIGHT = 58;
    private static final int ROW_HEIGHT = 40;
    private static final int BUTTON_HEIGHT = 20;

    public enum Mode {
        EXPORT,
        IMPORT
    }

    private final DataManagerScreen parent;
    private final Mode mode;
    /**
     * This is a snapshot of the folder taken at the last refresh, sorted by modification time with
     * the newest first.
     */
    private final List<JsonFileEntry> files = new ArrayList<>();
    private String status = "";
    /**
     * Holds a path rather than an index, so the selection survives re-sorting and is dropped only
     * when a refresh no longer finds the file.
     */
    private Path selected;
    /**
     * Index of the first visible row. Scrolling only clamps it at zero, and the upper bound is
     * applied during rendering and refresh.
     */
    private int scroll;

    public DataJsonFilesScreen(DataManagerScreen parent, Mode mode) {
        super(Component.literal(mode == Mode.IMPORT ? "Import JSON" : "Export JSON"));
        this.parent = parent;
        this.mode = mode;
    }

    @Override
    protected void init() {
        refreshFiles();
        int gap = 8;
        // Four equal buttons separated by three gaps. For a width of 400, groupWidth is min(500,
        // 364) = 364, buttonWidth is (364 - 24) / 4 = 85, and left is (400 - 364) / 2 = 18.
        int groupWidth = Math.min(500, width - 36);
        int buttonWidth = (groupWidth - gap * 3) / 4;
        int left = (width - groupWidth) / 2;
        int y = height - 30;
        // Only the first slot changes with the mode, and the Folder, Refresh and Back buttons keep
        // their positions.
        if (mode == Mode.IMPORT) {
            addRenderableWidget(Button.builder(Component.literal(compactButtons() ? "Import" : "Import Selected"), button -> importSelected())
                    .bounds(left, y, buttonWidth, BUTTON_HEIGHT)
                    .build());
        } else {
            addRenderableWidget(Button.builder(Component.literal(compactButtons() ? "Export" : "Export Current"), button -> exportCurrent())
                    .bounds(left, y, buttonWidth, BUTTON_HEIGHT)
                    .build());
        }
        addRenderableWidget(Button.builder(Component.literal(compactButtons() ? "Folder" : "Open Folder"), button -> openFolder())
                .bounds(left + buttonWidth + gap, y, buttonWidth, BUTTON_HEIGHT)
                .build());
        addRenderableWidget(Button.builder(Component.literal("Refresh"), button -> refreshFiles())
                .bounds(left + (buttonWidth + gap) * 2, y, buttonWidth, BUTTON_HEIGHT)
                .build());
        // Back restores the parent screen instance itself, so whatever status that screen holds is
        // kept.
        addRenderableWidget(Button.builder(Component.literal("Back"), button -> Minecraft.getInstance().setScreen(parent))
                .bounds(left + (buttonWidth + gap) * 3, y, buttonWidth, BUTTON_HEIGHT)
                .build());
    }

    @Override
    public boolean isInGameUi() {
        return true;
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        // The order is background, header, list, status and then the widgets, so the buttons are
        // drawn on top of the panels.
        renderBackground(graphics);
        renderHeader(graphics);
        renderFiles(graphics, mouseX, mouseY);
        renderStatus(graphics);
        super.extractRenderState(graphics, mouseX, mouseY, partialTick);
    }

    private void renderBackground(GuiGraphicsExtractor graphics) {
        PremiumGlassUi.drawScreenBackground(graphics, width, height);
        PremiumGlassUi.drawFooterBand(graphics, width, height - 42);
    }

    private void renderHeader(GuiGraphicsExtractor graphics) {
        int margin = margin();
        ScreenTextUtil.drawClipped(graphics, font, titleText(), margin, 13, width - margin * 2, PremiumGlassUi.TEXT_MAIN);
        String subtitle = mode == Mode.IMPORT
                ? "Merge a saved export into this world."
                : "Create or review portable database files.";
        ScreenTextUtil.drawClipped(graphics, font, subtitle, margin, 27, width - margin * 2, PremiumGlassUi.TEXT_MUTED);
        ScreenTextUtil.drawClipped(graphics, font, folderText(), margin, 43, width - margin * 2, PremiumGlassUi.TEXT_DIM);
        graphics.fill(margin, HEADER_HEIGHT - 1, width - margin, HEADER_HEIGHT, 0x55405C78);
    }

    private void renderFiles(GuiGraphicsExtractor graphics, int mouseX, int mouseY) {
        int left = margin();
        int right = width - margin();
        int top = listTop();
        int bottom = listBottom();
        int rowHeight = rowHeight();
        int rows = visibleRows();
        // The panel starts 24 pixels above the first row so it can hold the caption strip for the
        // title and the file count.
        PremiumGlassUi.panel(graphics, left, top - 24, right - left, bottom - top + 28);
        graphics.fill(left + 1, top - 23, right - 1, top - 3, 0x1822362E);
        String count = files.size() + " file" + (files.size() == 1 ? "" : "s");
        graphics.text(font, mode == Mode.IMPORT ? "IMPORT FILES" : "EXPORT FILES", left + 10, top - 18, 0xFFD8E7F7, false);
        graphics.text(font, count, right - 10 - font.width(count), top - 18, 0xFF7F93A6, false);
        graphics.fill(left + 10, top - 2, right - 10, top - 1, 0x55405C78);
        if (files.isEmpty()) {
            String message = mode == Mode.IMPORT ? "No JSON files found." : "No exports yet.";
            drawEmptyState(graphics, left, right, top, message);
            return;
        }
        // The clamp is repeated on each frame because mouseScrolled lets the offset grow without
        // an upper limit. With 10 files and 4 visible rows, the offset is capped at 6.
        scroll = Math.max(0, Math.min(scroll, Math.max(0, files.size() - rows)));
        for (int row = 0; row < rows && row + scroll < files.size(); row++) {
            JsonFileEntry entry = files.get(row + scroll);
            int y = top + row * rowHeight;
            // The hover test uses rowHeight - 5, the height actually drawn, so the 5-pixel gap
            // between rows does not highlight anything.
            boolean hovered = mouseX >= left + 8 && mouseX <= right - 8 && mouseY >= y && mouseY < y + rowHeight - 5;
            boolean isSelected = selected != null && selected.equals(entry.path());
            drawFileRow(graphics, left + 8, y, right - left - 16, rowHeight - 5, isSelected, hovered);
            int textX = left + 18;
            // Keeps the file name clear of the right-aligned JSON tag, while still giving the name
            // at least 40 pixels on narrow screens.
            int kindReserve = 52;
            ScreenTextUtil.drawClipped(graphics, font, entry.path().getFileName().toString(),
                    textX, y + 6, Math.max(40, right - textX - kindReserve),
                    isSelected ? -1 : PremiumGlassUi.TEXT_MAIN);
            String detail = readableSize(entry.size()) + "  |  " + TimeTextUtil.ago(entry.modifiedMillis(), System.currentTimeMillis());
            ScreenTextUtil.drawClipped(graphics, font, detail,
                    textX, y + 20, right - textX - 16, 0xFF8FA1B3);
            String kind = "JSON";
            graphics.text(font, kind, right - 18 - font.width(kind), y + 13,
                    isSelected ? 0xFF9CE0FF : 0xFF71879B, false);
        }
        renderScrollbar(graphics, right, top, bottom, rows);
    }

    private void drawEmptyState(GuiGraphicsExtractor graphics, int left, int right, int top, String message) {
        int boxX = left + 8;
        int boxY = top + 6;
        int boxW = right - left - 16;
        // The empty-state box stays between 42 and 62 pixels high, whatever space the list leaves.
        int boxH = Math.min(62, Math.max(42, listBottom() - boxY - 8));
        PremiumGlassUi.softPanel(graphics, boxX, boxY, boxW, boxH);
        ScreenTextUtil.drawClipped(graphics, font, message,
                boxX + 12, boxY + 13, boxW - 24, PremiumGlassUi.TEXT_MAIN);
        ScreenTextUtil.drawClipped(graphics, font, mode == Mode.IMPORT
                        ? "Add a .json export, then refresh."
                        : "Use Export Current to create one.",
                boxX + 12, boxY + 29, boxW - 24, PremiumGlassUi.TEXT_MUTED);
    }

    private void drawFileRow(GuiGraphicsExtractor graphics, int x, int y, int rowWidth, int rowHeight, boolean selectedRow, boolean hovered) {
        int fill = selectedRow ? 0x70405F85 : hovered ? 0x4D304455 : 0x39202A36;
        int border = selectedRow ? 0xB076D3FF : hovered ? 0x705D8AB8 : 0x40516C86;
        graphics.fill(x + 2, y + 3, x + rowWidth + 2, y + rowHeight + 3, 0x18000000);
        graphics.fill(x, y, x + rowWidth, y + rowHeight, fill);
        graphics.fill(x + 1, y + 1, x + rowWidth - 1, y + 2, selectedRow ? 0x446FCBFF : 0x1D4E718F);
        graphics.fill(x + 1, y + rowHeight - 2, x + rowWidth - 1, y + rowHeight - 1, 0x2D000000);
        if (selectedRow) {
            graphics.fill(x + 1, y + 1, x + 4, y + rowHeight - 1, 0xFF76D3FF);
        }
        graphics.outline(x, y, rowWidth, rowHeight, border);
    }

    private void renderScrollbar(GuiGraphicsExtractor graphics, int right, int top, int bottom, int rows) {
        if (files.size() <= rows) {
            return;
        }
        // With 20 files, 5 rows and a bar height of 200, the thumb is max(14, 1000 / 20) = 50 and
        // maxScroll is 15. An offset of 6 then places the thumb at top + 150 * 6 / 15 = top + 60.
        int maxScroll = Math.max(1, files.size() - rows);
        int barHeight = bottom - top;
        // The thumb is proportional to the visible fraction of the list, but never shorter than 14
        // pixels, so it stays grabbable by eye on long lists.
        int thumbHeight = Math.max(14, (barHeight * rows) / files.size());
        int thumbY = top + ((barHeight - thumbHeight) * scroll / maxScroll);
        graphics.fill(right - 6, top, right - 4, bottom, 0x335D7187);
        graphics.fill(right - 6, thumbY, right - 4, thumbY + thumbHeight, 0xCC6CB6FF);
    }

    private void renderStatus(GuiGraphicsExtractor graphics) {
        int margin = margin();
        int statusY = height - 54;
        int statusH = 18;
        if (!status.isBlank()) {
            PremiumGlassUi.softPanel(graphics, margin, statusY, width - margin * 2, statusH);
            ScreenTextUtil.drawClipped(graphics, font, status, margin + 8, statusY + 5, width - margin * 2 - 16, PremiumGlassUi.TEXT_ACCENT);
        }
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        // The widgets get the click first, so pressing a button never also changes the selection.
        if (super.mouseClicked(event, doubleClick)) {
            return true;
        }
        int left = margin();
        int right = width - margin();
        int top = listTop();
        // Integer division truncates toward zero, so a y just above the list would map to row 0.
        // The explicit event.y() >= top check below rejects that case.
        int row = ((int) event.y() - top) / rowHeight();
        // Unlike the hover test, this accepts the full 40-pixel slot, so a click in the gap below
        // a row selects that row.
        if (event.x() >= left + 8 && event.x() <= right - 8
                && event.y() >= top
                && row >= 0 && row < visibleRows()
                && row + scroll < files.size()) {
            selected = files.get(row + scroll).path();
            status = "Selected " + selected.getFileName();
            // A double-click in import mode selects and imports in one step, while in export mode
            // it only selects.
            if (doubleClick && mode == Mode.IMPORT) {
                importSelected();
            }
            return true;
        }
        return false;
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double horizontalAmount, double verticalAmount) {
        // Each wheel event moves exactly one row in the direction of its sign, whatever its
        // magnitude.
        scroll = Math.max(0, scroll - (int) Math.signum(verticalAmount));
        return true;
    }

    private void exportCurrent() {
        // A null result leaves the current selection untouched, and the parent's status text
        // explains the outcome either way.
        Path exported = parent.exportJson();
        status = parent.statusText();
        if (exported != null) {
            selected = exported;
        }
        // The refresh runs after the selection is set, so the new file stays selected as long as
        // the refresh lists it.
        refreshFiles();
    }

    private void importSelected() {
        if (selected == null) {
            status = "Select a JSON file first.";
            return;
        }
        // The import reads the file through the parent, and the list is then re-read in case the
        // folder changed.
        parent.importJson(selected);
        status = parent.statusText();
        refreshFiles();
    }

    private void openFolder() {
        Path directory = directory();
        if (directory == null) {
            status = "Storage is not ready.";
            return;
        }
        try {
            // The folder is created first so the opener always receives an existing path.
            Files.createDirectories(directory);
            openDirectory(directory);
            status = "Opened " + directory;
        } catch (IOException | RuntimeException exception) {
            status = "Could not open folder: " + directory;
        }
    }

    /**
     * The desktop API is tried first, then explorer on Windows, open on macOS, and otherwise four
     * Linux openers in turn. The first command that starts successfully wins.
     */
    private void openDirectory(Path directory) throws IOException {
        if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.OPEN)) {
            Desktop.getDesktop().open(directory.toFile());
            return;
        }
        String os = System.getProperty("os.name", "").toLowerCase();
        if (os.contains("win")) {
            new ProcessBuilder("explorer", directory.toAbsolutePath().toString()).start();
            return;
        }
        if (os.contains("mac")) {
            new ProcessBuilder("open", directory.toAbsolutePath().toString()).start();
            return;
        }
        // A started process counts as success even if it later fails, because the method never
        // waits for its exit status.
        if (!tryOpenCommand("xdg-open", directory)
                && !tryOpenCommand("gio", "open", directory)
                && !tryOpenCommand("kde-open5", directory)
                && !tryOpenCommand("gnome-open", directory)) {
            // This is reached only when every fallback command failed to start.
            throw new IOException("No folder opener is available.");
        }
    }

    /**
     * Returns false when the process cannot be started, typically because the command is not
     * installed, so the caller can try the next opener.
     */
    private boolean tryOpenCommand(String command, Path directory) {
        try {
            new ProcessBuilder(command, directory.toAbsolutePath().toString()).start();
            return true;
        } catch (IOException exception) {
            return false;
        }
    }

    private boolean tryOpenCommand(String command, String argument, Path directory) {
        try {
            new ProcessBuilder(command, argument, directory.toAbsolutePath().toString()).start();
            return true;
        } catch (IOException exception) {
            return false;
        }
    }

    private void refreshFiles() {
        // The list is cleared before anything else, so a missing storage or a read error leaves an
        // empty list rather than stale entries.
        files.clear();
        Path directory = directory();
        if (directory == null) {
            status = "Storage is not ready.";
            return;
        }
        try {
            Files.createDirectories(directory);
            // The glob matches only names ending in .json, and the regular-file check also skips
            // directories named that way.
            try (DirectoryStream<Path> stream = Files.newDirectoryStream(directory, "*.json")) {
                for (Path file : stream) {
                    if (Files.isRegularFile(file)) {
                        // The size and modification time are read once here, so the rows show
                        // values from the time of the refresh.
                        files.add(new JsonFileEntry(file, Files.size(file), Files.getLastModifiedTime(file).toMillis()));
                    }
                }
            }
            // The list is sorted by modification time, newest first, so a fresh export appears at
            // the top.
            files.sort(Comparator.comparingLong(JsonFileEntry::modifiedMillis).reversed());
            if (selected != null && files.stream().noneMatch(entry -> entry.path().equals(selected))) {
                selected = null;
            }
            // A successful refresh leaves the status text untouched, so the message from the
            // action that triggered it stays visible.
            scroll = Math.max(0, Math.min(scroll, Math.max(0, files.size() - visibleRows())));
        } catch (IOException exception) {
            status = "Could not read JSON folder.";
        }
    }

    /**
     * Returns null until the client storage exists, and every caller treats that as the storage
     * not being ready.
     */
    private Path directory() {
        TradeCompassStorage storage = TradeCompassClient.storage();
        if (storage == null) {
            return null;
        }
        return mode == Mode.IMPORT ? storage.importsDirectory() : storage.exportsDirectory();
    }

    private String titleText() {
        return mode == Mode.IMPORT ? "Import JSON Files" : "Export JSON Files";
    }

    private String folderText() {
        Path directory = directory();
        return (mode == Mode.IMPORT ? "Import folder: " : "Export folder: ")
                + (directory == null ? "not ready" : directory);
    }

    private int margin() {
        // The margin is width / 18 clamped between 14 and 24. For example, a width of 300 gives
        // 16.
        return Math.max(14, Math.min(PAGE_MARGIN, width / 18));
    }

    private int listTop() {
        return 88;
    }

    private int listBottom() {
        return height - 64;
    }

    private int rowHeight() {
        return ROW_HEIGHT;
    }

    private int visibleRows() {
        // At least one row always counts as visible. A height of 300 gives (236 - 88) / 40 = 3
        // rows.
        return Math.max(1, (listBottom() - listTop()) / rowHeight());
    }

    private boolean compactButtons() {
        return width < 430;
    }

    /**
     * Integer division truncates at each step, so 1536 bytes shows as 1 KiB and 3,000,000 bytes
     * shows as 2929 KiB and then 2 MiB.
     */
    private String readableSize(long bytes) {
        if (bytes < 1024) {
            return bytes + " B";
        }
        long kib = bytes / 1024;
        if (kib < 1024) {
            return kib + " KiB";
        }
        return (kib / 1024) + " MiB";
    }

    private record JsonFileEntry(Path path, long size, long modifiedMillis) {
    }
}
