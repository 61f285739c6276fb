/*
 * Keeps a random 256-byte signature for each relay sequence number handed to a chat line, so that
 * line can be found and removed later; sign stores one, take removes it once, clear forgets all.
 */
package games.brennan.dungeontrain.client.live;

import java.util.HashMap;
import java.util.Map;
import java.util.Random;

import net.minecraft.network.chat.MessageSignature;

import org.jetbrains.annotations.Nullable;

/**
 * The signatures of the relay lines shown in chat, by relay seq, so that a line deleted on the
 * relay can be removed from the chat. The signatures are random: they only name a message.
 */
final class LiveChatSignatures {

    /** The game's signature size. */
    private static final int BYTES = 256;

    /**
     * Not synchronized, so it must be used from one thread; an entry stays until take or clear, so
     * lines that are never deleted keep their entries.
     */
    private final Map<Long, MessageSignature> bySeq = new HashMap<>();
    private final Random random = new Random();

    /** A fresh signature for the line {@code seq}, kept until taken or cleared. */
    MessageSignature sign(long seq) {
        byte[] bytes = new byte[BYTES];
        random.nextBytes(bytes);
        MessageSignature signature = new MessageSignature(bytes);
        // A second sign for the same seq replaces the stored signature, so take then returns only
        // the newer one.
        bySeq.put(seq, signature);
        return signature;
    }

    /** Removes and returns the signature of the line {@code seq}, or {@code null}. */
    @Nullable
    MessageSignature take(long seq) {
        return bySeq.remove(seq);
    }

    void clear() {
        bySeq.clear();
    }
}
