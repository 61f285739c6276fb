/*
 * Builds an underlined, translated chat component that names where a live-feed setting is changed,
 * for messages telling the player how to change it.
 */
package games.brennan.dungeontrain.client.live;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

/** Points the player at where a live-feed setting is changed. */
public final class LiveOptionsCommand {

    private LiveOptionsCommand() {}

    /** The translated settings path under {@code key}, underlined. */
    public static MutableComponent pathLink(String key) {
        return Component.translatable(key).withStyle(ChatFormatting.UNDERLINE);
    }
}
