package games.brennan.dungeontrain.client.live;

import games.brennan.dungeontrain.net.relay.LiveFeedClient;

import java.util.Set;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

import org.jetbrains.annotations.Nullable;

/**
 * Pure rules for live chat: who sees which lines, what a line renders as, what an outgoing
 * message may be, and how the poll cursor keeps up across a relay restart. Level-free and I/O-free;
 * {@link LiveChatBridge} supplies the live world facts and performs the fetch/deliver.
 */
public final class LiveChatRules {

    /** Translation keys. */
    public static final String PREFIX_KEY = "chat.dungeontrain.live_chat.prefix";
    public static final String CONNECTED_KEY = "chat.dungeontrain.live_chat.connected";
    public static final String PATH_KEY = "chat.dungeontrain.live_chat.path";

    /** Length caps for message content and author names. */
    public static final int MAX_CONTENT = 500;
    public static final int MAX_AUTHOR = 32;

    private LiveChatRules() {}

    /**
     * The bridge's connect gate: the setting must be on, the player not in kid mode, and there must
     * be a stream to watch — the player is streaming, or wearing a relay display while someone is
     * live.
     */
    public static boolean granted(boolean setting, boolean kid, boolean streaming,
            boolean wearingTv, boolean someoneLive) {
        // A streamer with the setting on gets chat without wearing a display. Kid mode or the
        // setting off blocks every case.
        return setting && !kid && (streaming || (wearingTv && someoneLive));
    }

    /**
     * Lines that come from the game are hidden when they are our own or from a player on this
     * server (matched by uuid, or by name ignoring case). Lines from other sources always show.
     */
    public static boolean shouldShow(LiveFeedClient.ChatLine line, @Nullable UUID me,
            Set<UUID> playersHere, Set<String> namesHere) {
        if (!line.fromGame()) return true;
        if (line.uuid() != null) {
            // Relay uuids are undashed, so they are compared case-insensitively in that form. A
            // game line without a uuid is matched by author name only.
            if (me != null && line.uuid().equalsIgnoreCase(undashed(me))) return false;
            for (UUID p : playersHere) {
                if (line.uuid().equalsIgnoreCase(undashed(p))) return false;
            }
        }
        for (String n : namesHere) {
            if (n.equalsIgnoreCase(line.author())) return false;
        }
        return true;
    }

    /**
     * The outgoing message: trimmed and capped, or {@code null} when empty or a slash command.
     */
    @Nullable
    public static String outbound(@Nullable String typed) {
        if (typed == null) return null;
        String t = typed.strip();
        // The text is stripped before the slash test, so "  /help" still counts as a command and
        // is not sent.
        if (t.isEmpty() || t.startsWith("/")) return null;
        // The cap counts chars; a 600-char message keeps its first 500.
        return t.length() > MAX_CONTENT ? t.substring(0, MAX_CONTENT) : t;
    }

    /**
     * Strip color codes and control characters, trim, cap, so incoming text can't smuggle
     * formatting into the chat.
     */
    public static String clean(@Nullable String s, int max) {
        if (s == null) return "";
        StringBuilder out = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '§') {
                // A trailing "§" pushes i past the end, which simply ends the loop.
                i++; // drop the formatting char with it ("§" plus one, e.g. "§k")
            } else if (c >= 0x20 && c != 0x7f) {
                out.append(c);
            }
        }
        String t = out.toString().strip();
        // The text is stripped again after the cut, so a capped result never ends in whitespace.
        return t.length() > max ? t.substring(0, max).strip() : t;
    }

    /**
     * One relay line as a Minecraft chat message: a DARK_GRAY prefix, the author tinted by source,
     * and the content in white. Author and content are cleaned of formatting codes.
     */
    public static MutableComponent line(LiveFeedClient.ChatLine line) {
        return Component.translatable(PREFIX_KEY).withStyle(ChatFormatting.DARK_GRAY)
                .append(Component.literal(" " + clean(line.author(), MAX_AUTHOR))
                        .withStyle(nameColour(line.source())))
                .append(Component.literal(": ").withStyle(ChatFormatting.GRAY))
                .append(Component.literal(clean(line.content(), MAX_CONTENT))
                        .withStyle(ChatFormatting.WHITE));
    }

    /**
     * Relay restart detection: the feed's sequence only moves forward, so a page behind our cursor
     * means the relay started a fresh feed. Callers reset to the page's seq.
     */
    public static boolean restarted(long cursor, long pageSeq) {
        // For example, cursor 120 and page 5 is a restart. If either value is negative, it never
        // counts as one.
        return cursor >= 0 && pageSeq >= 0 && pageSeq < cursor;
    }

    /**
     * The cursor for the client's next poll. A page with no sequence (relay snapshot unavailable)
     * leaves the cursor untouched.
     */
    public static long nextCursor(long cursor, long pageSeq) {
        if (pageSeq < 0) return cursor; // relay snapshot unavailable this turn
        // Without a restart, pageSeq is at least cursor, so the result is pageSeq. With cursor -1
        // and page 40, the result is 40.
        if (cursor >= 0 && !restarted(cursor, pageSeq)) return Math.max(cursor, pageSeq);
        return pageSeq;
    }

    /** The hue for an author's name, keyed by the line's source. */
    public static ChatFormatting nameColour(LiveFeedClient.Source source) {
        return switch (source) {
            case GAME -> ChatFormatting.GREEN;
            case DISCORD -> ChatFormatting.AQUA;
            case TWITCH -> ChatFormatting.LIGHT_PURPLE;
            case OTHER -> ChatFormatting.AQUA;
        };
    }

    /** The relay's uuid form: dashes dropped. */
    static String undashed(UUID u) {
        // The 36-char string form becomes 32 hex chars.
        return u.toString().replace("-", "");
    }
}
