// Stand-in for Fabric Loader's net.fabricmc.api.ClientModInitializer.
package net.fabricmc.api;

/** A mod's "client" entrypoint, run only on the client. */
public interface ClientModInitializer {
    void onInitializeClient();
}
