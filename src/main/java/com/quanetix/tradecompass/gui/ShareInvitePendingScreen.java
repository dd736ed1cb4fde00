/*
 * Sender side of a relay villager share. Opening the screen sends the invite once, after a relay
 * health check unless some cooldown is already active; it then stores the sender token the relay
 * returns, registers the outgoing share with TradeCompassClient and starts polling the session
 * status on a timer. When the receiver has accepted it uploads the payload. After that only the
 * button resumes checks, and a check that sees payload_uploaded polls on until the receiver
 * downloads, declines or the session expires. The flags inviteSent, checking and uploading gate
 * checkAndUpload and scheduleCheck so at most one status request or delayed check is pending, and
 * none runs mid-upload.
 */
package com.quanetix.tradecompass.gui;

import com.quanetix.tradecompass.TradeCompassClient;
import com.quanetix.tradecompass.online.PlayerIdentity;
import com.quanetix.tradecompass.online.RelayAction;
import com.quanetix.tradecompass.online.RelayCooldowns;
import com.quanetix.tradecompass.online.ShareInviteResponse;
import com.quanetix.tradecompass.online.SharePayload;
import com.quanetix.tradecompass.online.SharePayloadBuilder;
import com.quanetix.tradecompass.online.SharePayloadCodec;
import com.quanetix.tradecompass.online.ShareRelayClient;
import com.quanetix.tradecompass.online.ShareValidationException;

