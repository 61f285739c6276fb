// Stand-in for the game's render state: the projection, its vertex sorting and the model-view stack.
package com.mojang.blaze3d.systems;

import com.mojang.blaze3d.vertex.VertexSorting;

import org.joml.Matrix4f;
import org.joml.Matrix4fStack;

public final class RenderSystem {
    private static final Matrix4f projection = new Matrix4f();
    private static VertexSorting sorting = VertexSorting.DISTANCE_TO_ORIGIN;
    private static final Matrix4fStack modelViewStack = new Matrix4fStack(16);

    private RenderSystem() {}

    public static Matrix4f getProjectionMatrix() { return projection; }

    public static VertexSorting getVertexSorting() { return sorting; }

    public static Matrix4fStack getModelViewStack() { return modelViewStack; }

    public static void setProjectionMatrix(Matrix4f matrix, VertexSorting vertexSorting) {
        projection.set(matrix);
        sorting = vertexSorting;
    }

    /**
     * Empty here, while in the game this applies the top of the model-view stack to later drawing.
     */
    public static void applyModelViewMatrix() {}
}
