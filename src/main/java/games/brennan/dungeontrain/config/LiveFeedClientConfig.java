/*
 * Declares the live feed's client options on one builder (live chat, the name-tag choice,
 * streaming and the HUD on the stream) and gives each a read method. The entry point registers the
 * built SPEC under its own file name. Streaming defaults to off, so a player goes live only after
 * turning it on, and live chat and the HUD default to on.
 */
package games.brennan.dungeontrain.config;

import net.neoforged.neoforge.common.ModConfigSpec;

/** Client settings of the live feed. */
public final class LiveFeedClientConfig {

    /** Which name rides on the stream's name tag. */
    public enum NameTag { MINECRAFT, DISCORD, NONE }

    private static final ModConfigSpec.Builder BUILDER = new ModConfigSpec.Builder();

    private static final ModConfigSpec.BooleanValue LIVE_CHAT = BUILDER
            .comment("Show the live feed's chat, and send what you type to it.")
            .define("liveChat", true);

    private static final ModConfigSpec.EnumValue<NameTag> STREAM_NAME_TAG = BUILDER
            .comment("The name tag on your stream: MINECRAFT, DISCORD or NONE.")
            .defineEnum("streamNameTag", NameTag.MINECRAFT);

    private static final ModConfigSpec.BooleanValue STREAM = BUILDER
            .comment("Go live while in a world.")
            .define("stream", false);

    private static final ModConfigSpec.BooleanValue STREAM_GUI = BUILDER
            .comment("Put the HUD on the stream.")
            .define("streamGui", true);

    /**
     * Must stay after every define, because static fields initialize in text order and the spec is
     * built from whatever the builder holds at this point.
     */
    public static final ModConfigSpec SPEC = BUILDER.build();

    private LiveFeedClientConfig() {}

    /** Whether live chat is on. */
    public static boolean liveChat() { return LIVE_CHAT.get(); }

    /** The chosen name tag. */
    public static NameTag streamNameTag() { return STREAM_NAME_TAG.get(); }

    /** Whether to stream while in a world. */
    public static boolean stream() { return STREAM.get(); }

    /** Whether the HUD is on the stream. */
    public static boolean streamGui() { return STREAM_GUI.get(); }
}
