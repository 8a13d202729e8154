// Stand-in for Fabric Loader's net.fabricmc.api.EnvType.
package net.fabricmc.api;

/** Which side the game runs as. */
public enum EnvType {
    CLIENT,
    SERVER
}
