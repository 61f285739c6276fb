// Stand-in for the game's off-screen render target.
package com.mojang.blaze3d.pipeline;

public class TextureTarget extends RenderTarget {
    /**
     * useDepth and clearError are ignored here, so no depth buffer is made even when useDepth is
     * true.
     */
    public TextureTarget(int width, int height, boolean useDepth, boolean clearError) {
        createBuffers(width, height);
    }
}
