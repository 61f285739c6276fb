/*
 * Wraps one shared HTTP client for every relay endpoint. The builders for chat polling and
 * posting, status, frame, end, log and link requests all go through send, which sets the
 * ten-second timeout and turns the answer into a Response holding the status and body text.
 * Callers decode bodies afterwards with parseChat for chat pages or json for typed records, and
 * both return a default instead of throwing. The root comes from DungeonTrain.relayBaseUrl on each
 * call, except in chat and chatSend, which take a base the caller built, such as viewerBase.
 */
package games.brennan.dungeontrain.net.relay;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import games.brennan.dungeontrain.DungeonTrain;

import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import org.jetbrains.annotations.Nullable;

/**
 * The client's one HTTP client for the feed relay. Every call is asynchronous and completes with
 * the relay's {@link Response}; a request that cannot reach the relay completes exceptionally.
 */
public final class LiveFeedClient {

    private static final Gson GSON = new Gson();
    private static final HttpClient HTTP = HttpClient.newBuilder()
            .version(HttpClient.Version.HTTP_1_1).connectTimeout(Duration.ofSeconds(5)).build();
    /** A request never outlives this, so single-flight callers are never stuck. */
    private static final Duration TIMEOUT = Duration.ofSeconds(10);

    private LiveFeedClient() {}

    /** A relay answer. */
    public record Response(int status, String body) {
        /** Whether the status is 2xx. */
        public boolean ok() { return status / 100 == 2; }
    }

    /** Where a chat line was written. */
    public enum Source { GAME, DISCORD, TWITCH, OTHER }

    /** A request, riding on a chat line, for a player's client log. */
    public record LogRequest(String id, @Nullable String target) {
        /** Whether it asks this player: the target is the name (any case); no target means the streamer. */
        public boolean isFor(String name, boolean streaming) {
            // With no target, the request belongs to whoever is streaming; with target "bob", it
            // matches the name Bob or BOB whether or not that player streams.
            return target == null ? streaming : target.equalsIgnoreCase(name);
        }
    }

    /** One chat line; {@code uuid} is undashed. */
    public record ChatLine(long seq, Source source, String author, @Nullable String uuid,
            String content, @Nullable LogRequest logRequest) {
        /** Whether it was written in the game. */
        public boolean fromGame() { return source == Source.GAME; }
    }

    /** The lines and deletions after a cursor; {@code seq} is the feed's newest, -1 when unknown. */
    public record ChatPage(long seq, List<ChatLine> lines, List<Long> deleted) {}

    /** The viewer's feed base for a channel. */
    public static String viewerBase(String channel) {
        // The channel is form-URL-encoded, so "My Chan" becomes /watch/My+Chan and a slash becomes
        // %2F.
        return DungeonTrain.relayBaseUrl() + "/watch/" + URLEncoder.encode(channel, StandardCharsets.UTF_8);
    }

    /** The chat after {@code cursor} (all of it when negative). */
    public static CompletableFuture<Response> chat(String base, long cursor) {
        // The cursor is passed as written, so -1 asks for the whole chat.
        return send(HttpRequest.newBuilder(URI.create(base + "/chat?since=" + cursor)).GET());
    }

    /** Posts a game line by this player. */
    public static CompletableFuture<Response> chatSend(String base, UUID uuid, String name, String content) {
        // A LinkedHashMap keeps author, uuid and content in that order in the JSON body.
        Map<String, String> line = new LinkedHashMap<>();
        line.put("author", name);
        // Dashes are removed to match the undashed ChatLine.uuid form.
        line.put("uuid", uuid.toString().replace("-", ""));
        line.put("content", content);
        return post(base + "/chat", GSON.toJson(line).getBytes(StandardCharsets.UTF_8));
    }

    /** Whether someone is live, and on which channel. */
    public static CompletableFuture<Response> status() {
        return send(HttpRequest.newBuilder(URI.create(DungeonTrain.relayBaseUrl() + "/status")).GET());
    }

    /** Posts one JPEG frame of this client's stream. */
    public static CompletableFuture<Response> frame(String channel, byte[] jpeg) {
        return post(DungeonTrain.relayBaseUrl() + "/frame?channel="
                + URLEncoder.encode(channel, StandardCharsets.UTF_8), jpeg);
    }

