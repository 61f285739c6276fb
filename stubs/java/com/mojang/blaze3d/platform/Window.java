// Stand-in for the game's window: a hidden GLFW window with a GL 3.2 core context.
package com.mojang.blaze3d.platform;

import static org.lwjgl.glfw.GLFW.*;

import org.lwjgl.opengl.GL;

public final class Window {
    public Window(int width, int height) {
        if (!glfwInit()) throw new IllegalStateException("GLFW could not start");
        glfwWindowHint(GLFW_VISIBLE, GLFW_FALSE);
        glfwWindowHint(GLFW_CONTEXT_VERSION_MAJOR, 3);
        glfwWindowHint(GLFW_CONTEXT_VERSION_MINOR, 2);
        glfwWindowHint(GLFW_OPENGL_PROFILE, GLFW_OPENGL_CORE_PROFILE);
        glfwWindowHint(GLFW_OPENGL_FORWARD_COMPAT, GLFW_TRUE);
        long handle = glfwCreateWindow(width, height, "Minecraft", 0L, 0L);
        if (handle == 0L) throw new IllegalStateException("no GL 3.2 core context");
        glfwMakeContextCurrent(handle);
        GL.createCapabilities();
    }

    /**
     * Always 2.0 here, while the game's scale follows the window size and the GUI scale option.
     */
    public double getGuiScale() { return 2.0; }
}
