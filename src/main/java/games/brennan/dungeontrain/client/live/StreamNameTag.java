package games.brennan.dungeontrain.client.live;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.VertexSorting;

import games.brennan.dungeontrain.client.credits.CommunityLinkClient;
import games.brennan.dungeontrain.client.credits.DiscordAccountState;
import games.brennan.dungeontrain.config.ClientDisplayConfig;
import games.brennan.dungeontrain.config.LiveFeedClientConfig;
import games.brennan.dungeontrain.config.LiveFeedClientConfig.NameTag;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.ClientHooks;
import net.neoforged.neoforge.client.event.ClientTickEvent;

import org.jetbrains.annotations.Nullable;
import org.joml.Matrix4f;
import org.joml.Matrix4fStack;

/**
 * The streamer's name tag, painted into the streamed frame only: a
 * black-bordered white pill holding a pulsing green live dot and the chosen
 * name, drawn at the frame's own scale.
 */
@EventBusSubscriber(modid = "dungeontrain", value = Dist.CLIENT)
public final class StreamNameTag {

    /** Draw offset from the frame's top edge, in GUI pixels. */
    static final int TOP_OFFSET = 4;

    /** Lang key of the tag body; the name is passed in bold. */
    static final String LABEL_KEY = "gui.dungeontrain.live.name_tag";

    /** Lang key of the tag body when the stream chat is off. */
    static final String LABEL_CHAT_OFF_KEY = "gui.dungeontrain.live.name_tag.chat_off";

    /** Black text on the white pill. */
    static final int TEXT = 0xFF000000;
    /** The pill fill. */
    static final int PILL = 0xFFFFFFFF;
    /** The border around the white pill. */
    static final int OUTLINE = 0xFF000000;

    /** Live-indicator green; the dot pulses its alpha, never the hue. */
    static final int DOT_RGB = 0x22C55E;

    /** Horizontal padding around the dot+name row, px. */
    static final int PAD_X = 6;
    /** Vertical padding above/below the dot+name row, px. */
    static final int PAD_Y = 3;

    /** Glyph height of the label text, px. */
    static final int GLYPH_H = 8;

    /** Size of the live dot, px. */
    static final int DOT_SIZE = 5;

    /** Gap between the dot and the name text, px. */
    static final int DOT_GAP = 4;

    /** Dot pulse cycle, in real-time milliseconds. */
    static final long PULSE_MS = 1_200L;

    /** Pulse floor — the dot never goes dark. */
    static final double PULSE_MIN = 0.35;

    /** Label-cache lifetime, in client ticks. */
    static final int LABEL_REFRESH_TICKS = 20;

    /**
     * This counter only grows, so after overflow it goes negative; labelStale covers that case.
     */
    private static int ticks;
    /**
     * Integer.MIN_VALUE means the label was never built, and labelStale treats it as stale.
     */
    private static int labelTick = Integer.MIN_VALUE;
    @Nullable private static Component cachedLabel;

    /** Reused across frames. */
    @Nullable private static GuiGraphics graphics;
    /** Holds the projection saved across the tag draw, reused across frames. */
    private static final Matrix4f SAVED_PROJECTION = new Matrix4f();
    /** The tag's orthographic projection, reused across frames. */
    private static final Matrix4f TAG_PROJECTION = new Matrix4f();

    private StreamNameTag() {}

