// Stand-in for the game's chat message tags.
package net.minecraft.client;

public record GuiMessageTag(String text) {
    public static GuiMessageTag system() { return new GuiMessageTag("system"); }

    public static GuiMessageTag systemSinglePlayer() { return new GuiMessageTag("system"); }
}