    /** Tells the relay this client's stream ended, and why. */
    public static CompletableFuture<Response> end(String reason) {
        // The reason is appended without encoding, so callers must pass URL-safe text.
        return post(DungeonTrain.relayBaseUrl() + "/end?reason=" + reason, new byte[0]);
    }

    /** Uploads a client log for the request {@code id}. */
    public static CompletableFuture<Response> log(String id, byte[] text) {
        return post(DungeonTrain.relayBaseUrl() + "/log?id=" + URLEncoder.encode(id, StandardCharsets.UTF_8), text);
    }

    /** The community link of a player's account. */
    public static CompletableFuture<Response> link(UUID player) {
        // UUID.toString gives the dashed form here, unlike chatSend.
        return send(HttpRequest.newBuilder(URI.create(DungeonTrain.relayBaseUrl() + "/link?uuid=" + player)).GET());
    }

    /** A chat page; a failed or malformed answer gives seq -1 and no lines. */
    public static ChatPage parseChat(Response r) {
        if (r.ok()) {
            try {
                // A missing field, a wrong JSON type or a bad number throws a RuntimeException and
                // falls through to the empty page, so one bad line discards the whole page.
                JsonObject page = JsonParser.parseString(r.body()).getAsJsonObject();
                List<ChatLine> lines = new ArrayList<>();
                for (JsonElement e : page.getAsJsonArray("lines")) {
                    JsonObject l = e.getAsJsonObject();
                    // A logRequest that is absent, null or not an object leaves the line without a
                    // request.
                    JsonObject req = l.has("logRequest") && l.get("logRequest").isJsonObject()
                            ? l.getAsJsonObject("logRequest") : null;
                    // seq must be present on each line; the other fields may be missing and come
                    // back null, and an unknown source becomes OTHER.
                    lines.add(new ChatLine(l.get("seq").getAsLong(), source(string(l, "source")),
                            string(l, "author"), string(l, "uuid"), string(l, "content"),
                            req == null ? null : new LogRequest(string(req, "id"), string(req, "target"))));
                }
                List<Long> deleted = new ArrayList<>();
                for (JsonElement e : page.getAsJsonArray("deleted")) deleted.add(e.getAsLong());
                return new ChatPage(page.get("seq").getAsLong(), lines, deleted);
            } catch (RuntimeException malformed) {
                // Treated like an unavailable snapshot: the bridge keeps its cursor.
            }
        }
        // A seq of -1 marks the page as unusable; lines and deleted are empty immutable lists.
        return new ChatPage(-1, List.of(), List.of());
    }

    /** A JSON answer as {@code type}, or {@code orElse} when it failed or is malformed. */
    public static <T> T json(Response r, Class<T> type, T orElse) {
        try {
            // Gson gives null for an empty body, which also falls back to orElse.
            T value = r.ok() ? GSON.fromJson(r.body(), type) : null;
            return value != null ? value : orElse;
        } catch (RuntimeException malformed) {
            return orElse;
        }
    }

    private static Source source(@Nullable String name) {
        // Upper-casing with Locale.ROOT makes the match case-insensitive on any system locale, so
        // "twitch" maps to TWITCH; a missing or unknown name maps to OTHER.
        if (name == null) return Source.OTHER;
        try {
            return Source.valueOf(name.toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException unknown) {
            return Source.OTHER;
        }
    }

    @Nullable
    private static String string(JsonObject o, String key) {
        JsonElement e = o.get(key);
        // A JSON null counts as absent; an object value makes getAsString throw, which parseChat
        // treats as malformed.
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    private static CompletableFuture<Response> post(String url, byte[] body) {
        // A zero-length array still sends a POST, with an empty body, which end relies on.
        return send(HttpRequest.newBuilder(URI.create(url)).POST(HttpRequest.BodyPublishers.ofByteArray(body)));
    }

    private static CompletableFuture<Response> send(HttpRequest.Builder request) {
        // The per-request timeout covers every call, so a relay that never answers completes the
        // future exceptionally after ten seconds.
        return HTTP.sendAsync(request.timeout(TIMEOUT).build(), HttpResponse.BodyHandlers.ofString())
                .thenApply(r -> new Response(r.statusCode(), r.body()));
    }
}
