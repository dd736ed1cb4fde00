/*
 * Runs the relay client against a RelayServer started before each test on port 0 and stopped after
 * it. The client is reached at the host and port the server reports. The main test walks one share
 * session: Alice sends an invite and Bob finds it by polling with the matching server hash, then
 * accepts. Alice uploads the payload with the sender token and Bob downloads it once with the
 * receiver token. Other tests cover declining, the invite rate limit with the per-action cooldown
 * it records, and how relay URLs are normalized.
 */
package com.quanetix.tradecompass.online;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.quanetix.tradecompass.TestGame;
import com.quanetix.tradecompass.data.WorldTradeDatabase;
import com.sun.net.httpserver.HttpServer;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import relay.RelayServer;

class ShareRelayClientTest {
    private static final PlayerIdentity ALICE = new PlayerIdentity("Alice", "6a1b2c3d-0000-4000-8000-00000000000a");
    private static final PlayerIdentity BOB = new PlayerIdentity("Bob", "6a1b2c3d-0000-4000-8000-00000000000b");
    /**
     * Hash of the empty server name that payload() passes to build. An invite built from that
     * payload is found only when polling with this value.
     */
    private static final String SERVER = SharePayloadBuilder.databaseHash("");

    private HttpServer server;
    private ShareRelayClient relay;

    @BeforeEach
    void startRelay() throws Exception {
        server = RelayServer.start(0);
        relay = new ShareRelayClient("http://" + server.getAddress().getHostString() + ":" + server.getAddress().getPort());
    }

    @AfterEach
    void stopRelay() {
        server.stop(0);
    }

    @Test
    void inviteAcceptUploadAndDownloadDeliverThePayloadOnce() throws Exception {
        assertTrue(relay.health(true).get().ok);
        SharePayload payload = payload();
        ShareInviteResponse invite = relay.sendInvite(SharePayloadBuilder.inviteFrom(payload, "1.0.0")).get();
        // Polling under any other server hash finds nothing, so invites are scoped to the server
        // they were sent for.
        assertNull(relay.pollIncoming(BOB, "another-server").get().invite);
        ShareInviteRequest incoming = relay.pollIncoming(BOB, SERVER).get().invite;
        assertEquals(invite.shareId, incoming.shareId);
        assertEquals("Alice", incoming.from.name());
        // The sender can read the session state with the sender token returned by sendInvite. It
        // stays pending until Bob acts.
        assertEquals("pending", relay.sessionStatusForSender(invite.shareId, invite.senderToken).get().status);
        // Alice, the sender, cannot accept her own invite; the relay answers as though the share
        // did not exist.
        assertEquals("Share not found.", failure(relay.acceptInvite(invite.shareId, ALICE, SERVER)));

        String receiverToken = relay.acceptInvite(invite.shareId, BOB, SERVER).get().receiverToken;
        // The payload gets the shareId the relay assigned before it is uploaded to that session.
        payload.shareId = invite.shareId;
        // Only the sender token may upload; the receiver token from acceptInvite is refused.
        assertEquals("Share token is not valid.", failure(relay.uploadPayload(invite.shareId, receiverToken, payload, ALICE)));
        assertEquals("payload_uploaded", relay.uploadPayload(invite.shareId, invite.senderToken, payload, ALICE).get().status);
        // All three sample merchants arrive in the download.
        assertEquals(3, relay.downloadPayload(invite.shareId, receiverToken).get().villagers.size());
        // A second download is refused once the session has moved to payload_downloaded, so the
        // payload is delivered once.
        assertEquals("Share is payload downloaded.", failure(relay.downloadPayload(invite.shareId, receiverToken)));
        assertEquals("payload_downloaded", relay.sessionStatusForSender(invite.shareId, invite.senderToken).get().status);
    }

    @Test
    void aDeclinedInviteEndsTheSessionForBothSides() throws Exception {
        ShareInviteResponse invite = relay.sendInvite(SharePayloadBuilder.inviteFrom(payload(), "1.0.0")).get();
        assertEquals("declined", relay.declineInvite(invite.shareId, BOB, SERVER).get().status);
        assertEquals("declined", relay.sessionStatusForSender(invite.shareId, invite.senderToken).get().status);
        // A declined invite no longer shows up when Bob polls, and accepting it afterwards fails.
        assertNull(relay.pollIncoming(BOB, SERVER).get().invite);
        assertEquals("Share is declined.", failure(relay.acceptInvite(invite.shareId, BOB, SERVER)));
    }

    @Test
    void tooManyInvitesStartTheCooldownTheRelayAsksFor() throws Exception {
        ShareInviteRequest invite = SharePayloadBuilder.inviteFrom(payload(), "1.0.0");
        // The same invite is sent five times and each one succeeds. The sixth is the first one the
        // relay refuses.
        for (int sent = 0; sent < 5; sent++) {
            relay.sendInvite(invite).get();
        }
        assertTrue(RelayCooldowns.wouldRateLimit(RelayAction.CREATE_INVITE));
        // After five sends the client already predicts a rate limit, but no cooldown is active
        // yet. It starts only when the relay actually refuses a request.
        assertFalse(RelayCooldowns.isActive(RelayAction.CREATE_INVITE));
        assertTrue(failure(relay.sendInvite(invite)).startsWith("Too many invites. Try again in "));
        assertTrue(RelayCooldowns.isActive(RelayAction.CREATE_INVITE));
        assertTrue(RelayCooldowns.message(RelayAction.CREATE_INVITE).startsWith("The relay asked to wait before the next create invite."));
        // Cooldowns are kept per action, so the refused invite does not block uploads.
        assertFalse(RelayCooldowns.isActive(RelayAction.UPLOAD_PAYLOAD));
    }

    @Test
    void relayUrlsKeepHttpsAndLocalHttpOnly() {
        // Surrounding spaces and a trailing slash are dropped.
        assertEquals("https://relay.example.org/api", RelayUrlUtil.normalizeAndValidate(" https://relay.example.org/api/ "));
        // Plain http is kept for localhost.
        assertEquals("http://localhost:8787", RelayUrlUtil.normalizeAndValidate("http://localhost:8787/"));
        // Plain http to any other host, and an empty URL, both fall back to the default https
        // relay.
        assertEquals("https://trade-relay.example", RelayUrlUtil.normalizeAndValidate("http://relay.example.org"));
        assertEquals("https://trade-relay.example", RelayUrlUtil.normalizeAndValidate(""));
    }

    private static SharePayload payload() throws Exception {
        return SharePayloadBuilder.build(WorldTradeDatabase.fromJson(TestGame.sampleJson()).merchantList(), ALICE, BOB, "", null);
    }

    private static String failure(CompletableFuture<?> call) {
        // get() wraps the failure in an ExecutionException. Its cause is turned into the text a
        // user would see, with "no relay message" as the fallback.
        ExecutionException error = assertThrows(ExecutionException.class, call::get);
        return ShareRelayClient.userMessage(error.getCause(), "no relay message");
    }
}
