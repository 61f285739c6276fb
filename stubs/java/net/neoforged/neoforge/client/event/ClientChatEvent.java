// Stand-in for NeoForge's typed-chat event.
package net.neoforged.neoforge.client.event;

import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.ICancellableEvent;

public class ClientChatEvent extends Event implements ICancellableEvent {
    /**
     * The message is final here, while NeoForge's event lets a listener replace it with
     * setMessage.
     */
    private final String message;

    public ClientChatEvent(String message) { this.message = message; }

    public String getMessage() { return message; }
}
