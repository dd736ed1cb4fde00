// Stand-in for Trade Compass's sharing relay (not the real service): an HTTP server on 127.0.0.1 that keeps invites,
// sessions and payloads in memory. Usage: RelayServer PORT
package relay;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public final class RelayServer {
    private static final int INVITES_PER_MINUTE = 5;
    private static final long MAX_LIFETIME_MILLIS = 120_000L;
    private static final int MAX_PAYLOAD_BYTES = 524_288;

    private final Map<String, Share> shares = new HashMap<>();
    private final Map<String, Deque<Long>> invitesBySender = new HashMap<>();

    public static void main(String[] args) throws IOException {
        HttpServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8787);
        System.out.println("Relay stand-in listening on http://127.0.0.1:" + server.getAddress().getPort());
    }

    public static HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        RelayServer relay = new RelayServer();
        server.createContext("/", relay::handle);
        server.start();
        return server;
    }

    private void handle(HttpExchange exchange) throws IOException {
        try (exchange) {
            Reply reply;
            try {
                synchronized (this) {
                    reply = route(exchange);
                }
            } catch (RuntimeException exception) {
                reply = error(400, "bad_request", "Request could not be read.");
            }
            exchange.getResponseHeaders().set("Content-Type", reply.contentType());
            exchange.sendResponseHeaders(reply.status(), reply.body().length);
            try (OutputStream output = exchange.getResponseBody()) {
                output.write(reply.body());
            }
        }
    }

    private Reply route(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String[] path = exchange.getRequestURI().getPath().replaceAll("^/+|/+$", "").split("/");
        byte[] body = exchange.getRequestBody().readAllBytes();
        String token = exchange.getRequestHeaders().getFirst("Authorization");
        token = token == null ? "" : token.replaceFirst("^Bearer ", "");
        if (method.equals("GET") && path.length == 1 && path[0].equals("health")) {
            return ok(new JsonObject());
        }
        if (method.equals("POST") && path.length == 1 && path[0].equals("invites")) {
            return createInvite(json(body));
        }
        if (method.equals("POST") && path.length == 2 && path[0].equals("invites") && path[1].equals("incoming")) {
            return incoming(json(body));
        }
        if (method.equals("POST") && path.length == 3 && path[0].equals("invites")) {
            return answer(path[1], path[2], json(body));
        }
        if (path.length == 3 && path[0].equals("shares")) {
            Share share = shares.get(path[1]);
            if (share == null) {
                return error(404, "unknown_share", "Share not found.");
            }
            share.refresh();
            if (method.equals("GET") && path[2].equals("status")) {
                return status(share, token);
            }
            if (method.equals("PUT") && path[2].equals("payload")) {
                return upload(share, token, exchange.getRequestHeaders().getFirst("X-Player-Id"), body);
            }
            if (method.equals("GET") && path[2].equals("payload")) {
                return download(share, token);
            }
        }
        return error(404, "not_found", "No such relay endpoint.");
    }

    private Reply createInvite(JsonObject invite) {
        String from = text(invite, "fromUuidHash");
        if (from.isBlank() || text(invite, "toUuidHash").isBlank() || text(invite, "serverHash").isBlank()) {
            return error(400, "bad_request", "Invite needs a sender, a recipient and a server.");
        }
        long now = System.currentTimeMillis();
        Deque<Long> recent = invitesBySender.computeIfAbsent(from, key -> new ArrayDeque<>());
        while (!recent.isEmpty() && recent.peekFirst() <= now - 60_000L) {
            recent.pollFirst();
        }
        if (recent.size() >= INVITES_PER_MINUTE) {
            int retryAfter = (int) Math.max(1, (recent.peekFirst() + 60_000L - now + 999) / 1000);
            JsonObject body = errorBody("rate_limited", "Too many invites. Try again in " + retryAfter + "s.");
            body.addProperty("retryAfterSeconds", retryAfter);
            return reply(429, body);
        }
        recent.addLast(now);
        Share share = new Share();
        share.id = UUID.randomUUID().toString();
        share.senderToken = UUID.randomUUID().toString();
        share.expiresAt = Math.min(invite.has("expiresAt") ? invite.get("expiresAt").getAsLong() : Long.MAX_VALUE, now + MAX_LIFETIME_MILLIS);
        invite.addProperty("shareId", share.id);
        share.invite = invite;
        shares.put(share.id, share);
        JsonObject reply = share.describe();
        reply.addProperty("senderToken", share.senderToken);
        return ok(reply);
    }

    private Reply incoming(JsonObject request) {
        JsonObject reply = new JsonObject();
        for (Share share : shares.values()) {
            share.refresh();
            if (share.status.equals("pending") && share.isFor(text(request, "toUuidHash"), text(request, "serverHash"))) {
                reply.add("invite", share.invite);
            }
        }
        return ok(reply);
    }

    private Reply answer(String shareId, String action, JsonObject request) {
        Share share = shares.get(shareId);
        if (share == null || !share.isFor(text(request, "playerId"), text(request, "serverHash"))) {
            return error(404, "unknown_share", "Share not found.");
        }
        share.refresh();
        if (action.equals("accept") && share.status.equals("pending")) {
            share.receiverToken = UUID.randomUUID().toString();
            share.status = "accepted";
            JsonObject reply = share.describe();
            reply.addProperty("receiverToken", share.receiverToken);
            return ok(reply);
        }
        if (action.equals("decline") && (share.status.equals("pending") || share.status.equals("accepted"))) {
            share.status = "declined";
            share.receiverToken = "";
            return ok(share.describe());
        }
        return wrongStatus(share);
    }

    private Reply status(Share share, String token) {
        if (!share.senderToken.equals(token) && (share.receiverToken.isEmpty() || !share.receiverToken.equals(token))) {
            return wrongToken();
        }
        return ok(share.describe());
    }

    private Reply upload(Share share, String token, String playerId, byte[] payload) {
        if (!share.senderToken.equals(token) || !text(share.invite, "fromUuidHash").equals(playerId)) {
            return wrongToken();
        }
        if (!share.status.equals("accepted")) {
            return wrongStatus(share);
        }
        if (payload.length == 0 || payload.length > MAX_PAYLOAD_BYTES) {
            return error(413, "payload_size", "Payload is empty or too large.");
        }
        share.payload = payload;
        share.status = "payload_uploaded";
        return ok(share.describe());
    }

    private Reply download(Share share, String token) {
        if (share.receiverToken.isEmpty() || !share.receiverToken.equals(token)) {
            return wrongToken();
        }
        if (!share.status.equals("payload_uploaded")) {
            return wrongStatus(share);
        }
        byte[] payload = share.payload;
        share.payload = null;
        share.status = "payload_downloaded";
        return new Reply(200, "application/gzip", payload);
    }

    private static Reply wrongToken() {
        return error(403, "wrong_token", "Share token is not valid.");
    }

    private static Reply wrongStatus(Share share) {
        return error(409, "wrong_status", "Share is " + share.status.replace('_', ' ') + ".");
    }

    private static Reply ok(JsonObject body) {
        body.addProperty("ok", true);
        return reply(200, body);
    }

    private static Reply error(int status, String error, String message) {
        return reply(status, errorBody(error, message));
    }

    private static JsonObject errorBody(String error, String message) {
        JsonObject body = new JsonObject();
        body.addProperty("ok", false);
        body.addProperty("error", error);
        body.addProperty("message", message);
        return body;
    }

    private static Reply reply(int status, JsonObject body) {
        return new Reply(status, "application/json", body.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static JsonObject json(byte[] body) {
        return JsonParser.parseString(new String(body, StandardCharsets.UTF_8)).getAsJsonObject();
    }

    private static String text(JsonObject object, String field) {
        return object.has(field) && object.get(field).isJsonPrimitive() ? object.get(field).getAsString() : "";
    }

    private record Reply(int status, String contentType, byte[] body) {
    }

    private static final class Share {
        private String id;
        private JsonObject invite;
        private String senderToken;
        private String receiverToken = "";
        private String status = "pending";
        private long expiresAt;
        private byte[] payload;

        private boolean isFor(String playerId, String serverHash) {
            return !playerId.isBlank() && playerId.equals(text(invite, "toUuidHash")) && serverHash.equals(text(invite, "serverHash"));
        }

        private void refresh() {
            boolean open = status.equals("pending") || status.equals("accepted") || status.equals("payload_uploaded");
            if (open && System.currentTimeMillis() > expiresAt) {
                status = "expired";
                payload = null;
            }
        }

        private JsonObject describe() {
            JsonObject body = new JsonObject();
            body.addProperty("shareId", id);
            body.addProperty("status", status);
            body.addProperty("expiresAt", expiresAt);
            return body;
        }
    }
}
