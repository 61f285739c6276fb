package games.brennan.dungeontrain.client.live;

import static org.junit.jupiter.api.Assertions.*;

import games.brennan.dungeontrain.client.live.StreamCapture.Point;
import games.brennan.dungeontrain.config.LiveFeedClientConfig.NameTag;
import games.brennan.dungeontrain.net.relay.LiveFeedClient;
import games.brennan.dungeontrain.net.relay.LiveFeedClient.ChatLine;
import games.brennan.dungeontrain.net.relay.LiveFeedClient.Response;
import games.brennan.dungeontrain.net.relay.LiveFeedClient.Source;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.junit.jupiter.api.Test;

/** The rules that the jobs rest on. */
class LiveRulesTest {

    @Test
    void nameTagFollowsSettingKidModeAndLink() {
        assertEquals(NameTag.NONE, StreamNameTag.effective(NameTag.DISCORD, true));
        assertEquals("Alice", StreamNameTag.text(NameTag.MINECRAFT, " Alice ", false, null));
        assertEquals("", StreamNameTag.text(NameTag.DISCORD, "Alice", false, "AliceD"));
        assertEquals("AliceD", StreamNameTag.text(NameTag.DISCORD, "Alice", true, "AliceD"));
        assertTrue(StreamNameTag.chatOff(false, false) && StreamNameTag.chatOff(true, true));
        assertFalse(StreamNameTag.chatOff(true, false));
    }

    @Test
    void capturePointFollowsGuiChatScreenAndHidden() {
        assertFalse(StreamCapture.chatShown(true, true));
        assertEquals(Point.BEFORE_GUI, StreamCapture.point(false, true, false, false));
        assertEquals(Point.BEFORE_CHAT, StreamCapture.point(true, false, false, false));
        assertEquals(Point.FRAME_END, StreamCapture.point(true, false, false, true));
        assertEquals(Point.AFTER_GUI, StreamCapture.point(true, true, true, true));
        assertEquals(Point.BEFORE_CHAT, StreamCapture.point(true, false, true, false));
    }

    @Test
    void chatRules() {
        assertTrue(LiveChatRules.granted(true, false, true, false, false));
        assertFalse(LiveChatRules.granted(true, false, false, true, false));
        assertFalse(LiveChatRules.granted(true, true, true, true, true));
        UUID me = UUID.randomUUID();
        ChatLine mine = new ChatLine(1, Source.GAME, "x", me.toString().replace("-", "").toUpperCase(), "hi", null);
        ChatLine bobs = new ChatLine(2, Source.GAME, "BOB", null, "hi", null);
        ChatLine discord = new ChatLine(3, Source.DISCORD, "Bob", null, "hi", null);
        assertFalse(LiveChatRules.shouldShow(mine, me, Set.of(), Set.of()));
        assertFalse(LiveChatRules.shouldShow(bobs, null, Set.of(), Set.of("Bob")));
        assertTrue(LiveChatRules.shouldShow(discord, me, Set.of(), Set.of("Bob")));
        assertNull(LiveChatRules.outbound("  /help"));
        assertNull(LiveChatRules.outbound("   "));
        assertEquals(500, LiveChatRules.outbound("a".repeat(600)).length());
        assertEquals("Red text", LiveChatRules.clean("§cRed\u0007 text §", 32));
        assertTrue(LiveChatRules.restarted(120, 5));
        assertFalse(LiveChatRules.restarted(-1, 5));
        assertEquals(5, LiveChatRules.nextCursor(120, 5));
        assertEquals(10, LiveChatRules.nextCursor(10, -1));
    }

    @Test
    void parseChatTreatsFailuresAsNoSnapshot() {
        assertEquals(-1, LiveFeedClient.parseChat(new Response(503, "{\"seq\":4,\"lines\":[],\"deleted\":[]}")).seq());
        assertEquals(-1, LiveFeedClient.parseChat(new Response(200, "not json")).seq());
        assertEquals(-1, LiveFeedClient.parseChat(new Response(200, "{\"seq\":4,\"lines\":[]}")).seq());
        LiveFeedClient.ChatPage page = LiveFeedClient.parseChat(new Response(200,
                "{\"seq\":4,\"lines\":[{\"seq\":3,\"source\":\"kick\",\"author\":\"a\",\"content\":\"c\"}],\"deleted\":[2]}"));
        assertEquals(Source.OTHER, page.lines().get(0).source());
        assertEquals(List.of(2L), page.deleted());
    }

    @Test
    void pboRingIssuesInOrderSkipsWhenFullAndDrains() {
        LivePboRing ring = new LivePboRing(3);
        assertEquals(List.of(0, 1, 2, -1), List.of(ring.issue(), ring.issue(), ring.issue(), ring.issue()));
        List<Integer> released = new ArrayList<>();
        assertEquals(1, ring.collect(slot -> slot != 2, released::add));
        assertEquals(List.of(0), List.of(ring.issue()));
        ring.drain(released::add);
        assertEquals(List.of(0, 1, 2, 0), released);
        assertEquals(-1, ring.collect(slot -> true, released::add));
    }
}
