// Stand-in for the game's namespaced ids.
package net.minecraft.resources;

/**
 * No characters are checked here, unlike the game, which rejects an invalid namespace or path.
 */
public record ResourceLocation(String namespace, String path) {
    public static ResourceLocation withDefaultNamespace(String path) { return new ResourceLocation("minecraft", path); }
}
