/*
 * Runs a start/stop state machine on the client tick and grabs frames from render events. The tick
 * starts a LiveFrameGrabber when streaming is wanted. When a condition fails, it stops the grabber
 * with a toast and an end notice to the relay, and otherwise passes the grabber's newest frame to
 * an async chain that encodes and posts it. The render handlers grab only at the one point
 * StreamCapture picks for the current settings and screen state. The grabber field is used from
 * the tick and render events, while uploading and uploadFailed link them to the async chain.
 */
package games.brennan.dungeontrain.client.live;

import games.brennan.dungeontrain.client.live.LiveStreamEndedToast.Reason;
import games.brennan.dungeontrain.config.ClientDisplayConfig;
import games.brennan.dungeontrain.config.LiveFeedClientConfig;
import games.brennan.dungeontrain.net.relay.LiveFeedClient;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.imageio.ImageIO;

import net.minecraft.client.Minecraft;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderFrameEvent;
import net.neoforged.neoforge.client.event.RenderGuiEvent;
import net.neoforged.neoforge.client.event.RenderGuiLayerEvent;
import net.neoforged.neoforge.client.gui.VanillaGuiLayers;

import org.jetbrains.annotations.Nullable;

/**
 * Streams this client to the feed relay while the {@code stream} setting is on in a world. Each
 * frame is grabbed at the point {@link StreamCapture#point} picks; each tick the freshest grabbed
 * frame is encoded as JPEG off the render thread and posted, one upload in flight at a time. The
 * stream ends on leaving the world, dying, the setting turned off or a failed upload.
 */
@EventBusSubscriber(modid = "dungeontrain", value = Dist.CLIENT)
public final class LiveStreamController {

    /** The encode size of a stream frame. */
    static final int WIDTH = 1280;
    /**
     * start builds the grabber at 1280 by 720, and jpeg reads the width and height back from that
     * grabber.
     */
    static final int HEIGHT = 720;

    private static final LiveStreamController INSTANCE = new LiveStreamController();

    @Nullable private LiveFrameGrabber grabber;
    /**
     * True from a successful claim in upload until the post chain completes, so at most one frame
     * is in flight.
     */
    private final AtomicBoolean uploading = new AtomicBoolean();
    /**
     * Written by the async completion and read on a later tick; volatile so the tick sees the
     * write.
     */
    private volatile boolean uploadFailed;
    /** Set when an upload failed, so the stream does not restart until the setting or world changes. */
    private boolean halted;

    private LiveStreamController() {}

    public static LiveStreamController get() { return INSTANCE; }

