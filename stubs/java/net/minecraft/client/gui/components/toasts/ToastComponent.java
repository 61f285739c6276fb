// Stand-in for the game's toast area: renders each added toast once and prints its text.
package net.minecraft.client.gui.components.toasts;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;

public class ToastComponent {
    public final List<String> shown = new ArrayList<>();
    private final Minecraft minecraft;

    public ToastComponent(Minecraft minecraft) { this.minecraft = minecraft; }

    public Minecraft getMinecraft() { return minecraft; }

    public double getNotificationDisplayTimeMultiplier() { return 1.0; }

    /**
     * Renders the toast once, at time zero, straight away, while the game queues toasts and
     * redraws them each frame.
     */
    public void addToast(Toast toast) {
        GuiGraphics graphics = new GuiGraphics(minecraft, minecraft.renderBuffers().bufferSource());
        toast.render(graphics, this, 0L);
        String text = String.join(" | ", graphics.drawn);
        shown.add(text);
        System.out.println("[TOAST] " + text);
    }
}
