// Stand-in for the game's GL state wrapper.
package com.mojang.blaze3d.platform;

import org.lwjgl.opengl.GL30C;

public final class GlStateManager {
    private GlStateManager() {}

    /**
     * Calls GL directly with no render-thread assertion, which the game's version makes.
     */
    public static void _glBindFramebuffer(int target, int framebuffer) { GL30C.glBindFramebuffer(target, framebuffer); }

    public static void _pixelStore(int name, int value) { GL30C.glPixelStorei(name, value); }
}
