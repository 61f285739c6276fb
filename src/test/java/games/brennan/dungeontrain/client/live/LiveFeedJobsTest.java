/*
 * Drives the mod end to end through the game harness started by Main and a StandInRelay, checking
 * viewing, chat sending, streaming with log requests and frame content, and stream-end reasons.
 * start runs once: it writes a client log, registers a link for the offline player id, points the
 * relay property at the test relay and launches the game. reset restores every setting and the
 * world before each test. ticks advances time in 50 ms steps, and until retries a check for up to
 * 300 ticks, about fifteen seconds, before failing.
 */
package games.brennan.dungeontrain.client.live;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.imageio.ImageIO;

import net.minecraft.client.Minecraft;
import net.minecraft.client.main.Main;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import relay.StandInRelay;

/** The jobs, played through the game stand-in with the mod loaded, against the relay stand-in. */
class LiveFeedJobsTest {

    static StandInRelay relay;
    static String base;

    @BeforeAll
    static void start() throws Exception {
        Path dir = Files.createTempDirectory("game");
        Files.createDirectories(dir.resolve("logs"));
        Files.writeString(dir.resolve("logs/latest.log"), "the client log");
        // Built like an offline player's profile id, so the link entry matches the game's own id
        // for that name, which the name-tag check later relies on.
        UUID alice = UUID.nameUUIDFromBytes("OfflinePlayer:Alice".getBytes());
        relay = new StandInRelay(0, Map.of(alice.toString(), "AliceD"));
        base = "http://localhost:" + relay.port();
        // Set before the game starts; relayBaseUrl reads it on every call, so later tests can
        // switch the root mid-run.
        System.setProperty("dungeontrain.relay", base);
        Main.start("Alice", List.of("Bob"), dir.toFile());
    }

    @BeforeEach
    void reset() {
        // Restores each setting, rejoins and takes off any headwear, so no test depends on what an
        // earlier one left behind.
        List.of("config stream false", "config liveChat true", "config kidMode false",
                "config streamNameTag minecraft", "join", "wear none").forEach(Main::act);
        // Two ticks let the poller and the controller see the reset state and wind down anything
        // still running.
        ticks(2);
    }

    @Test
    void viewerSeesTheWatchedFeedUntilTheHeadpieceComesOff() throws Exception {
        watchCarol();
        // The reply holds the seq used below to delete this line; the colour code must not reach
        // the shown text, since chat is expected to read plain "hi".
        String tw = http("POST", "/watch/Carol/chat", "{\"source\":\"twitch\",\"author\":\"tw\",\"content\":\"§chi\"}");
        http("POST", "/chat", "{\"source\":\"discord\",\"author\":\"dc\",\"content\":\"yo\"}");
        http("POST", "/chat", "{\"author\":\"bob\",\"content\":\"from bob\"}");
        http("POST", "/chat", "{\"author\":\"x\",\"uuid\":\"" + Minecraft.getInstance().getUser().getProfileId().toString().replace("-", "") + "\",\"content\":\"mine\"}");
        until(() -> chat().contains("[Live] dc: yo"));
        assertTrue(chat().contains("[Live] tw: hi"));
        // Neither the line without a source nor the one carrying this player's own undashed uuid
        // may reach the chat.
        assertFalse(String.join("\n", chat()).contains("from bob") || String.join("\n", chat()).contains("mine"));
        // The regex keeps only the digits after "seq":, so a reply like {"seq":7,...} gives 7.
        http("POST", "/chat/delete?seq=" + tw.replaceAll(".*\"seq\":(\\d+).*", "$1"), "");
        // The deletion is picked up on a later poll, which removes the shown line.
        until(() -> !chat().contains("[Live] tw: hi"));
        Main.act("wear none");
        ticks(1);
        // Taking the headpiece off disconnects the chat bridge within one tick.
        assertFalse(LiveChatBridge.connected());
    }

    @Test
    void typedChatReachesTheRelayTrimmedAtMostOneASecond() throws Exception {
        watchCarol();
        // Three typed lines: surrounding spaces must be trimmed, the slash command must not be
        // forwarded, and the third comes too soon after the first to pass the one-per-second
        // limit.
        List.of("  hello relay  ", "/help", "too soon").forEach(Main::act);
        until(() -> http("GET", "/chat", "").contains("hello relay"));
        // About half a second for any wrongly forwarded line to arrive before its absence is
        // asserted.
        ticks(10);
        String feed = http("GET", "/chat", "");
        assertTrue(feed.contains("\"content\":\"hello relay\"") && feed.contains(Minecraft.getInstance().getUser().getProfileId().toString().replace("-", "")));
        assertFalse(feed.contains("/help") || feed.contains("too soon"));

        // A failed send is logged once a session; leaving the world starts a new one.
        ByteArrayOutputStream err = new ByteArrayOutputStream();
        PrintStream console = System.err;
        System.setErr(new PrintStream(err, true));
        try {
            for (int session = 1; session <= 2; session++) {
                // Waits out the one-second send limit so the next line is actually sent.
                Thread.sleep(1_000);
                // Moves the relay root under /down so sends made now fail.
                System.setProperty("dungeontrain.relay", base + "/down");
                Main.act("lost");
                int logged = session;
                // split gives one more part than there are occurrences, so session 1 waits for one
                // logged failure and session 2 for a second, showing one log per session.
                until(() -> err.toString().split("live chat send failed").length > logged);
                System.setProperty("dungeontrain.relay", base);
                // Leaving and rejoining starts a new session, so the next failure is logged again.
                List.of("wear none", "leave", "join").forEach(action -> { Main.act(action); ticks(1); });
                watchCarol();
                until(LiveChatBridge::connected);
            }
        } finally {
            System.setErr(console);
        }
    }

