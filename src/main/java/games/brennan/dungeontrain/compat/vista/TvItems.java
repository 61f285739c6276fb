/*
 * Tells whether an item stack is the mod's live headpiece; LiveStatusPoller uses this check to
 * decide whether the player is watching.
 */
package games.brennan.dungeontrain.compat.vista;

import games.brennan.dungeontrain.registry.ModItems;

import net.minecraft.world.item.ItemStack;

/** Which items are relay displays, the screens a player watches the live feed on. */
public final class TvItems {

    private TvItems() {}

    /** Whether the stack is a relay display: the live headpiece. */
    public static boolean isTv(ItemStack stack) {
        return stack.is(ModItems.LIVE_HEADPIECE.get());
    }
}
