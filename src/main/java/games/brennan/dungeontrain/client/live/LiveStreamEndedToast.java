package games.brennan.dungeontrain.client.live;

import games.brennan.dungeontrain.registry.ModItems;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.toasts.Toast;
import net.minecraft.client.gui.components.toasts.ToastComponent;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

/**
 * The compact "stream ended" toast shown when a live feed session ends, with the
 * {@link Reason} labelling <em>why</em> the stream ended. Built on vanilla's
 * {@code toast/advancement} background with the live headpiece as its icon.
 */
public final class LiveStreamEndedToast implements Toast {

    /** Lang key for the toast's fixed heading. */
    private static final String TITLE_KEY = "toast.dungeontrain.live_ended.title";

    /**
     * Why the stream ended. Each value's {@link #key} names a lang line; the same
     * suffix is exposed as {@link #relayReason} for the relay.
     */
    public enum Reason {
        /** The player died. */
        DIED("died"),
        /** The player left. */
        LEFT("left"),
        /** The stream was removed. */
        REMOVED("removed"),
        /** Another stream replaced this one. */
        REPLACED("replaced"),
        /** Free play, without a stream. */
        FREE_PLAY("free_play"),
        /** The stream failed. */
        FAILED("failed");

        /** Lang key ({@code toast.dungeontrain.live_ended.<suffix>}). */
        final String key;

        /** The reason label sent to the relay. */
        public final String relayReason;

        /**
         * The argument becomes both the lang-key suffix and the relay label, so renaming a suffix
         * changes the lang line and what the relay receives.
         */
        Reason(String suffix) {
            this.key = "toast.dungeontrain.live_ended." + suffix;
            this.relayReason = suffix;
        }
    }

    private static final ResourceLocation BACKGROUND_SPRITE =
            ResourceLocation.withDefaultNamespace("toast/advancement");

    /** Heading colour — vanilla's red. */
    private static final int HEADING_COLOR = 0xFFFF5555;
    /** Line colour — vanilla's light grey. */
    private static final int REASON_COLOR = 0xFFAAAAAA;

    /** Text x, clear of the live headpiece icon drawn at the left. */
    private static final int TEXT_X = 30;

    /** How long the toast stays up. */
    private static final long DISPLAY_MILLIS = 5_000L;

    private final Reason reason;

    /**
     * The reason must be non-null, because render reads its key on every frame.
     */
    public LiveStreamEndedToast(Reason reason) {
        this.reason = reason;
    }

    @Override
    public Visibility render(GuiGraphics graphics, ToastComponent toastComponent, long timeSinceLastVisible) {
        // The background fills the whole toast; the text rows at y 7 and 18 sit inside that box.
        graphics.blitSprite(BACKGROUND_SPRITE, 0, 0, width(), height());

        Font font = toastComponent.getMinecraft().font;
        graphics.drawString(font, Component.translatable(TITLE_KEY), TEXT_X, 7, HEADING_COLOR, false);
        graphics.drawString(font, Component.translatable(this.reason.key), TEXT_X, 18, REASON_COLOR, false);

        // The icon at x 8 stays left of TEXT_X, so the text never overlaps it.
        graphics.renderFakeItem(new ItemStack(ModItems.LIVE_HEADPIECE.get()), 8, 8);

        // The timeout scales with the notification display-time multiplier, so a multiplier of 2.0
        // keeps the toast up for 10 000 ms.
        return timeSinceLastVisible >= DISPLAY_MILLIS * toastComponent.getNotificationDisplayTimeMultiplier()
                ? Visibility.HIDE
                : Visibility.SHOW;
    }
}
