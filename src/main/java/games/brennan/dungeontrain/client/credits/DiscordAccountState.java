/*
 * Caches the current player's link status in a volatile static field; refresh fetches it for the
 * profile id and writes the result on the client thread before running the callback.
 */
package games.brennan.dungeontrain.client.credits;

import net.minecraft.client.Minecraft;

import org.jetbrains.annotations.Nullable;

/** This player's Discord link, as last fetched. */
public final class DiscordAccountState {

    @Nullable private static volatile CommunityLinkClient.Status status;

    private DiscordAccountState() {}

    /** The last fetched link, or {@code null} before the first fetch. */
    @Nullable
    public static CommunityLinkClient.Status status() { return status; }

    /** Fetches the link, stores it, then runs {@code onDone} on the client thread. */
    public static void refresh(Runnable onDone) {
        Minecraft mc = Minecraft.getInstance();
        CommunityLinkClient.fetch(mc.getUser().getProfileId())
                .thenAcceptAsync(s -> {
                    status = s;
                    onDone.run();
                }, mc);
    }
}
