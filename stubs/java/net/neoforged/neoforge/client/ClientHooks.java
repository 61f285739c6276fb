// Stand-in for NeoForge's client hooks.
package net.neoforged.neoforge.client;

public final class ClientHooks {
    private ClientHooks() {}

    public static float getGuiFarPlane() { return 11_000f; }
}
