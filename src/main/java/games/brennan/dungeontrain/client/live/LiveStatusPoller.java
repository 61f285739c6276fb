/*
 * Each client tick decides whether the player is watching: in a world, not streaming, and wearing
 * the live headpiece. If not, the status resets to offline; otherwise, at most every five seconds
 * and never while a request is outstanding, it asks the relay for its status and stores the
 * decoded answer on the client thread. Other code reads the result through wanted and channel.
 */
package games.brennan.dungeontrain.client.live;

import games.brennan.dungeontrain.compat.vista.TvItems;
import games.brennan.dungeontrain.net.relay.LiveFeedClient;

import java.util.concurrent.atomic.AtomicBoolean;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.EquipmentSlot;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;

/**
 * Asks the feed relay who is live, every 5 s while the player wears a relay display and is not
 * streaming; the first poll goes out at once. Single-flight, like the chat bridge's polls.
 */
@EventBusSubscriber(modid = "dungeontrain", value = Dist.CLIENT)
public final class LiveStatusPoller {

    private static final long POLL_MS = 5_000L;

    /** The relay's answer: whether someone is live, and the channel. */
    public record Status(boolean live, String channel) {}

    private static final Status OFFLINE = new Status(false, "");

    /**
     * Written by the tick and by the async callback; volatile so a reader on any thread sees the
     * last written answer.
     */
    private static volatile Status wanted = OFFLINE;
    private static volatile long lastPollMs;
    private static final AtomicBoolean inFlight = new AtomicBoolean();

    private LiveStatusPoller() {}

    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null || LiveStreamController.get().streaming()
                || !TvItems.isTv(mc.player.getItemBySlot(EquipmentSlot.HEAD))) {
            // Not watching: forget the status, so the next display put on polls at once.
            wanted = OFFLINE;
            lastPollMs = 0;
            return;
        }
        long now = System.currentTimeMillis();
        // A lastPollMs of 0 makes the gap huge, so the first poll after the display goes on fires
        // at once; the compare-and-set keeps a second request from starting while one is still
        // out.
        if (now - lastPollMs < POLL_MS || !inFlight.compareAndSet(false, true)) return;
        // Stamped before the request goes out, so the interval counts from send time; after a poll
        // at 10,000 ms the next is allowed at 15,000 ms.
        lastPollMs = now;
        LiveFeedClient.status()
                .thenAcceptAsync(r -> {
                    inFlight.set(false);
                    wanted = LiveFeedClient.json(r, Status.class, OFFLINE);
                }, mc)
                .exceptionally(t -> { inFlight.set(false); return null; });
    }

    /** The last status the relay gave; not live until a poll says so. */
    public static Status wanted() { return wanted; }

    /** The channel of the last status. */
    public static String channel() { return wanted.channel(); }
}