    @Test
    void streamerFollowsOwnFeedAndSendsFramesWithTheNameTag() throws Exception {
        Main.act("config stream true");
        // The status body must say live with the player's name as channel, in exactly this field
        // order.
        until(() -> http("GET", "/status", "").contains("\"live\":true,\"channel\":\"Alice\""));
        until(LiveChatBridge::connected);
        // Lets the bridge take its first page, which only sets the cursor, before the log-request
        // lines are posted.
        ticks(20);
        http("POST", "/chat", "{\"source\":\"twitch\",\"author\":\"fan\",\"content\":\"gg\",\"logRequest\":{\"id\":\"r1\"}}");
        // r1 has no target and so goes to the streamer; r2 targets another player, so no log may
        // be uploaded for it.
        http("POST", "/chat", "{\"source\":\"twitch\",\"author\":\"mod\",\"content\":\"you too\",\"logRequest\":{\"id\":\"r2\",\"target\":\"bob\"}}");
        until(() -> chat().contains("[Live] fan: gg") && relay.logs.containsKey("r1"));
        // The uploaded body must equal the file written in start.
        assertEquals("the client log", relay.logs.get("r1"));
        assertFalse(relay.logs.containsKey("r2"));

        BufferedImage image = ImageIO.read(URI.create(base + "/frame").toURL());
        assertEquals(1280, image.getWidth());
        assertEquals(720, image.getHeight());
        // Masking with 0xF0F0F0 and then OR-ing 0x0F0F0F ignores the low four bits of each
        // channel, so JPEG noise such as 0xFAFBFC still counts as white.
        assertEquals(0xFFFFFF, image.getRGB(660, 33) & 0xF0F0F0 | 0x0F0F0F, "the white pill at the top centre");
        // Lower down, the pixel must not be white, so an all-white frame fails.
        assertNotEquals(0xFFFFFF, image.getRGB(660, 300) & 0xF0F0F0 | 0x0F0F0F);

        Main.act("config streamNameTag discord");
        // Prepared again by hand so the new choice takes effect now; until then waits for the
        // linked name registered in start.
        StreamNameTag.prepare();
        until(() -> StreamNameTag.currentText().equals("AliceD"));
        Main.act("config kidMode true");
        // Kid mode empties the tag at once, with no wait, whatever name source is chosen.
        assertEquals("", StreamNameTag.currentText());
    }

    @Test
    void streamEndsWithItsReason() {
        // Each row holds the action that ends the stream, the toast reason expected, and the
        // action that makes streaming possible again.
        String[][] ends = {{"die", "You died", "join"}, {"config stream false", "Streaming turned off", "config stream true"},
                {"leave", "You left the world", "join"}};
        Main.act("config stream true");
        for (String[] end : ends) {
            until(() -> LiveStreamController.get().streaming());
            Main.act(end[0]);
            until(() -> !LiveStreamController.get().streaming());
            // The newest toast must carry the matching reason after the fixed title.
            assertEquals("Stream ended | " + end[1], toasts().get(toasts().size() - 1));
            Main.act(end[2]);
        }
        // With the relay unreachable, the stream restarted by the last row's join fails its next
        // upload and stops with FAILED.
        System.setProperty("dungeontrain.relay", "http://localhost:1");
        try {
            until(() -> toasts().get(toasts().size() - 1).endsWith("The relay could not be reached"));
            ticks(10);
            // halted keeps it stopped even though the setting is on and the player is in a world.
            assertFalse(LiveStreamController.get().streaming(), "a failed stream waits for the setting to change");
        } finally {
            // Restored in finally so a failure here does not break later tests.
            System.setProperty("dungeontrain.relay", base);
        }
    }

    private static void watchCarol() throws Exception {
        Main.act("wear live_headpiece");
        // Carol streams on: a frame now and then keeps the relay live.
        until(() -> !http("POST", "/frame?channel=Carol", "jpeg").isEmpty() && chat().contains("Live chat connected. Turn it off with config/dungeontrain-live.toml > liveChat."));
        ticks(20); // the first page only sets the cursor
    }

    private static List<String> chat() { return Minecraft.getInstance().gui.getChat().lines; }

    private static List<String> toasts() { return Minecraft.getInstance().getToasts().shown; }

    private static String http(String method, String path, String body) throws Exception {
        HttpRequest request = HttpRequest.newBuilder(URI.create(base + path)).method(method, HttpRequest.BodyPublishers.ofString(body)).build();
        // A new client for each call, and the body is returned whatever the status.
        return HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString()).body();
    }

    private static void ticks(int n) {
        for (int i = 0; i < n; i++) {
            Main.tick();
            try {
                // 50 ms per tick matches 20 ticks a second and gives async work real time to
                // finish.
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    private interface Check { boolean ok() throws Exception; }

    private static void until(Check check) {
        for (int i = 0; i < 300; i++) {
            try {
                if (check.ok()) return;
            } catch (Exception e) {
                // An exception thrown by a check fails at once rather than being retried.
                throw new AssertionError(e);
            }
            ticks(1);
        }
        fail("timed out");
    }
}
