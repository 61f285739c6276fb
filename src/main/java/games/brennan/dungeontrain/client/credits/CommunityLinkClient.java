/*
 * Turns the relay's link answer for a player id into a Status record, decoding the body with
 * LiveFeedClient.json and falling back to an unlinked Status.
 */
package games.brennan.dungeontrain.client.credits;

import games.brennan.dungeontrain.net.relay.LiveFeedClient;

import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import org.jetbrains.annotations.Nullable;

/** Asks the relay whether a player's account is linked to a Discord account. */
public final class CommunityLinkClient {

    /** The link: whether there is one, and the Discord name. */
    public record Status(boolean linked, @Nullable String discordName) {}

    private CommunityLinkClient() {}

    /** The link of the player {@code uuid}; a failed or malformed answer reads as unlinked. */
    public static CompletableFuture<Status> fetch(UUID uuid) {
        // Only a non-2xx or unparseable answer maps to the unlinked default; a transport failure
        // still completes the returned future exceptionally.
        return LiveFeedClient.link(uuid)
                .thenApply(r -> LiveFeedClient.json(r, Status.class, new Status(false, null)));
    }
}
