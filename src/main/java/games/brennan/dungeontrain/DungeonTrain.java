/*
 * Boots the mod: the loader calls the constructor once with the mod event bus, and it attaches the
 * item register and two client config files. relayBaseUrl gives every relay request its root and
 * reads the system property on each call, so changing the property redirects later requests.
 */
package games.brennan.dungeontrain;

import games.brennan.dungeontrain.config.ClientDisplayConfig;
import games.brennan.dungeontrain.config.LiveFeedClientConfig;
import games.brennan.dungeontrain.registry.ModItems;

import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.config.ModConfig;

/**
 * The mod's entry point: registers its items and its client settings. The live-feed parts
 * subscribe themselves through {@code @EventBusSubscriber}.
 */
@Mod("dungeontrain")
public final class DungeonTrain {

    public DungeonTrain(IEventBus modBus, ModContainer container) {
        ModItems.ITEMS.register(modBus);
        // Two CLIENT configs with separate file names, so display settings and live-feed settings
        // are saved in different files.
        container.registerConfig(ModConfig.Type.CLIENT, ClientDisplayConfig.SPEC, "dungeontrain-display.toml");
        container.registerConfig(ModConfig.Type.CLIENT, LiveFeedClientConfig.SPEC, "dungeontrain-live.toml");
    }

    /** The feed relay's base URL; the system property {@code dungeontrain.relay} points it elsewhere. */
    public static String relayBaseUrl() {
        return System.getProperty("dungeontrain.relay", "http://localhost:8787");
    }
}
