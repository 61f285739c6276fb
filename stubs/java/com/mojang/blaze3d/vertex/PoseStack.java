// Stand-in for the game's pose stack; the stand-in draws no text, so poses are not applied.
package com.mojang.blaze3d.vertex;

public class PoseStack {
    public void pushPose() {}

    public void popPose() {}

    public void translate(float x, float y, float z) {}

    public void scale(float x, float y, float z) {}
}
