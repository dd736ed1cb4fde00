/*
 * Receiver side of a relay villager share: it shows who sent the invite and what it holds, and on
 * Accept runs a chain of relay calls. The chain accepts the invite to get a receiver token, polls
 * the session status every two seconds until the sender has uploaded, downloads the payload, then
 * opens the preview screen. Each relay callback hops back onto the client thread with
 * Minecraft.execute before touching status or the flags, which render reads every frame.
 * waitingForPayload stays true from Accept until the chain ends in success, failure, decline,
 * expiry, cooldown or timeout, which stops a second Accept from starting a parallel chain.
 */
package com.quanetix.tradecompass.gui;

import com.quanetix.tradecompass.TradeCompassClient;
import com.quanetix.tradecompass.online.PlayerIdentity;
import com.quanetix.tradecompass.online.RelayAction;
import com.quanetix.tradecompass.online.RelayCooldowns;
import com.quanetix.tradecompass.online.ShareInviteRequest;
import com.quanetix.tradecompass.online.SharePayload;
import com.quanetix.tradecompass.online.SharePayloadBuilder;
import com.quanetix.tradecompass.online.ShareRelayClient;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public class ReceiverRequestScreen extends Screen {
    /**
     * Highest attempt index polled: attempts 0 through 45 make 46 status requests, so with the
     * 2000 ms gap the receiver waits about 90 seconds plus request time before timing out.
     */
    private static final int DOWNLOAD_ATTEMPTS = 45;
    private static final long DOWNLOAD_POLL_MILLIS = 2000;
    private final Screen parent;
    private final ShareInviteRequest invite;
    private String status = "";
    /**
     * True while an accept/poll/download chain is in flight; it is set before the first request
     * and cleared on every branch that ends the chain.
     */
    private boolean waitingForPayload;
    /**
     * Token returned by acceptInvite; the status and download calls both send it, so it must be
     * non-blank before polling starts.
     */
    private String receiverToken = "";

    public ReceiverRequestScreen(Screen parent, ShareInviteRequest invite) {
        super(Component.literal("Incoming Villager Share"));
        this.parent = parent;
        this.invite = invite;
    }

    @Override
    protected void init() {
        int gap = 8;
        // Buttons are sized from a group width capped at 390. For width 480: groupWidth is 390,
        // primaryWidth is max(110, 175) = 175, each secondary is (390 - 175 - 16) / 2 = 99 and
        // left is 45, giving buttons at x 45, 228 and 335.
        int groupWidth = Math.min(390, width - 36);
        int primaryWidth = Math.max(110, groupWidth * 45 / 100);
        int secondaryWidth = (groupWidth - primaryWidth - gap * 2) / 2;
        int left = (width - groupWidth) / 2;
        addRenderableWidget(Button.builder(Component.literal("Accept Invite"), button -> acceptAndDownload())
                .bounds(left, height - 44, primaryWidth, 20)
                .build());
        addRenderableWidget(Button.builder(Component.literal("Decline"), button -> decline())
                .bounds(left + primaryWidth + gap, height - 44, secondaryWidth, 20)
                .build());
        addRenderableWidget(Button.builder(Component.literal("Back"), button -> Minecraft.getInstance().setScreen(parent))
                .bounds(left + primaryWidth + gap + secondaryWidth + gap, height - 44, secondaryWidth, 20)
                .build());
    }

    @Override
    public boolean isInGameUi() {
        return true;
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        PremiumGlassUi.drawScreenBackground(graphics, width, height);
        PremiumGlassUi.drawFooterBand(graphics, width, height - 56);
        int left = contentLeft();
        int textWidth = contentWidth();
        ScreenTextUtil.drawClipped(graphics, font, "Incoming Invite", left, 18, textWidth, PremiumGlassUi.TEXT_MAIN);
        ScreenTextUtil.drawClipped(graphics, font, invite.from.name() + " wants to share villagers.", left, 34, textWidth, PremiumGlassUi.TEXT_MUTED);
        int panelY = 66;
        int panelBottom = height - 62;
        // Panel height is clamped to 76..136 and otherwise fills the space down to height - 62;
        // for example, height 240 gives 178 - 66 = 112.
        int panelH = Math.max(76, Math.min(136, panelBottom - panelY));
        PremiumGlassUi.warnPanel(graphics, left, panelY, textWidth, panelH);
        ScreenTextUtil.drawClipped(
                graphics,
                font,
                "CONTENTS",
                left + 12,
                panelY + 12,
                textWidth - 24,
                PremiumGlassUi.TEXT_WARN
        );
        ScreenTextUtil.drawClipped(
                graphics,
                font,
                invite.selectedVillagerCount + " villagers, " + invite.selectedTradeCount + " trades",
                left + 12,
                panelY + 28,
                textWidth - 24,
                PremiumGlassUi.TEXT_MAIN
        );
        // The y returned by drawParagraph, plus a 10-pixel gap, becomes the top of the next block.
        int y = ScreenTextUtil.drawParagraph(
                graphics,
                font,
                "May include names, notes, favorites, coordinates, stock, prices, and timestamps.",
                left + 12,
                panelY + 50,
                textWidth - 24,
                12,
                PremiumGlassUi.TEXT_MUTED
        ) + 10;
        // The second note is drawn only if more than 20 pixels remain above the panel bottom, so
        // short panels drop it.
        if (y + 20 < panelY + panelH) {
            y = ScreenTextUtil.drawParagraph(
                    graphics,
                    font,
                    "You will preview it and can run Check Safety before importing.",
                    left + 12,
                    y,
                    textWidth - 24,
                    12,
                    PremiumGlassUi.TEXT_ACCENT
            ) + 10;
        }
        if (!status.isBlank()) {
            // The status top is clamped to 18 above the panel bottom so it starts inside the panel
            // even after long notes; messages containing failed or expired, in any letter case,
            // use the danger color.
            ScreenTextUtil.drawParagraph(
                    graphics, font, status,
                    left + 12, Math.min(y, panelY + panelH - 18), textWidth - 24, 12,
                    status.toLowerCase().contains("failed")
                            || status.toLowerCase().contains("expired")
                            ? PremiumGlassUi.TEXT_DANGER
                            : PremiumGlassUi.TEXT_MAIN
            );
        }
        super.extractRenderState(graphics, mouseX, mouseY, partialTick);
    }

    private int contentLeft() {
        // The content column is centered, at most 420 wide, with at least a 22-pixel margin: width
        // 480 gives left 30 and width 420, while width 300 gives left 22 and width 256.
        return Math.max(22, width / 2 - 210);
    }

    private int contentWidth() {
        return Math.min(420, width - contentLeft() * 2);
    }

    private void acceptAndDownload() {
        // Stops a second click from starting another accept chain while one is running.
        if (waitingForPayload) {
            status = "Already connected. Waiting for sender upload...";
            return;
        }
        // The cooldown is checked before any request is made, and it leaves waitingForPayload
        // untouched.
        if (RelayCooldowns.isActive(RelayAction.ACCEPT_INVITE)) {
            status = RelayCooldowns.message(RelayAction.ACCEPT_INVITE);
            return;
        }
        PlayerIdentity self = currentPlayer();
        // The invite is accepted with the player identity and a hash derived by
        // SharePayloadBuilder.databaseHash from the loaded world key.
        String serverHash = SharePayloadBuilder.databaseHash(TradeCompassClient.loadedWorldKey());
        ShareRelayClient relay = new ShareRelayClient(TradeCompassClient.settings().relayUrl());
        // The flag is set before the async call, so clicks made while the accept request is
        // pending also hit the guard above.
        waitingForPayload = true;
        status = "Accepting invite...";
        relay.acceptInvite(invite.shareId, self, serverHash)
                .whenComplete((accepted, acceptError) -> Minecraft.getInstance().execute(() -> {
                    if (acceptError != null) {
                        status = ShareRelayClient.userMessage(acceptError, "Accept failed. Relay unavailable.");
                        waitingForPayload = false;
                        return;
                    }
                    // A null response and a null token both collapse to an empty token, which the
                    // blank check below rejects.
                    receiverToken = accepted == null || accepted.receiverToken == null ? "" : accepted.receiverToken;
                    if (receiverToken.isBlank()) {
                        status = "Accept failed. Receiver token was missing.";
                        waitingForPayload = false;
                        return;
                    }
                    status = "Accepted. Waiting for sender upload...";
                    // Polling starts at attempt 0 only once a usable token exists.
                    pollAndDownload(relay, 0);
                }));
    }

    private void pollAndDownload(ShareRelayClient relay, int attempt) {
        // An active status cooldown ends the chain outright rather than waiting, and clears the
        // flag so Accept can be pressed again.
        if (RelayCooldowns.isActive(RelayAction.SESSION_STATUS)) {
            status = RelayCooldowns.message(RelayAction.SESSION_STATUS);
            waitingForPayload = false;
            return;
        }
        relay.sessionStatusForReceiver(invite.shareId, receiverToken)
                .whenComplete((session, statusError) -> Minecraft.getInstance().execute(() -> {
                    // Terminal statuses are checked before the attempt limit, so an upload,
                    // decline or expiry seen on the last attempt still wins over the timeout.
                    if (statusError == null && session != null) {
                        if ("payload_uploaded".equalsIgnoreCase(session.status)) {
                            downloadPayload(relay);
                            return;
                        }
                        if ("declined".equalsIgnoreCase(session.status)) {
                            status = "Share session was declined.";
                            waitingForPayload = false;
                            return;
                        }
                        if ("expired".equalsIgnoreCase(session.status)) {
                            status = "This share invite expired. Ask the sender to create a new one.";
                            waitingForPayload = false;
                            return;
                        }
                        // Reached only for a non-terminal status; for example, attempt 45 still
                        // pending ends the chain here.
                        if (attempt >= DOWNLOAD_ATTEMPTS) {
                            status = "Timed out waiting for sender upload. Ask sender to Check Status / Upload.";
                            waitingForPayload = false;
                            return;
                        }
                        status = "Waiting for sender upload... " + session.status;
                        // The delay runs on the shared delayed executor, then execute hops back to
                        // the client thread for the next poll with the attempt raised by one.
                        CompletableFuture.delayedExecutor(DOWNLOAD_POLL_MILLIS, TimeUnit.MILLISECONDS)
                                .execute(() -> Minecraft.getInstance().execute(() -> pollAndDownload(relay, attempt + 1)));
                        return;
                    }
                    // Reached on an error or a null session; the error passed to userMessage is
                    // null in the null-session case, and the second argument is the fallback text.
                    status = ShareRelayClient.userMessage(
                            statusError,
                            "Sharing relay unavailable. Use Copy Code or Save JSON instead."
                    );
                    waitingForPayload = false;
                }));
    }

    private void downloadPayload(ShareRelayClient relay) {
        // The download has its own cooldown; hitting it ends the chain the same way a status
        // cooldown does.
        if (RelayCooldowns.isActive(RelayAction.DOWNLOAD_PAYLOAD)) {
            status = RelayCooldowns.message(RelayAction.DOWNLOAD_PAYLOAD);
            waitingForPayload = false;
            return;
        }
        status = "Payload is ready. Downloading...";
        relay.downloadPayload(invite.shareId, receiverToken)
                .whenComplete((payload, downloadError) -> Minecraft.getInstance().execute(() -> {
                    // Cleared first because every outcome of the download ends the chain.
                    waitingForPayload = false;
                    if (downloadError == null && payload != null) {
                        openPreview(payload);
                        return;
                    }
                    status = ShareRelayClient.userMessage(
                            downloadError,
                            "Payload download failed. Current data was not changed."
                    );
                }));
    }

    private void openPreview(SharePayload payload) {
        // The pending invite is cleared before switching, and the preview is given this screen's
        // parent rather than this screen.
        TradeCompassClient.clearPendingShareInvite(invite.shareId);
        Minecraft.getInstance().setScreen(new SharePreviewScreen(parent, payload));
    }

    private void decline() {
        if (RelayCooldowns.isActive(RelayAction.DECLINE_INVITE)) {
            status = RelayCooldowns.message(RelayAction.DECLINE_INVITE);
            return;
        }
        String serverHash = SharePayloadBuilder.databaseHash(TradeCompassClient.loadedWorldKey());
        new ShareRelayClient(TradeCompassClient.settings().relayUrl())
                .declineInvite(invite.shareId, currentPlayer(), serverHash)
                .whenComplete((ignored, error) -> Minecraft.getInstance().execute(() -> {
                    TradeCompassClient.clearPendingShareInvite(invite.shareId);
                    Minecraft.getInstance().setScreen(parent);
                }));
    }

    private PlayerIdentity currentPlayer() {
        Minecraft client = Minecraft.getInstance();
        // With no player entity, the identity is two empty strings rather than null.
        if (client.player == null) {
            return new PlayerIdentity("", "");
        }
        return new PlayerIdentity(client.player.getName().getString(), client.player.getUUID().toString());
    }

}
