// Stand-in for NeoForge's GUI render events.
package net.neoforged.neoforge.client.event;

import net.neoforged.bus.api.Event;

public abstract class RenderGuiEvent extends Event {
    /**
     * These events carry no GuiGraphics or partial tick here, unlike NeoForge's.
     */
    public static class Pre extends RenderGuiEvent {}

    public static class Post extends RenderGuiEvent {}
}
