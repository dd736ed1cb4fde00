/*
 * Screen-level tests of sharing villagers. A code copied in Alice's game is pasted, safety-checked
 * and imported in Bob's game, and a share naming an unregistered item is refused without touching
 * data or writing backups. A payload whose count field has the wrong JSON type fails validation,
 * and Check Invites makes no relay call while sharing is off. Each player gets a separate
 * temporary game directory, so the two TestGame.start calls see separate data.
 */
package com.quanetix.tradecompass.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.quanetix.tradecompass.TestGame;
import com.quanetix.tradecompass.TradeCompassClient;
import com.quanetix.tradecompass.data.ItemStackRecord;
import com.quanetix.tradecompass.data.MerchantRecord;
import com.quanetix.tradecompass.data.WorldTradeDatabase;
import com.quanetix.tradecompass.online.PlayerIdentity;
import com.quanetix.tradecompass.online.SharePayload;
import com.quanetix.tradecompass.online.SharePayloadBuilder;
import com.quanetix.tradecompass.online.SharePayloadCodec;
import com.quanetix.tradecompass.online.SharePayloadValidator;
import com.quanetix.tradecompass.online.ShareRelayClient;
import com.quanetix.tradecompass.online.ShareValidationException;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.minecraft.client.Minecraft;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ShareVillagersScreenTest {
    @TempDir
    Path alice;
    @TempDir
    Path bob;

    @Test
    void aCopiedCodeIsPastedPreviewedAndImported() throws Exception {
        TestGame.saveSampleWorld(alice);
        TestGame.start(alice, "Alice", "Bob");
        // Copy Code is pressed before any villager is chosen, so the screen only reports that
        // nothing is selected.
        String screen = TestGame.run("key key.tradecompass.open", "press Share Villagers", "press Copy Code", "screen");
        assertTrue(screen.contains("No villagers selected."), screen);
        // Favorites and All Saved pick different sets from the same sample world: Farmer appears
        // only under All Saved.
        assertEquals(List.of("Librarian", "Armorer"), TradeCompassScreenTest.sharedProfessions("Favorites"));
        assertEquals(List.of("Librarian", "Farmer", "Armorer"), TradeCompassScreenTest.sharedProfessions("All Saved"));
        // In Manual mode the two clicks pick the Librarian and Armorer rows. The trimmed clipboard
        // text then serves as the share code pasted on Bob's side.
        TestGame.run("press Manual", "click 300 205", "click 300 253");
        assertEquals(List.of("Librarian", "Armorer"), TradeCompassScreenTest.sharedProfessions("Manual"));
        String code = TestGame.run("clipboard").trim();

        TestGame.start(bob, "Bob", "Alice");
        // Pasting "hello" first checks that text which is not a share code gets an error message
        // rather than a preview.
        screen = TestGame.run("clipboard hello", "key key.tradecompass.open", "press Share Villagers", "press Paste Code", "screen");
        assertTrue(screen.contains("Clipboard does not contain a valid share code."), screen);
        screen = TestGame.run("clipboard " + code, "press Paste Code", "press Check Safety", "screen");
        assertTrue(screen.contains("From Alice") && screen.contains("Safety check passed: 2 villagers and 3 trades"), screen);
        screen = TestGame.run("press Import", "screen");
        // No sample world was saved in Bob's directory, so the two imported villagers are the
        // database's whole content, hence size 2.
        assertTrue(screen.contains("Imported: 2 villagers added, 0 merged, 3 trades added. Backup:"), screen);
        assertEquals(2, TradeCompassClient.database().size());
        screen = TestGame.run("press Replace All", "screen");
        assertTrue(screen.contains("Replaced all data with 2 villagers and 3 trades."), screen);
    }

    @Test
    void aShareWithAnUnknownItemIsRejectedAndChangesNothing() throws Exception {
        TestGame.saveSampleWorld(bob);
        TestGame.start(bob, "Bob", "Alice");
        // The first offer's output is swapped for an item id that is not registered. The payload
        // is built directly and the preview is opened with a null parent, skipping the copy and
        // paste steps.
        MerchantRecord merchant = WorldTradeDatabase.fromJson(TestGame.sampleJson()).merchantList().get(0);
        merchant.offers().get(0).output(new ItemStackRecord("tradecompass:ghost_item", "Ghost", 1));
        SharePayload payload = SharePayloadBuilder.build(List.of(merchant), new PlayerIdentity("Alice", "a"), new PlayerIdentity("Bob", "b"), "singleplayer", null);
        Minecraft.getInstance().setScreen(new SharePreviewScreen(null, payload));

        String screen = TestGame.run("press Check Safety", "screen");
        assertTrue(screen.contains("Safety check failed: Shared item is not registered: tradecompass:ghost_item"), screen);
        // Import and Replace All are both pressed after the failed check. The sample world's 3
        // merchants remain, and the missing backups directory shows nothing was written.
        screen = TestGame.run("press Import", "press Replace All", "screen");
        assertTrue(screen.contains("Import failed: Shared item is not registered: tradecompass:ghost_item"), screen);
        assertEquals(3, TradeCompassClient.database().size());
        assertFalse(Files.exists(bob.resolve("tradecompass/backups")));
    }

    @Test
    void aShareWithAFieldOfTheWrongTypeIsAValidationError() throws Exception {
        SharePayload payload = SharePayloadBuilder.build(WorldTradeDatabase.fromJson(TestGame.sampleJson()).merchantList(),
            new PlayerIdentity("Alice", "a"), new PlayerIdentity("Bob", "b"), "singleplayer", null);
        // The regex relies on the codec writing a colon and one space before the number; it turns
        // selectedTradeCount into the string "five".
        String json = SharePayloadCodec.toJson(payload).replaceFirst("\"selectedTradeCount\": \\d+", "\"selectedTradeCount\": \"five\"");
        assertThrows(ShareValidationException.class, () -> SharePayloadValidator.parseAndValidate(json));
    }

    @Test
    void checkInvitesStaysOffTheRelayWhileSharingIsOff() throws Exception {
        TestGame.start(bob, "Bob", "Alice");
        // No config is written in Bob's directory here, so sharing stays off.
        String screen = TestGame.run("key key.tradecompass.open", "press Share Villagers", "press Check Invites", "screen");
        assertTrue(screen.contains("Online sharing is disabled."), screen);
        // The client still reports that it may poll now, which the test takes as proof that
        // pressing Check Invites started no relay poll.
        assertTrue(ShareRelayClient.canPollIncomingNow());
    }
}
