// Stand-in for the game's GUI drawing: fills paint the bound framebuffer, text is recorded, not drawn.
package net.minecraft.client.gui;

import static org.lwjgl.opengl.GL11C.*;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

public class GuiGraphics {
    public final List<String> drawn = new ArrayList<>();
    private final PoseStack pose = new PoseStack();

    public GuiGraphics(Minecraft minecraft, MultiBufferSource.BufferSource bufferSource) {}

    public PoseStack pose() { return pose; }

    /**
     * Writes the colour, alpha included, straight into the scissored rectangle, ignoring the pose
     * and blending, while the game draws a transformed, blended quad.
     */
    public void fill(int x1, int y1, int x2, int y2, int color) {
        if (x2 <= x1 || y2 <= y1) return;
        int[] viewport = new int[4];
        glGetIntegerv(GL_VIEWPORT, viewport);
        // GUI y runs down from the top, GL's up from the bottom.
        glEnable(GL_SCISSOR_TEST);
        glScissor(x1, viewport[3] - y2, x2 - x1, y2 - y1);
        glClearColor((color >> 16 & 0xFF) / 255f, (color >> 8 & 0xFF) / 255f, (color & 0xFF) / 255f, (color >>> 24) / 255f);
        glClear(GL_COLOR_BUFFER_BIT);
        glDisable(GL_SCISSOR_TEST);
    }

    public int drawString(Font font, Component text, int x, int y, int color, boolean dropShadow) {
        drawn.add(text.getString());
        return x + font.width(text);
    }

    public void blitSprite(ResourceLocation sprite, int x, int y, int width, int height) {}

    public void renderFakeItem(ItemStack stack, int x, int y) {}

    public void flush() {}
}