import java.io.IOException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public class ShareInvitePendingScreen extends Screen {
    private final Screen parent;
    private final SharePayload payload;
    private String status = "Sending invite only. No villager payload has been uploaded.";
    /**
     * Guards the sendInvite call in init, since init runs again whenever the screen is
     * re-initialised, such as on resize.
     */
    private boolean inviteRequested;
    /**
     * Set only after the relay returns a usable sender token; until then checks and scheduling do
     * nothing.
     */
    private boolean inviteSent;
    /**
     * True while a status request is in flight or a delayed check is waiting; it stops manual and
     * scheduled checks from overlapping.
     */
    private boolean checking;
    /**
     * True from the start of an upload until its callback, so no status check runs mid-upload.
     */
    private boolean uploading;
    private String senderToken = "";

    public ShareInvitePendingScreen(Screen parent, SharePayload payload) {
        super(Component.literal("Share Invite"));
        this.parent = parent;
        this.payload = payload;
    }

    @Override
    protected void init() {
        int gap = 8;
        int groupWidth = Math.min(380, width - 36);
        // Three equal buttons: width 480 gives groupWidth 380, buttonWidth (380 - 16) / 3 = 121
        // and left 50, so the buttons start at x 50, 179 and 308.
        int buttonWidth = (groupWidth - gap * 2) / 3;
        int left = (width - groupWidth) / 2;
        addRenderableWidget(Button.builder(Component.literal("Check Status / Upload"), button -> checkAndUpload())
                .bounds(left, height - 44, buttonWidth, 20)
                .build());
        addRenderableWidget(Button.builder(Component.literal("Copy Code"), button -> copyShareCode())
                .bounds(left + buttonWidth + gap, height - 44, buttonWidth, 20)
                .build());
        addRenderableWidget(Button.builder(Component.literal("Back"), button -> Minecraft.getInstance().setScreen(parent))
                .bounds(left + (buttonWidth + gap) * 2, height - 44, buttonWidth, 20)
                .build());
        if (!inviteRequested) {
            inviteRequested = true;
            sendInvite();
        }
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
        ScreenTextUtil.drawClipped(graphics, font, "Share Invite", left, 18, textWidth, PremiumGlassUi.TEXT_MAIN);
        ScreenTextUtil.drawClipped(graphics, font, "Waiting for " + payload.toPlayerName, left, 34, textWidth, PremiumGlassUi.TEXT_MUTED);
        int panelY = 66;
        int panelBottom = height - 62;
        // Panel height clamps to 72..126; height 240 gives 112, enough for every optional row,
        // while at 72 only the recipient rows fit.
        int panelH = Math.max(72, Math.min(126, panelBottom - panelY));
        PremiumGlassUi.strongPanel(graphics, left, panelY, textWidth, panelH);
        ScreenTextUtil.drawClipped(
                graphics,
                font,
                "RECIPIENT",
                left + 12,
                panelY + 12,
                textWidth - 24,
                PremiumGlassUi.TEXT_ACCENT
        );
        ScreenTextUtil.drawClipped(
                graphics,
                font,
                payload.toPlayerName,
                left + 12,
                panelY + 28,
                textWidth - 24,
                PremiumGlassUi.TEXT_MAIN
        );
        // Optional rows appear as height allows: the share ID from 86, the upload note from 108,
        // and the status box from 82, placed 32 above the panel bottom.
        if (panelH >= 86) {
            ScreenTextUtil.drawClipped(
                    graphics,
                    font,
                    "Share ID: " + payload.shareId,
                    left + 12,
                    panelY + 44,
                    textWidth - 24,
                    PremiumGlassUi.TEXT_DIM
            );
        }
        if (panelH >= 108) {
            ScreenTextUtil.drawClipped(
                    graphics,
                    font,
                    "Payload uploads after the receiver accepts.",
                    left + 12,
                    panelY + 66,
                    textWidth - 24,
                    PremiumGlassUi.TEXT_MUTED
            );
        }
        if (panelH >= 82) {
            PremiumGlassUi.status(
                    graphics,
                    font,
                    status,
                    left + 10,
                    panelY + panelH - 32,
                    textWidth - 20,
                    status.toLowerCase().contains("failed") || status.toLowerCase().contains("declined")
                            ? PremiumGlassUi.TEXT_DANGER
                            : PremiumGlassUi.TEXT_MAIN
            );
        }
        super.extractRenderState(graphics, mouseX, mouseY, partialTick);
    }

    private int contentLeft() {
        return Math.max(22, width / 2 - 210);
    }

    private int contentWidth() {
        return Math.min(420, width - contentLeft() * 2);
    }

    private void sendInvite() {
        // Three gates run before any request: an active invite cooldown, an invite that would hit
        // the rate limit, and an active health cooldown each stop here with that cooldown's
        // message.
        if (RelayCooldowns.isActive(RelayAction.CREATE_INVITE)) {
            status = RelayCooldowns.message(RelayAction.CREATE_INVITE);
            return;
        }
        if (RelayCooldowns.wouldRateLimit(RelayAction.CREATE_INVITE)) {
            status = RelayCooldowns.message(RelayAction.CREATE_INVITE);
            return;
        }
        if (RelayCooldowns.isActive(RelayAction.HEALTH)) {
            status = RelayCooldowns.message(RelayAction.HEALTH);
            return;
        }
        ShareRelayClient relay = new ShareRelayClient(TradeCompassClient.settings().relayUrl());
        // When any relay cooldown is already active, the health probe is skipped and the invite
        // goes straight to the relay.
        if (RelayCooldowns.anyActive()) {
            sendInviteToRelay(relay);
            return;
        }
        relay.health(false).whenComplete((health, healthError) -> Minecraft.getInstance().execute(() -> {
            // Only a response with ok true counts as healthy; otherwise the invite stays unsent,
            // inviteSent stays false and the status button does nothing.
            if (healthError == null && health != null && health.ok) {
                sendInviteToRelay(relay);
                return;
            }
            status = "Sharing relay unavailable. Use Copy Code or Save JSON instead.";
        }));
    }

    private void sendInviteToRelay(ShareRelayClient relay) {
        // The invite is built from the payload and mod version; the payload itself is uploaded
        // later by uploadPayload.
        relay.sendInvite(SharePayloadBuilder.inviteFrom(payload, TradeCompassClient.modVersion()))
                .whenComplete((response, error) -> Minecraft.getInstance().execute(() -> {
                    if (error == null && response != null) {
                        handleInviteResponse(response);
                        return;
                    }
                    status = ShareRelayClient.userMessage(error, "Invite failed. Use Copy Code or Save JSON.");
                }));
    }

    private void handleInviteResponse(ShareInviteResponse response) {
        // A response with ok false is treated as a rejection only when its error field is
        // non-blank; a rejection shows the relay's message when present, otherwise the error code.
        if (!response.ok && response.error != null && !response.error.isBlank()) {
            status = response.message != null && !response.message.isBlank()
                    ? response.message
                    : "Relay rejected invite: " + response.error;
            return;
        }
        // The relay's share ID replaces the local one when given, so later status, upload and
        // share-code calls use it.
        if (response.shareId != null && !response.shareId.isBlank()) {
            payload.shareId = response.shareId;
        }
        senderToken = response.senderToken == null ? "" : response.senderToken;
        if (senderToken.isBlank()) {
            status = "Relay did not return a sender token. Use Copy Code or Save JSON.";
            return;
        }
        inviteSent = true;
        status = "Invite sent to " + payload.toPlayerName + ". Waiting for acceptance.";
        // The outgoing share is registered before the first check, which is scheduled two seconds
        // out.
        TradeCompassClient.startOutgoingShare(payload.shareId, senderToken, payload);
        scheduleCheck(2000);
    }

    private void checkAndUpload() {
        // The call is ignored before the invite is sent, during an upload, or while a check is
        // pending or in flight.
        if (!inviteSent || uploading || checking) {
            return;
        }
        if (senderToken.isBlank()) {
            status = "Sender token is missing. Use Copy Code or Save JSON.";
            return;
        }
        // A status or upload cooldown postpones the check by two seconds instead of reporting it.
        if (RelayCooldowns.isActive(RelayAction.SESSION_STATUS) || RelayCooldowns.isActive(RelayAction.UPLOAD_PAYLOAD)) {
            scheduleCheck(2000);
            return;
        }
        ShareRelayClient relay = new ShareRelayClient(TradeCompassClient.settings().relayUrl());
        checking = true;
        relay.sessionStatusForSender(payload.shareId, senderToken)
                .whenComplete((response, error) -> Minecraft.getInstance().execute(() -> {
                    // Cleared first so the scheduleCheck calls below are not refused by their own
                    // checking guard.
                    checking = false;
                    if (error == null && response != null) {
                        // accepted starts the upload, payload_uploaded polls again in 3 s, and
                        // downloaded, declined and expired end polling; any other status polls
                        // again in 2 s.
                        if ("accepted".equalsIgnoreCase(response.status)) {
                            status = payload.toPlayerName + " accepted. Uploading villagers...";
                            uploadPayload(relay);
                        } else if ("payload_uploaded".equalsIgnoreCase(response.status)) {
                            status = "Payload uploaded. Waiting for receiver download...";
                            scheduleCheck(3000);
                        } else if ("payload_downloaded".equalsIgnoreCase(response.status)) {
                            status = "Successfully shared with " + payload.toPlayerName + "!";
                        } else if ("declined".equalsIgnoreCase(response.status)) {
                            status = "Receiver declined the share.";
                        } else if ("expired".equalsIgnoreCase(response.status)) {
                            status = "Session expired.";
                        } else {
                            status = "Waiting for receiver... (" + response.status + ")";
                            scheduleCheck(2000);
                        }
                    } else {
                        // Errors and null responses keep polling at a slower 5-second interval
                        // rather than giving up.
                        status = ShareRelayClient.userMessage(error, "Checking status...");
                        scheduleCheck(5000);
                    }
                }));
    }

    /**
     * Does nothing unless the invite is sent and no upload or check is active. checking is set
     * during the wait so a button press cannot start a parallel check, and cleared just before
     * checkAndUpload, which would otherwise return at once.
     */
    private void scheduleCheck(long delayMillis) {
        if (inviteSent && !uploading && !checking) {
            checking = true;
            CompletableFuture.delayedExecutor(delayMillis, TimeUnit.MILLISECONDS)
                    .execute(() -> Minecraft.getInstance().execute(() -> {
                        checking = false;
                        checkAndUpload();
                    }));
        }
    }

    private void uploadPayload(ShareRelayClient relay) {
        // An upload cooldown reports its message and returns without scheduling another check, so
        // the next attempt comes from the button.
        if (RelayCooldowns.isActive(RelayAction.UPLOAD_PAYLOAD)) {
            status = RelayCooldowns.message(RelayAction.UPLOAD_PAYLOAD);
            return;
        }
        uploading = true;
        status = "Uploading selected villager payload...";
        // uploadPayload can throw IOException or ShareValidationException before any future
        // exists; the catch resets uploading so later checks are not blocked.
        try {
            relay.uploadPayload(payload.shareId, senderToken, payload, currentPlayer())
                    .whenComplete((response, error) -> Minecraft.getInstance().execute(() -> {
                        // Whether or not the upload succeeds, no check is scheduled here; only the
                        // Check Status button resumes polling.
                        uploading = false;
                        if (error == null && response != null) {
                            status = "Payload uploaded for delivery. Relay should delete it after download or timeout.";
                        } else {
                            status = ShareRelayClient.userMessage(error, "Payload upload failed. Current data was not changed.");
                        }
                    }));
        } catch (IOException | ShareValidationException exception) {
            uploading = false;
            status = exception.getMessage();
        }
    }

    private void copyShareCode() {
        try {
            // The share code is built from the payload on the client; an encoding or validation
            // error shows its message as the status.
            Minecraft.getInstance().keyboardHandler.setClipboard(SharePayloadCodec.toShareCode(payload));
            status = "Share code copied. No relay payload upload was made.";
        } catch (IOException | ShareValidationException exception) {
            status = exception.getMessage();
        }
    }

    private PlayerIdentity currentPlayer() {
        Minecraft client = Minecraft.getInstance();
        // With no player entity, the identity is two empty strings.
        if (client.player == null) {
            return new PlayerIdentity("", "");
        }
        return new PlayerIdentity(client.player.getName().getString(), client.player.getUUID().toString());
    }

}
