// Stand-in for NeoForge's deferred item holder: created once, on first use.
package net.neoforged.neoforge.registries;

import java.util.function.Supplier;

import net.minecraft.world.item.Item;

public class DeferredItem<T extends Item> implements Supplier<T> {
    private final Supplier<? extends T> factory;
    private T item;

    DeferredItem(Supplier<? extends T> factory) { this.factory = factory; }

    @Override
    public synchronized T get() {
        // The item is built on the first call, unlike NeoForge, which throws if the holder is read
        // before registration.
        if (item == null) item = factory.get();
        return item;
    }
}
