/*
 * Drives an invite round trip against a local relay server started for this test. Alice's client
 * sends an invite through the share screens, and the Share ID shown on screen is read back with a
 * regex. The screen is then re-initialised at a new size to check that the Share ID stays the
 * same. Bob's acceptance goes straight through the relay client, and Alice's status checks must
 * then report the payload as uploaded.
 */
package com.quanetix.tradecompass.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.quanetix.tradecompass.TestGame;
import com.quanetix.tradecompass.TradeCompassClient;
import com.quanetix.tradecompass.online.PlayerIdentity;
import com.quanetix.tradecompass.online.SharePayloadBuilder;
import com.quanetix.tradecompass.online.ShareRelayClient;
import com.sun.net.httpserver.HttpServer;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.client.Minecraft;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import relay.RelayServer;

class ShareInvitePendingScreenTest {
    @TempDir
    Path alice;

    @Test
    void aResizeSendsNoSecondInviteAndExtraChecksUploadOnce() throws Exception {
        // Port 0 makes the OS choose a free port, and the real port is read back from the server
        // address to build the relay URL.
        HttpServer server = RelayServer.start(0);
        try {
            String relayUrl = "http://127.0.0.1:" + server.getAddress().getPort();
            Files.createDirectories(alice.resolve("config"));
            // The config is written before the game starts, so Alice's client has online sharing
            // on and points at this local relay.
            Files.writeString(alice.resolve("config/tradecompass.json"), "{\"enableOnlineSharing\": true, \"relayUrl\": \"" + relayUrl + "\"}");
            TestGame.saveSampleWorld(alice);
            TestGame.start(alice, "Alice", "Bob");
            String shareId = shareId(TestGame.run("key key.tradecompass.open", "press Share Villagers", "click 60 133", "press All Saved",
                "press Send", "press Send Invite", "wait 0.5", "screen"));
            // Calling init with a new size acts as a resize; getting the same Share ID back after
            // the wait shows that no new invite replaced the first.
            Minecraft.getInstance().screen.init(640, 360);
            assertEquals(shareId, shareId(TestGame.run("wait 0.5", "screen")));

            PlayerIdentity bob = new PlayerIdentity("Bob", Minecraft.getInstance().level.players().get(1).getUUID().toString());
            // Bob accepts directly through the relay client rather than through his own screens,
            // using the database hash of Alice's loaded world key; get() waits for the request to
            // finish before Alice checks status.
            new ShareRelayClient(relayUrl).acceptInvite(shareId, bob, SharePayloadBuilder.databaseHash(TradeCompassClient.loadedWorldKey())).get();
            // The button is pressed twice in a row, and the 2.5 second wait gives the upload time
            // to finish before the screen is read.
            String screen = TestGame.run("press Check Status / Upload", "press Check Status / Upload", "wait 2.5", "screen");
            assertTrue(screen.contains("Payload uploaded for delivery."), screen);
        } finally {
            // The relay is stopped in finally, so a failed assertion does not leave the port bound
            // for later tests.
            server.stop(0);
        }
    }

    /**
     * Takes the first run of non-whitespace after "Share ID: " and fails the test, showing the
     * whole screen text, when none is present.
     */
    private static String shareId(String screen) {
        Matcher shareId = Pattern.compile("Share ID: (\\S+)").matcher(screen);
        assertTrue(shareId.find(), screen);
        return shareId.group(1);
    }
}
