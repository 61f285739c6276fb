/*
 * Holds the mod's deferred item register, which the entry point attaches to the mod bus, and its
 * single entry, the live headpiece: an item limited to one per stack that equips to the head slot
 * through Equipable. The supplier creates the item when the register fires, so
 * LIVE_HEADPIECE.get() works only after registration.
 */
package games.brennan.dungeontrain.registry;

import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.Equipable;
import net.minecraft.world.item.Item;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

/** The mod's items. */
public final class ModItems {

    public static final DeferredRegister.Items ITEMS = DeferredRegister.createItems("dungeontrain");

    /** The relay display: worn on the head, it shows whoever is live on the feed relay. */
    public static final DeferredItem<Item> LIVE_HEADPIECE = ITEMS.register("live_headpiece",
            () -> new HeadpieceItem(new Item.Properties().stacksTo(1)));

    private ModItems() {}

    /** An item that goes in the head slot. */
    private static final class HeadpieceItem extends Item implements Equipable {
        HeadpieceItem(Properties properties) { super(properties); }

        @Override
        public EquipmentSlot getEquipmentSlot() { return EquipmentSlot.HEAD; }
    }
}
