/*
 * Adds grab durations to static counters and, on every 600th grab, logs the count, the mean and
 * the max in microseconds plus the skipped grabs, then zeroes every counter for the next window.
 */
package games.brennan.dungeontrain.client.live;

import com.mojang.logging.LogUtils;

import org.slf4j.Logger;

/** Grab timing of the stream, logged as one summary line per {@link #WINDOW} grabs. Render thread only. */
final class LivePerfStats {

    private static final Logger LOGGER = LogUtils.getLogger();

    /** About half a minute at 20 frames a second. */
    private static final int WINDOW = 600;

    private static int grabs;
    private static int skipped;
    private static long totalNs;
    private static long maxNs;

    private LivePerfStats() {}

    static void grab(long nanos) {
        grabs++;
        totalNs += nanos;
        maxNs = Math.max(maxNs, nanos);
        if (grabs < WINDOW) return;
        LOGGER.info("[DungeonTrain] stream grabs: {}, avg {} us, max {} us, {} skipped (ring full)",
                grabs, totalNs / grabs / 1_000, maxNs / 1_000, skipped);
        grabs = 0;
        skipped = 0;
        totalNs = 0;
        maxNs = 0;
    }

    static void grabSkipped() {
        skipped++;
    }
}
