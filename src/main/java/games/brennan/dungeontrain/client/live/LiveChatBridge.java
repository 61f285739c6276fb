package games.brennan.dungeontrain.client.live;

import com.mojang.logging.LogUtils;

import games.brennan.dungeontrain.DungeonTrain;
import games.brennan.dungeontrain.compat.vista.TvItems;
import games.brennan.dungeontrain.config.ClientDisplayConfig;
import games.brennan.dungeontrain.config.LiveFeedClientConfig;
import games.brennan.dungeontrain.logrequest.LogRequestClient;
import games.brennan.dungeontrain.net.relay.LiveFeedClient;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

import net.minecraft.ChatFormatting;
import net.minecraft.client.GuiMessageTag;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.ChatComponent;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MessageSignature;
import net.minecraft.world.entity.EquipmentSlot;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientChatEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;

import org.slf4j.Logger;

/**
 * The viewer chat bridge: polls the feed relay while this player can see the stream and echoes the
 * lines into the Minecraft chat HUD as system messages; what the player types as a chat message is
 * also posted to the relay. Runs whenever the player is wearing a relay display (or is the streamer
 * themselves) and the {@code liveChat} setting is on. Polls are single-flight via {@link #inFlight};
 * poll failures are swallowed, and only the first send failure of a session is logged.
 */
@SuppressWarnings("resource")
@EventBusSubscriber(modid = "dungeontrain", value = Dist.CLIENT)
public final class LiveChatBridge {

    private static final Logger LOGGER = LogUtils.getLogger();

    private static final long POLL_MS = 3_000L;

    /** Client-side floor between outgoing messages. */
    private static final long SEND_GAP_MS = 1_000L;

    private static volatile boolean connected;
    /**
     * -1 means no page has been seen yet; deliver then uses the first page only to set the cursor.
     */
    private static volatile long cursor = -1;
    private static volatile long lastPollMs;
    private static volatile long lastSendMs;
    private static volatile boolean sendFailureLogged;
    private static final AtomicBoolean inFlight = new AtomicBoolean();
    private static final LiveChatSignatures signatures = new LiveChatSignatures();

    private LiveChatBridge() {}

