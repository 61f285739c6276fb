// Stand-in for the game's chat HUD: prints each line added or deleted and keeps the shown lines.
package net.minecraft.client.gui.components;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.GuiMessageTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MessageSignature;

public class ChatComponent {
    /**
     * Grows without limit, unlike the game's chat HUD, which keeps at most 100 messages.
     */
    public final List<String> lines = new ArrayList<>();
    private final Map<MessageSignature, String> signed = new LinkedHashMap<>();

    public void addMessage(Component message) {
        lines.add(message.getString());
        System.out.println("[CHAT] " + message.getString());
    }

    public void addMessage(Component message, MessageSignature signature, GuiMessageTag tag) {
        addMessage(message);
        signed.put(signature, message.getString());
    }

    public void deleteMessage(MessageSignature signature) {
        String text = signed.remove(signature);
        if (text != null && lines.remove(text)) System.out.println("[CHAT deleted] " + text);
    }
}
