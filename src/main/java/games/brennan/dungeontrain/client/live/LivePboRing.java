/*
 * Tracks which slots of a fixed-size ring are busy: issue hands out slots round-robin and queues
 * them, collect frees finished slots from the oldest forward, and drain frees everything left.
 */
package games.brennan.dungeontrain.client.live;

import java.util.ArrayDeque;
import java.util.function.IntConsumer;
import java.util.function.IntPredicate;

/**
 * The slot bookkeeping of the readback ring: slots are issued in ring order and retired oldest
 * first, so the slots in flight always follow each other.
 */
final class LivePboRing {

    private final int size;
    private final ArrayDeque<Integer> inFlight = new ArrayDeque<>();
    private int next;

    LivePboRing(int size) {
        this.size = size;
    }

    /** Claims the next slot in ring order, or -1 while every slot is in flight. */
    int issue() {
        // A full ring returns -1 and the caller must skip this grab; with size 3 and slots 0, 1
        // and 2 in flight, nothing new is issued until slot 0 retires.
        if (inFlight.size() == size) return -1;
        int slot = next;
        next = (next + 1) % size;
        inFlight.add(slot);
        return slot;
    }

    /** Retires in-flight slots oldest first while finished, releasing each; the newest retired, or -1. */
    int collect(IntPredicate finished, IntConsumer release) {
        int newest = -1;
        // Stops at the first unfinished slot even when later ones are done, so slots retire in
        // issue order; with 0, 1 and 2 in flight and only 0 and 1 finished, it retires 0 then 1
        // and returns 1.
        while (!inFlight.isEmpty() && finished.test(inFlight.peek())) {
            newest = inFlight.poll();
            release.accept(newest);
        }
        return newest;
    }

    /** Releases every slot still in flight. */
    void drain(IntConsumer release) {
        while (!inFlight.isEmpty()) release.accept(inFlight.poll());
    }
}
