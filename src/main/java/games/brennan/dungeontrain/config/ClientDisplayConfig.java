/*
 * Declares one client boolean, kid mode, off by default, and builds the spec that the entry point
 * registers; isKidMode reads the loaded value, which LiveStreamController passes into the
 * chat-visibility choice.
 */
package games.brennan.dungeontrain.config;

import net.neoforged.neoforge.common.ModConfigSpec;

/** Client display settings. */
public final class ClientDisplayConfig {

    private static final ModConfigSpec.Builder BUILDER = new ModConfigSpec.Builder();

    private static final ModConfigSpec.BooleanValue KID_MODE = BUILDER
            .comment("Kid mode: no live chat, and no name on the stream.")
            .define("kidMode", false);

    public static final ModConfigSpec SPEC = BUILDER.build();

    private ClientDisplayConfig() {}

    /** Whether this is a kid session. */
    public static boolean isKidMode() { return KID_MODE.get(); }
}