    /** Whether this client is streaming now. */
    public boolean streaming() { return grabber != null; }

    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post event) {
        INSTANCE.tick(Minecraft.getInstance());
    }

    @SubscribeEvent
    public static void onGuiPre(RenderGuiEvent.Pre event) { INSTANCE.grabAt(StreamCapture.Point.BEFORE_GUI); }

    @SubscribeEvent
    public static void onGuiLayerPre(RenderGuiLayerEvent.Pre event) {
        // Only the chat layer's pre event grabs here, which puts the grab after the layers drawn
        // before chat but before chat itself.
        if (VanillaGuiLayers.CHAT.equals(event.getName())) INSTANCE.grabAt(StreamCapture.Point.BEFORE_CHAT);
    }

    @SubscribeEvent
    public static void onGuiPost(RenderGuiEvent.Post event) { INSTANCE.grabAt(StreamCapture.Point.AFTER_GUI); }

    @SubscribeEvent
    public static void onFrameEnd(RenderFrameEvent.Post event) { INSTANCE.grabAt(StreamCapture.Point.FRAME_END); }

    private void tick(Minecraft mc) {
        boolean inWorld = mc.player != null && mc.level != null;
        // Leaving the world or turning the setting off lifts a halt, so a failed stream restarts
        // only after one of those changes.
        if (!inWorld || !LiveFeedClientConfig.stream()) halted = false;
        if (grabber == null) {
            // No start while dead, so after a DIED stop the stream comes back on a tick after
            // respawn.
            if (inWorld && LiveFeedClientConfig.stream() && !halted && !mc.player.isDeadOrDying()) start();
        } else if (!inWorld) {
            stop(mc, Reason.LEFT);
        } else if (mc.player.isDeadOrDying()) {
            stop(mc, Reason.DIED);
        } else if (!LiveFeedClientConfig.stream()) {
            stop(mc, Reason.FREE_PLAY);
        } else if (uploadFailed) {
            // Set before stop so the very next tick, with the setting still on, does not start
            // again.
            halted = true;
            stop(mc, Reason.FAILED);
        } else {
            // The player's name is the channel, so the relay's status and the viewers see the
            // stream under that name.
            upload(mc.getUser().getName());
        }
    }

    private void start() {
        StreamNameTag.prepare();
        // Clears a failure left from an earlier stream so the new one is not stopped on its first
        // tick.
        uploadFailed = false;
        grabber = new LiveFrameGrabber(WIDTH, HEIGHT);
    }

    private void stop(Minecraft mc, Reason reason) {
        grabber.close();
        grabber = null;
        // The returned future is dropped, so an unreachable relay does not hold up the toast.
        LiveFeedClient.end(reason.relayReason);
        mc.getToasts().addToast(new LiveStreamEndedToast(reason));
    }

    /** Grabs this frame if {@code at} is where the settings put the grab. */
    private void grabAt(StreamCapture.Point at) {
        if (grabber == null) return;
        Minecraft mc = Minecraft.getInstance();
        // Chat visibility depends on live chat and kid mode; together with the HUD setting, an
        // open screen and a hidden GUI it picks one Point, so at most one of the four handlers
        // grabs in a frame.
        boolean chatShown = StreamCapture.chatShown(LiveFeedClientConfig.liveChat(), ClientDisplayConfig.isKidMode());
        if (StreamCapture.point(LiveFeedClientConfig.streamGui(), chatShown, mc.screen != null,
                mc.options.hideGui) == at) {
            grabber.grab(mc.getMainRenderTarget());
        }
    }

    /** Encodes and posts the freshest frame; while one upload is in flight, newer frames replace it in the grabber. */
    private void upload(String channel) {
        // Local copy, so the async encode keeps using this grabber even if a later tick's stop
        // nulls the field.
        LiveFrameGrabber source = grabber;
        // While another upload is running this tick is skipped; newer frames replace the held one,
        // so the next successful claim sends the freshest frame.
        if (!uploading.compareAndSet(false, true)) return;
        ByteBuffer frame = source.latest();
        if (frame == null) {
            // No frame grabbed yet: the claim is released, or uploads would never run again.
            uploading.set(false);
            return;
        }
        CompletableFuture.supplyAsync(() -> {
                    try {
                        return jpeg(frame, source.width(), source.height());
                    } finally {
                        // The buffer goes back to the grabber whether or not encoding throws.
                        source.recycle(frame);
                    }
                })
                .thenCompose(jpeg -> LiveFeedClient.frame(channel, jpeg))
                .whenComplete((r, t) -> {
                    // An encode exception, a transport failure or a non-2xx answer all mark the
                    // stream failed; the next tick stops it with FAILED and halts.
                    if (t != null || !r.ok()) uploadFailed = true;
                    uploading.set(false);
                });
    }

    /** A bottom-up RGBA frame as JPEG, rows flipped to top-down. */
    static byte[] jpeg(ByteBuffer rgba, int width, int height) {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        int[] row = new int[width];
        for (int y = 0; y < height; y++) {
            // i is the byte offset of pixel (x, y) at four bytes a pixel; with width 1280, row 2
            // starts at byte 10,240.
            for (int x = 0, i = y * width * 4; x < width; x++, i += 4) {
                // Packs the first three bytes into 0xRRGGBB and drops the fourth; the 0xFF masks
                // keep bytes above 127 from sign-extending into the other channels.
                row[x] = (rgba.get(i) & 0xFF) << 16 | (rgba.get(i + 1) & 0xFF) << 8 | rgba.get(i + 2) & 0xFF;
            }
            // Source row 0 is the bottom, so it is written to image row height - 1; with height
            // 720, source row 0 lands on row 719.
            image.setRGB(0, height - 1 - y, width, 1, row, 0, width);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            // ImageIO declares IOException; it is rethrown unchecked so the supplyAsync stage
            // fails and the upload is marked failed.
            ImageIO.write(image, "jpg", out);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return out.toByteArray();
    }
}
