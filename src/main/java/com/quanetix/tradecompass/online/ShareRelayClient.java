/*
 * Talks to the share relay over HTTP and returns futures that complete with Gson-parsed replies.
 * Every call goes through send, which records the action with RelayCooldowns and treats only
 * status 200 as success. Any other status becomes a RelayException that carries the relay's
 * message, and a 429 also starts a cooldown. Player ids that this class adds to requests are the
 * world-scoped hashes from RelayIdentityUtil. The health cache and the incoming-poll throttle are
 * static, so every instance shares them.
 */
package com.quanetix.tradecompass.online;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ConcurrentHashMap;

public final class ShareRelayClient {
	private static final Gson GSON = new Gson();
	/**
	 * 5 s connect timeout; each request also gets the 10 s TIMEOUT.
	 */
	private static final HttpClient HTTP = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(5)).build();
	private static final Duration TIMEOUT = Duration.ofSeconds(10);
	private static final long HEALTH_CACHE_MILLIS = 15_000L;
	private static final long INCOMING_POLL_MILLIS = 3_000L;
	/**
	 * Time each base URL last reported healthy, keyed by URL so a result for one relay is never
	 * reused for another.
	 */
	private static final Map<String, Long> HEALTHY_AT = new ConcurrentHashMap<>();
	/**
	 * Set when a poll starts; volatile so readers on other threads see the latest value.
	 */
	private static volatile long lastIncomingPoll;

	private final String baseUrl;

	public ShareRelayClient(String baseUrl) {
		this.baseUrl = baseUrl;
	}

	/**
	 * Unless force is set, returns a new ok status without any request while the last healthy
	 * answer for this URL is under 15 s old. Only an ok answer refreshes the timestamp, so a
	 * failing relay is asked again on every call.
	 */
	public CompletableFuture<HealthStatus> health(boolean force) {
		Long checkedAt = HEALTHY_AT.get(baseUrl);
		if (!force && checkedAt != null && System.currentTimeMillis() - checkedAt < HEALTH_CACHE_MILLIS) {
			HealthStatus cached = new HealthStatus();
			cached.ok = true;
			return CompletableFuture.completedFuture(cached);
		}
		return json(RelayAction.HEALTH, request("/health").GET(), HealthStatus.class).thenApply(health -> {
			if (health.ok) HEALTHY_AT.put(baseUrl, System.currentTimeMillis());
			return health;
		});
	}

	/**
	 * Counts toward the three-per-minute invite limit as soon as it is sent, because send records
	 * CREATE_INVITE before the request goes out.
	 */
	public CompletableFuture<ShareInviteResponse> sendInvite(ShareInviteRequest invite) {
		return json(RelayAction.CREATE_INVITE, post("/invites", GSON.toJson(invite)), ShareInviteResponse.class);
	}

	public CompletableFuture<ShareInviteResponse> pollIncoming(PlayerIdentity self, String serverHash) {
		// Stamped before the request, so the 3 s throttle counts from the attempt even if it
		// fails. The request uses the SESSION_STATUS action, so a 429 here shares a cooldown with
		// status checks.
		lastIncomingPoll = System.currentTimeMillis();
		JsonObject body = new JsonObject();
		body.addProperty("toUuidHash", RelayIdentityUtil.relayPlayerId(self));
		body.addProperty("serverHash", serverHash);
		return json(RelayAction.SESSION_STATUS, post("/invites/incoming", body.toString()), ShareInviteResponse.class);
	}

	public CompletableFuture<ShareSessionStatus> acceptInvite(String shareId, PlayerIdentity self, String serverHash) {
		return answerInvite(RelayAction.ACCEPT_INVITE, shareId, "accept", self, serverHash);
	}

	public CompletableFuture<ShareSessionStatus> declineInvite(String shareId, PlayerIdentity self, String serverHash) {
		return answerInvite(RelayAction.DECLINE_INVITE, shareId, "decline", self, serverHash);
	}

	/**
	 * The sender and receiver status methods hit the same endpoint; only the bearer token differs.
	 */
	public CompletableFuture<ShareSessionStatus> sessionStatusForSender(String shareId, String senderToken) {
		return sessionStatus(shareId, senderToken);
	}

	public CompletableFuture<ShareSessionStatus> sessionStatusForReceiver(String shareId, String receiverToken) {
		return sessionStatus(shareId, receiverToken);
	}

	public CompletableFuture<ShareSessionStatus> uploadPayload(String shareId, String senderToken, SharePayload payload, PlayerIdentity sender) throws IOException, ShareValidationException {
		// The payload is gzip-encoded before the request starts, so encoding errors are thrown by
		// this method itself rather than through the future.
		HttpRequest.Builder request = request("/shares/" + encode(shareId) + "/payload")
				.header("Authorization", "Bearer " + senderToken)
				.header("X-Player-Id", RelayIdentityUtil.relayPlayerId(sender))
				.header("Content-Type", "application/gzip")
				.PUT(HttpRequest.BodyPublishers.ofByteArray(SharePayloadCodec.toGzipJson(payload)));
		return json(RelayAction.UPLOAD_PAYLOAD, request, ShareSessionStatus.class);
	}

	public CompletableFuture<SharePayload> downloadPayload(String shareId, String receiverToken) {
		HttpRequest.Builder request = request("/shares/" + encode(shareId) + "/payload").header("Authorization", "Bearer " + receiverToken).GET();
		return send(RelayAction.DOWNLOAD_PAYLOAD, request).thenApply(body -> {
			try {
				return SharePayloadCodec.fromGzipJson(body);
			} catch (IOException | ShareValidationException exception) {
				// Wrapped so that decoding failures reach the caller through the future;
				// userMessage unwraps them.
				throw new CompletionException(exception);
			}
		});
	}

	/**
	 * Unwraps nested CompletionExceptions and shows the cause's message only for relay and
	 * validation errors; other errors, and blank messages, give the fallback.
	 */
	public static String userMessage(Throwable error, String fallback) {
		Throwable cause = error;
		while (cause instanceof CompletionException && cause.getCause() != null) cause = cause.getCause();
		boolean readable = cause instanceof RelayException || cause instanceof ShareValidationException;
		return readable && cause.getMessage() != null && !cause.getMessage().isBlank() ? cause.getMessage() : fallback;
	}

	public static boolean canPollIncomingNow() {
		return incomingPollRemainingSeconds() == 0;
	}

	/**
	 * Rounds up, so 1200 ms left reports 2 s; before the first poll lastIncomingPoll is 0 and the
	 * result is 0.
	 */
	public static long incomingPollRemainingSeconds() {
		long remaining = lastIncomingPoll + INCOMING_POLL_MILLIS - System.currentTimeMillis();
		return remaining <= 0 ? 0 : (remaining + 999) / 1000;
	}

	private CompletableFuture<ShareSessionStatus> answerInvite(RelayAction action, String shareId, String answer, PlayerIdentity self, String serverHash) {
		JsonObject body = new JsonObject();
		body.addProperty("playerId", RelayIdentityUtil.relayPlayerId(self));
		body.addProperty("serverHash", serverHash);
		// Posts to /invites/{id}/accept or /invites/{id}/decline with the scoped player id and the
		// server hash.
		return json(action, post("/invites/" + encode(shareId) + "/" + answer, body.toString()), ShareSessionStatus.class);
	}

	private CompletableFuture<ShareSessionStatus> sessionStatus(String shareId, String token) {
		HttpRequest.Builder request = request("/shares/" + encode(shareId) + "/status").header("Authorization", "Bearer " + token).GET();
		return json(RelayAction.SESSION_STATUS, request, ShareSessionStatus.class);
	}

	private HttpRequest.Builder request(String path) {
		return HttpRequest.newBuilder(URI.create(baseUrl + path)).timeout(TIMEOUT);
	}

	private HttpRequest.Builder post(String path, String json) {
		return request(path).header("Content-Type", "application/json").POST(HttpRequest.BodyPublishers.ofString(json));
	}

	private static <T> CompletableFuture<T> json(RelayAction action, HttpRequest.Builder request, Class<T> type) {
		// Only the body is parsed here; failures from send pass through unchanged.
		return send(action, request).thenApply(body -> GSON.fromJson(new String(body, StandardCharsets.UTF_8), type));
	}

	private static CompletableFuture<byte[]> send(RelayAction action, HttpRequest.Builder request) {
		// Recorded before sending, so an invite counts toward the per-minute limit even if the
		// request then fails.
		RelayCooldowns.record(action);
		return HTTP.sendAsync(request.build(), HttpResponse.BodyHandlers.ofByteArray()).thenApply(response -> {
			// Any other status, including another 2xx, is treated as an error.
			if (response.statusCode() == 200) return response.body();
			ShareSessionStatus error = errorOf(response.body());
			// The relay's retryAfterSeconds sets the wait, and start enforces at least one second.
			if (response.statusCode() == 429) RelayCooldowns.start(action, error.retryAfterSeconds);
			// Falls back to a message with the HTTP status when the body has none.
			throw new RelayException(error.message == null || error.message.isBlank() ? "Relay answered HTTP " + response.statusCode() + "." : error.message);
		});
	}

	/**
	 * Reads the error body as a ShareSessionStatus for its message and retry fields; an empty
	 * body, for which Gson returns null, or invalid JSON yields a default instance instead of
	 * failing.
	 */
	private static ShareSessionStatus errorOf(byte[] body) {
		try {
			ShareSessionStatus error = GSON.fromJson(new String(body, StandardCharsets.UTF_8), ShareSessionStatus.class);
			return error == null ? new ShareSessionStatus() : error;
		} catch (JsonParseException exception) {
			return new ShareSessionStatus();
		}
	}

	private static String encode(String value) {
		// Share ids are encoded before they go into paths, so reserved characters cannot change
		// the path.
		return URLEncoder.encode(value, StandardCharsets.UTF_8);
	}

	public static class HealthStatus {
		public boolean ok;
	}

	/**
	 * Unchecked so it can be thrown inside thenApply; userMessage treats its message as text fit
	 * to show.
	 */
	private static final class RelayException extends RuntimeException {
		private RelayException(String message) {
			super(message);
		}
	}
}
