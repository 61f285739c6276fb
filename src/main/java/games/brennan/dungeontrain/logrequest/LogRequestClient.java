/*
 * Handles a relay log request on the client: each id is accepted once, the game's latest.log is
 * read off the calling thread and posted to the relay under that id, and the outcome is logged.
 * The answered set is shared across threads and never cleared, so an id stays answered for the
 * whole run.
 */
package games.brennan.dungeontrain.logrequest;

import com.mojang.logging.LogUtils;

import games.brennan.dungeontrain.net.relay.LiveFeedClient;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.Minecraft;

import org.slf4j.Logger;

/** Answers a log request from the live feed by uploading this client's latest log to the relay. */
public final class LogRequestClient {

    private static final Logger LOGGER = LogUtils.getLogger();

    /** Request ids already answered: a request seen again in a later page is not sent twice. */
    private static final Set<String> answered = ConcurrentHashMap.newKeySet();

    private LogRequestClient() {}

    /** Uploads {@code logs/latest.log} under the request {@code id}, once per id, off the client thread. */
    public static void onLiveRequest(String id) {
        // add returns false for a repeat, so an id that shows up again on a later chat page is
        // dropped; it is marked before the upload, so a failed upload is not retried.
        if (!answered.add(id)) return;
        Path log = Minecraft.getInstance().gameDirectory.toPath().resolve("logs").resolve("latest.log");
        CompletableFuture.supplyAsync(() -> {
                    try {
                        // Reads the whole file into memory on the common pool; a missing or
                        // unreadable file fails the chain and ends in the warning below.
                        return Files.readAllBytes(log);
                    } catch (IOException e) {
                        throw new UncheckedIOException(e);
                    }
                })
                .thenCompose(text -> LiveFeedClient.log(id, text))
                .whenComplete((r, t) -> {
                    // t is non-null after a read or transport failure, and r is then null;
                    // otherwise the logged cause is the non-2xx status.
                    if (t != null || !r.ok()) LOGGER.warn("[DungeonTrain] log request {} failed: {}", id, t != null ? t : r.status());
                    else LOGGER.info("[DungeonTrain] log sent for request {}", id);
                });
    }
}
