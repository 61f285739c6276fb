package games.brennan.dungeontrain.client.live;

/**
 * Where in the frame a stream frame grab happens. Pure decision, kept here so
 * the point table is testable without a game frame.
 */
public final class StreamCapture {

    /** Where a frame's grab happens, if at all. */
    public enum Point {
        /** Grab before the GUI layer. */
        BEFORE_GUI,
        /** Grab before the chat. */
        BEFORE_CHAT,
        /** Grab after the GUI layer. */
        AFTER_GUI,
        /** Grab at the end of the frame. */
        FRAME_END,
        /** No grab. */
        SKIP
    }

    private StreamCapture() {}

    /**
     * Whether the chat reaches the stream: only when stream chat is on and the
     * session is not a kid session.
     */
    public static boolean chatShown(boolean streamChat, boolean kid) {
        return streamChat && !kid;
    }

    /**
     * The capture point for a frame. With a screen open this defers to
     * {@link #previewPoint}; otherwise no GUI grabs before the GUI, a hidden chat
     * grabs before the chat unless the GUI is hidden, and everything else grabs
     * at the frame's end.
     */
    public static Point point(boolean gui, boolean chatShown, boolean screenOpen, boolean hidden) {
        // With a screen open the hidden flag is ignored, and the result is never FRAME_END.
        if (screenOpen) return previewPoint(gui, chatShown);
        // A frame without GUI is checked first, so it grabs before the GUI whatever the chat
        // state.
        if (!gui) return Point.BEFORE_GUI;
        // When hidden is set, a chat that is not shown does not force an early grab, so the frame
        // falls through to FRAME_END.
        if (!chatShown && !hidden) return Point.BEFORE_CHAT;
        return Point.FRAME_END;
    }

    /**
     * The capture point while a screen is open: before the GUI without GUI,
     * before the chat without chat, otherwise after the GUI.
     */
    public static Point previewPoint(boolean gui, boolean chatShown) {
        if (!gui) return Point.BEFORE_GUI;
        if (!chatShown) return Point.BEFORE_CHAT;
        return Point.AFTER_GUI;
    }
}
