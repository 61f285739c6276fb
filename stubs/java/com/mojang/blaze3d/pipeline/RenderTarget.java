// Stand-in for the game's render target: a real GL framebuffer with an RGBA8 colour texture.
package com.mojang.blaze3d.pipeline;

import static org.lwjgl.opengl.GL30C.*;

public abstract class RenderTarget {
    public int width;
    public int height;
    public int frameBufferId;
    protected int colorTextureId;

    /**
     * Builds only a colour attachment, while the game's render target can also carry a depth
     * buffer.
     */
    protected void createBuffers(int width, int height) {
        this.width = width;
        this.height = height;
        colorTextureId = glGenTextures();
        glBindTexture(GL_TEXTURE_2D, colorTextureId);
        glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_MIN_FILTER, GL_LINEAR);
        glTexImage2D(GL_TEXTURE_2D, 0, GL_RGBA8, width, height, 0, GL_RGBA, GL_UNSIGNED_BYTE, 0L);
        frameBufferId = glGenFramebuffers();
        glBindFramebuffer(GL_FRAMEBUFFER, frameBufferId);
        glFramebufferTexture2D(GL_FRAMEBUFFER, GL_COLOR_ATTACHMENT0, GL_TEXTURE_2D, colorTextureId, 0);
        glBindFramebuffer(GL_FRAMEBUFFER, 0);
    }

    public void bindWrite(boolean setViewport) {
        glBindFramebuffer(GL_FRAMEBUFFER, frameBufferId);
        if (setViewport) glViewport(0, 0, width, height);
    }

    public void destroyBuffers() {
        glDeleteFramebuffers(frameBufferId);
        glDeleteTextures(colorTextureId);
    }
}
