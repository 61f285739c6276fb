// Stand-in for the feed relay: serves its wire format on localhost from memory, one feed also under /watch/{channel}.
package relay;

import com.google.gson.*;
import com.sun.net.httpserver.*;
import java.io.IOException;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.util.*;
import java.util.concurrent.ConcurrentHashMap;

public final class StandInRelay {
    public final Map<String, String> logs = new ConcurrentHashMap<>();
    private final Map<String, String> links = new HashMap<>();
    private final List<JsonObject> lines = new ArrayList<>();
    private final List<long[]> deletions = new ArrayList<>();
    private final HttpServer server;
    private long seq;
    private boolean live;
    private String channel = "";
    private byte[] frame;

    public StandInRelay(int port, Map<String, String> links) throws IOException {
        links.forEach((uuid, name) -> this.links.put(uuid.replace("-", "").toLowerCase(), name));
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public static void main(String[] args) throws IOException {
        Map<String, String> links = new HashMap<>();
        for (int i = 1; i + 1 < args.length; i += 2) {
            if (args[i].equals("--link")) links.put(args[i + 1].split("=", 2)[0], args[i + 1].split("=", 2)[1]);
        }
        System.out.println("[relay] listening on port " + new StandInRelay(Integer.parseInt(args[0]), links).port());
    }

    public int port() { return server.getAddress().getPort(); }

    private synchronized void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath().replaceFirst("^/watch/[^/]+", "");
        Map<String, String> q = new HashMap<>();
        String query = ex.getRequestURI().getRawQuery();
        for (String kv : query == null ? new String[0] : query.split("&")) {
            String[] p = kv.split("=", 2);
            q.put(p[0], p.length > 1 ? URLDecoder.decode(p[1], StandardCharsets.UTF_8) : "");
        }
        byte[] body = ex.getRequestBody().readAllBytes();
        System.out.println("[relay] " + ex.getRequestMethod() + " " + ex.getRequestURI() + " (" + body.length + " bytes)");
        JsonObject reply = new JsonObject();
        int status = 200;
        try {
            switch (ex.getRequestMethod() + " " + path) {
                case "GET /chat" -> {
                    long since = Long.parseLong(q.getOrDefault("since", "-1"));
                    JsonArray shown = new JsonArray();
                    JsonArray deleted = new JsonArray();
                    lines.stream().filter(l -> l.get("seq").getAsLong() > since).forEach(shown::add);
                    deletions.stream().filter(d -> d[0] > since).forEach(d -> deleted.add(d[1]));
                    reply.addProperty("seq", seq);
                    reply.add("lines", shown);
                    reply.add("deleted", deleted);
                }
                case "POST /chat" -> {
                    reply = JsonParser.parseString(new String(body, StandardCharsets.UTF_8)).getAsJsonObject();
                    if (!reply.has("source")) reply.addProperty("source", "game");
                    reply.addProperty("seq", ++seq);
                    lines.add(reply);
                }
                case "POST /chat/delete" -> {
                    long target = Long.parseLong(q.get("seq"));
                    lines.removeIf(l -> l.get("seq").getAsLong() == target);
                    deletions.add(new long[] {++seq, target});
                    reply.addProperty("seq", seq);
                }
                case "GET /status" -> {
                    reply.addProperty("live", live);
                    reply.addProperty("channel", channel);
                }
                case "POST /frame" -> {
                    frame = body;
                    live = true;
                    channel = q.getOrDefault("channel", "");
                }
                case "GET /frame" -> {
                    if (frame == null) status = 404;
                    else {
                        ex.getResponseHeaders().set("Content-Type", "image/jpeg");
                        ex.sendResponseHeaders(200, frame.length);
                        ex.getResponseBody().write(frame);
                        ex.close();
                        return;
                    }
                }
                case "POST /end" -> live = false;
                case "POST /log" -> logs.put(q.get("id"), new String(body, StandardCharsets.UTF_8));
                case "GET /link" -> {
                    String name = links.get(q.getOrDefault("uuid", "").replace("-", "").toLowerCase());
                    reply.addProperty("linked", name != null);
                    reply.addProperty("discordName", name);
                }
                default -> status = 404;
            }
        } catch (RuntimeException bad) {
            status = 400;
        }
        byte[] out = reply.toString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(status, out.length);
        ex.getResponseBody().write(out);
        ex.close();
    }
}
