// Stand-in for NeoForge's GUI layer render events.
package net.neoforged.neoforge.client.event;

import net.minecraft.resources.ResourceLocation;
import net.neoforged.bus.api.Event;

public abstract class RenderGuiLayerEvent extends Event {
    private final ResourceLocation name;

    protected RenderGuiLayerEvent(ResourceLocation name) { this.name = name; }

    public ResourceLocation getName() { return name; }

    /**
     * This Pre is not cancellable here, unlike NeoForge, where cancelling Pre skips drawing the
     * layer.
     */
    public static class Pre extends RenderGuiLayerEvent {
        public Pre(ResourceLocation name) { super(name); }
    }
}