    /** Whether the bridge is currently attached to a feed. */
    public static boolean connected() { return connected; }

    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null || mc.level == null) {
            // Leaving the world drops the feed and clears all session state, including the
            // send-failure log flag.
            reset();
            return;
        }
        boolean streaming = LiveStreamController.get().streaming();
        // A non-streaming player only follows the feed while wearing a relay display and someone is live.
        boolean wearingTv = !streaming
                && TvItems.isTv(mc.player.getItemBySlot(EquipmentSlot.HEAD));
        boolean setting = LiveFeedClientConfig.liveChat();
        boolean kid = ClientDisplayConfig.isKidMode();
        boolean someoneLive = wearingTv && setting && !kid
                && LiveStatusPoller.wanted().live();
        boolean granted = LiveChatRules.granted(setting, kid, streaming, wearingTv, someoneLive);
        if (!granted) {
            if (connected) disconnect();
            return;
        }
        if (!connected) connect(mc);

        long now = System.currentTimeMillis();
        // Poll at most once per POLL_MS (3 s), and only while no earlier poll is outstanding. The
        // compareAndSet claims that slot, and both completion paths release it. lastPollMs is set
        // only after the claim, so a tick skipped for an open request does not restart the timer.
        if (now - lastPollMs < POLL_MS || !inFlight.compareAndSet(false, true)) return;
        lastPollMs = now;
        LiveFeedClient.chat(base(streaming), cursor)
                .thenAcceptAsync(r -> {
                    // This runs on the client thread because mc is the executor. The flag is
                    // cleared before deliver runs, so an exception in deliver cannot leave polling
                    // stuck. A page that arrives after a disconnect is dropped.
                    inFlight.set(false);
                    if (connected) deliver(mc, LiveFeedClient.parseChat(r));
                }, mc)
                .exceptionally(t -> { inFlight.set(false); return null; });
    }

    @SubscribeEvent
    public static void onClientChat(ClientChatEvent event) {
        if (!connected) return;
        String content = LiveChatRules.outbound(event.getMessage());
        if (content == null) return;
        long now = System.currentTimeMillis();
        // A message inside SEND_GAP_MS of the last send is not forwarded to the relay. The event
        // is never cancelled here, so normal game chat is unaffected.
        if (now - lastSendMs < SEND_GAP_MS) return;
        lastSendMs = now;
        Minecraft mc = Minecraft.getInstance();
        if (mc.getUser() == null) return;
        UUID me = mc.getUser().getProfileId();
        String name = mc.getUser().getName();
        LiveFeedClient.chatSend(base(LiveStreamController.get().streaming()), me, name, content)
                .thenAccept(r -> {
                    // Only the first failed response is logged until reset() clears the flag.
                    if (!r.ok() && !sendFailureLogged) {
                        sendFailureLogged = true;
                        LOGGER.warn("[DungeonTrain] live chat send failed (status {}); further"
                                + " failures this session are silent", r.status());
                    }
                });
    }

    private static void connect(Minecraft mc) {
        connected = true;
        // A fresh cursor means the first page after reconnecting again only sets the cursor, so
        // old history is never replayed. lastPollMs = 0 makes the next tick poll at once.
        cursor = -1;
        lastPollMs = 0;
        signatures.clear();
        mc.gui.getChat().addMessage(Component.translatable(
                LiveChatRules.CONNECTED_KEY, LiveOptionsCommand.pathLink(LiveChatRules.PATH_KEY))
                .withStyle(ChatFormatting.GRAY));
    }

    private static void disconnect() {
        connected = false;
        cursor = -1;
        signatures.clear();
    }

    /** Clear all transient session state. */
    public static void reset() {
        disconnect();
        // Unlike disconnect, reset also re-arms the one-time send-failure warning.
        lastPollMs = 0;
        sendFailureLogged = false;
    }

    private static void deliver(Minecraft mc, LiveFeedClient.ChatPage page) {
        if (page.seq() < 0) return; // relay snapshot unavailable this poll
        if (cursor < 0) {
            cursor = page.seq(); // first page: history is skipped, the chat starts empty
            return;
        }
        if (LiveChatRules.restarted(cursor, page.seq())) {
            // Relay restart: adopt the new sequence and forget signatures from the old feed.
            cursor = page.seq();
            signatures.clear();
        }
        if (mc.player == null || mc.level == null) return;
        UUID me = mc.getUser() != null ? mc.getUser().getProfileId() : null;
        Set<UUID> here = new HashSet<>();
        Set<String> names = new HashSet<>();
        if (mc.getConnection() != null) {
            for (PlayerInfo p : mc.getConnection().getOnlinePlayers()) {
                here.add(p.getProfile().getId());
                names.add(p.getProfile().getName());
            }
        }
        ChatComponent chat = mc.gui.getChat();
        // Relay lines are shown as system messages, not as player chat.
        GuiMessageTag tag = mc.isSingleplayer()
                ? GuiMessageTag.systemSinglePlayer() : GuiMessageTag.system();
        String myName = mc.getUser() != null ? mc.getUser().getName() : "";
        boolean streaming = LiveStreamController.get().streaming();
        for (LiveFeedClient.ChatLine line : page.lines()) {
            if (LiveChatRules.shouldShow(line, me, here, names)) {
                // Each shown line keeps a signature keyed by its seq, so a later deletion can
                // remove exactly that message.
                chat.addMessage(LiveChatRules.line(line), signatures.sign(line.seq()), tag);
            }
            // A log request rides on the line; it is handled independently of whether the line is shown.
            if (line.logRequest() != null && line.logRequest().isFor(myName, streaming)) {
                LogRequestClient.onLiveRequest(line.logRequest().id());
            }
        }
        // A deleted seq with no stored signature, such as a hidden line or one from before
        // connecting, is skipped.
        for (long seq : page.deleted()) {
            MessageSignature sig = signatures.take(seq);
            if (sig != null) chat.deleteMessage(sig);
        }
        // The cursor advances even when every line was hidden.
        cursor = LiveChatRules.nextCursor(cursor, page.seq());
    }

    /** The feed base for this session: the relay itself when streaming, else the watched channel. */
    private static String base(boolean streaming) {
        return streaming
                ? DungeonTrain.relayBaseUrl()
                : LiveFeedClient.viewerBase(LiveStatusPoller.channel());
    }
}
