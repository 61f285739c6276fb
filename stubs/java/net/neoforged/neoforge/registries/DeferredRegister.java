// Stand-in for NeoForge's deferred registers: registering puts the items into the game's item registry.
package net.neoforged.neoforge.registries;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Supplier;

import net.minecraft.world.item.Item;
import net.neoforged.bus.api.IEventBus;

public class DeferredRegister<T> {
    public static Items createItems(String modid) { return new Items(); }

    public static class Items extends DeferredRegister<Item> {
        public static final Map<String, Item> REGISTRY = new LinkedHashMap<>();
        private final Map<String, DeferredItem<?>> entries = new LinkedHashMap<>();

        public <I extends Item> DeferredItem<I> register(String name, Supplier<? extends I> factory) {
            DeferredItem<I> item = new DeferredItem<>(factory);
            entries.put(name, item);
            return item;
        }

        /**
         * Every item is built and stored at once, unlike NeoForge, which waits for its registry
         * event on the bus.
         */
        public void register(IEventBus bus) { entries.forEach((name, item) -> REGISTRY.put(name, item.get())); }
    }
}
