// Stand-in for Fabric Loader's net.fabricmc.loader.api.FabricLoader.
package net.fabricmc.loader.api;

import java.nio.file.Path;
import java.util.Optional;

import net.fabricmc.api.EnvType;
import net.fabricmc.loader.impl.FabricLoaderImpl;

/** The loader as mods see it: directories, loaded mods, side. */
public interface FabricLoader {
    static FabricLoader getInstance() {
        return FabricLoaderImpl.INSTANCE;
    }

    /** The game directory's "config" folder, created if missing. */
    Path getConfigDir();

    Path getGameDir();

    Optional<ModContainer> getModContainer(String id);

    EnvType getEnvironmentType();
}
