// Stand-in for the game's item type.
package net.minecraft.world.item;

public class Item {
    public Item(Properties properties) {}

    public static class Properties {
        /**
         * The size is ignored here, while the game keeps it as the stack limit.
         */
        public Properties stacksTo(int maxStackSize) { return this; }
    }
}
