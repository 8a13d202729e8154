// Stand-in for Fabric Loader's net.fabricmc.api.ModInitializer.
package net.fabricmc.api;

/** A mod's "main" entrypoint, run on both client and server. */
public interface ModInitializer {
    void onInitialize();
}