    /** Client tick counter driving the label cache. */
    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post event) {
        ticks++;
    }

    /**
     * Whether the cached label must be rebuilt: never built, older than
     * {@link #LABEL_REFRESH_TICKS}, or the tick counter went backwards.
     */
    static boolean labelStale(int cachedAtTick, int currentTick) {
        // If the cache was taken at MAX_VALUE - 5 and the count has wrapped to MIN_VALUE + 3, the
        // difference overflows to 9, under 20, so the last check forces the rebuild.
        return cachedAtTick == Integer.MIN_VALUE
                || currentTick - cachedAtTick >= LABEL_REFRESH_TICKS
                || currentTick < cachedAtTick; // tick counter wrapped
    }

    /** The cached frame label, rebuilt when stale — {@code null} while the tag is off. */
    @Nullable
    private static Component label() {
        // The label rebuilds at most once per LABEL_REFRESH_TICKS, so a config change shows up
        // only after that, unless prepare() resets labelTick.
        if (labelStale(labelTick, ticks)) {
            String name = currentText();
            // An empty name caches null, and drawInto then skips the tag until the next rebuild.
            cachedLabel = name.isEmpty() ? null
                    : label(name, chatOff(LiveFeedClientConfig.liveChat(),
                            ClientDisplayConfig.isKidMode()));
            labelTick = ticks;
        }
        return cachedLabel;
    }

    /**
     * The setting as effective in this session: kid mode forces
     * {@link NameTag#NONE}.
     */
    public static NameTag effective(NameTag configured, boolean kidMode) {
        return kidMode ? NameTag.NONE : configured;
    }

    /**
     * The string the chosen source resolves to; empty means no tag.
     *
     * @param minecraftName the Minecraft username
     * @param discordResolved the Discord name from the account snapshot, used
     *               only while the account is linked
     */
    public static String text(NameTag source, String minecraftName,
                              boolean discordLinked, @Nullable String discordResolved) {
        return switch (source) {
            // A null username gives an empty string, so no tag is drawn.
            case MINECRAFT -> minecraftName == null ? "" : minecraftName.strip();
            case DISCORD -> discordLinked && discordResolved != null
                    ? discordResolved.strip()
                    : ""; // no link → no tag
            case NONE -> "";
        };
    }

    /** The tag text for this frame, or {@code ""} when no tag should ride. An
     *  unknown Discord account reads as unlinked. */
    static String currentText() {
        NameTag choice = effective(LiveFeedClientConfig.streamNameTag(), ClientDisplayConfig.isKidMode());
        if (choice == NameTag.NONE) return "";
        // The status may be null; it then counts as unlinked with no name.
        CommunityLinkClient.Status discord = DiscordAccountState.status();
        return text(choice,
                Minecraft.getInstance().getUser().getName(),
                discord != null && discord.linked(),
                discord == null ? null : discord.discordName());
    }

    /** Drops the cached label; for a Discord tag, also refreshes the account and
     *  drops the label again once that refresh completes. */
    static void prepare() {
        if (effective(LiveFeedClientConfig.streamNameTag(), ClientDisplayConfig.isKidMode())
                == NameTag.DISCORD) {
            // The callback resets labelTick again, so the refreshed Discord name is picked up on
            // the next draw.
            DiscordAccountState.refresh(() -> labelTick = Integer.MIN_VALUE);
        }
        // This reset happens at once, so the next draw rebuilds from whatever status is current.
        labelTick = Integer.MIN_VALUE;
    }

    /** Assemble the tag label with the name in bold. */
    static Component label(String text, boolean chatOff) {
        return Component.translatable(
                chatOff ? LABEL_CHAT_OFF_KEY : LABEL_KEY,
                Component.literal(text).withStyle(ChatFormatting.BOLD));
    }

    /** Whether the tag uses the chat-off label: live chat off or a kid session. */
    static boolean chatOff(boolean liveChat, boolean kid) {
        return !liveChat || kid;
    }

    /** Fills a rounded pill row by row, inset by {@link #pillInset}. */
    private static void pill(GuiGraphics gg, int x, int y, int w, int h, int color) {
        for (int row = 0; row < h; row++) {
            int inset = pillInset(row, h);
            // Each row is a fill one pixel high, narrowed on both sides by the row's inset.
            gg.fill(x + inset, y + row, x + w - inset, y + row + 1, color);
        }
    }

    /** ARGB for the dot at {@code nowMs}: green at the pulsed alpha. */
    static int dotColor(long nowMs) {
        // At 0 ms the wave is 1 and alpha is 255; at 600 ms the wave is 0 and alpha is round(0.35
        // × 255) = 89.
        int alpha = (int) Math.round(dotAlpha(nowMs) * 255);
        return (alpha << 24) | DOT_RGB;
    }

    /** The pulse alpha (0-1) at {@code nowMs}: a cosine between
     *  {@link #PULSE_MIN} (floor) and 1.0 over {@link #PULSE_MS}. */
    static double dotAlpha(long nowMs) {
        // floorMod keeps the phase in [0, 1) even for a negative nowMs.
        double phase = Math.floorMod(nowMs, PULSE_MS) / (double) PULSE_MS;
        double wave = (Math.cos(phase * 2.0 * Math.PI) + 1.0) / 2.0;
        return PULSE_MIN + (1.0 - PULSE_MIN) * wave;
    }

    /** Horizontal inset of {@code row} so that the rows trace a circle of
     *  diameter {@code h}, giving rounded ends. */
    static int pillInset(int row, int h) {
        double r = h / 2.0;
        double dy = row + 0.5 - r;
        // The max(0, …) call keeps sqrt from getting a negative value from rounding at the edge
        // rows.
        double half = Math.sqrt(Math.max(0, r * r - dy * dy));
        // For h = 14, row 0 gives r 7, dy -6.5, half ≈ 2.60 and inset 4; row 6 gives inset 0.
        return (int) Math.round(r - half);
    }

    /**
     * Paint the tag into a frame that is about to be encoded. The projection,
     * vertex sorting and model-view are saved and restored around the draw, and
     * the main framebuffer is bound again afterwards.
     *
     * <p>Draws at the frame's own scale — the game's GUI scale ×
     * {@code target.width / mainTarget.width} — so the pill stays
     * screen-proportional.
     */
    static void drawInto(RenderTarget target) {
        Component text = label();
        if (text == null) return;
        Minecraft mc = Minecraft.getInstance();
        RenderTarget main = mc.getMainRenderTarget();
        // This guard keeps the scale computation below from dividing by zero.
        if (main == null || main.width <= 0) return;

        int w = target.width;
        int h = target.height;
        // At GUI scale 2, with a 1920-wide main target and a 1280-wide frame, the scale is 2 ×
        // 1280 / 1920 ≈ 1.33.
        float frameScale = (float) (mc.getWindow().getGuiScale() * w / main.width);
        // A zero-width target gives a zero scale, and nothing is drawn.
        if (frameScale <= 0f) return;

        // The current projection is copied into the reused matrix before it is replaced below.
        Matrix4f savedProjection = SAVED_PROJECTION.set(RenderSystem.getProjectionMatrix());
        VertexSorting savedSorting = RenderSystem.getVertexSorting();
        Matrix4fStack modelView = RenderSystem.getModelViewStack();
        modelView.pushMatrix();
        try {
            RenderSystem.setProjectionMatrix(
                    TAG_PROJECTION.setOrtho(0.0f, w, h, 0.0f, 1000.0f, ClientHooks.getGuiFarPlane()),
                    VertexSorting.ORTHOGRAPHIC_Z);
            // translation() replaces the top matrix instead of multiplying it; the push and pop
            // around it keep the caller's model-view.
            modelView.translation(0.0f, 0.0f, 10000.0f - ClientHooks.getGuiFarPlane());
            RenderSystem.applyModelViewMatrix();
            // Passing true also sets the viewport to the target's size.
            target.bindWrite(true);
            if (graphics == null) {
                // Created lazily on first draw, then reused.
                graphics = new GuiGraphics(mc, mc.renderBuffers().bufferSource());
            }
            draw(graphics, mc.font, text, w, frameScale);
            // Flushing must happen before the main buffer is rebound in finally, or the batched
            // quads would land in the game framebuffer.
            graphics.flush(); // submit the batched draws into the target
        } finally {
            // This restore runs in finally, so a throwing draw still leaves the projection,
            // sorting and model-view as they were.
            modelView.popMatrix();
            RenderSystem.applyModelViewMatrix();
            RenderSystem.setProjectionMatrix(savedProjection, savedSorting);
            main.bindWrite(true); // leave the game framebuffer bound for the frame that follows
        }
    }

    private static void draw(GuiGraphics gg, Font font,
                             Component text, int w, float s) {
        int textW = font.width(text) - 1;
        float groupW = (DOT_SIZE + DOT_GAP + textW) * s;
        int pillW = Math.round(groupW + PAD_X * 2 * s);
        int pillH = Math.round((GLYPH_H + PAD_Y * 2) * s);
        int pillX = (w - pillW) / 2;
        int pillY = Math.round(TOP_OFFSET * s);
        // The border is at least one pixel even when the scale drops below 0.5.
        int ol = Math.max(1, Math.round(s));
        pill(gg, pillX, pillY, pillW, pillH, OUTLINE);                   // border
        // The fill is inset by the border width on every side, leaving an OUTLINE ring.
        pill(gg, pillX + ol, pillY + ol, pillW - 2 * ol, pillH - 2 * ol, PILL);

        // The dot sits before the name, vertically centred in the pill.
        float groupX = (w - groupW) / 2f;
        int dot = Math.round(DOT_SIZE * s);
        int dotY = pillY + (pillH - dot) / 2;
        pill(gg, Math.round(groupX), dotY, dot, dot, dotColor(System.currentTimeMillis()));

        gg.pose().pushPose();
        // The text is placed in unscaled GUI units after this translate and scale, so the glyph
        // size follows s.
        gg.pose().translate(groupX + (DOT_SIZE + DOT_GAP) * s, pillY + PAD_Y * s, 0f);
        gg.pose().scale(s, s, 1f);
        gg.drawString(font, text, 0, 0, TEXT, false);
        gg.pose().popPose();
    }
}
