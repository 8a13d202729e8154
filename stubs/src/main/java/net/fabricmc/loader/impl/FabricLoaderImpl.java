// Stand-in for Fabric Loader's net.fabricmc.loader.impl.FabricLoaderImpl.
package net.fabricmc.loader.impl;

import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.api.EnvType;
import net.fabricmc.api.ModInitializer;
import net.fabricmc.loader.api.FabricLoader;
import net.fabricmc.loader.api.ModContainer;

/**
 * The host's loader: finds every fabric.mod.json on the class path and runs the mods' entrypoints.
 * The side is the system property {@code fabric.side} (client|server, default client), which the host
 * must set before any game class loads (the mixin agent reads it when it patches a class).
 */
public final class FabricLoaderImpl implements FabricLoader {
    public static final FabricLoaderImpl INSTANCE = new FabricLoaderImpl();

    private static volatile Path gameDir = Path.of("").toAbsolutePath();

    private List<ModContainerImpl> mods;
    private final Set<String> invoked = new HashSet<>();

    private FabricLoaderImpl() {
    }

    /** Points the game (and its config folder) at another directory, e.g. a test's temp folder. */
    public static void setGameDir(Path dir) {
        gameDir = dir.toAbsolutePath();
    }

    @Override
    public Path getGameDir() {
        return gameDir;
    }

    @Override
    public Path getConfigDir() {
        Path dir = gameDir.resolve("config");
        try {
            Files.createDirectories(dir);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return dir;
    }

    @Override
    public EnvType getEnvironmentType() {
        return "server".equalsIgnoreCase(System.getProperty("fabric.side", "client")) ? EnvType.SERVER : EnvType.CLIENT;
    }

    @Override
    public Optional<ModContainer> getModContainer(String id) {
        return getMods().stream().filter(m -> m.getId().equals(id)).<ModContainer>map(m -> m).findFirst();
    }

    /** Every mod on the class path, read once; a mod id seen twice (classes dir and jar) counts once. */
    public synchronized List<ModContainerImpl> getMods() {
        if (mods == null) {
            List<ModContainerImpl> found = new ArrayList<>();
            Set<String> ids = new HashSet<>();
            try {
                for (URL url : Collections.list(FabricLoaderImpl.class.getClassLoader().getResources("fabric.mod.json"))) {
                    try (Reader in = new InputStreamReader(url.openStream(), StandardCharsets.UTF_8)) {
                        ModContainerImpl mod = new ModContainerImpl(JsonParser.parseReader(in).getAsJsonObject());
                        if (ids.add(mod.getId())) {
                            found.add(mod);
                        }
                    }
                }
            } catch (IOException e) {
                throw new UncheckedIOException("Could not read the mods' fabric.mod.json", e);
            }
            mods = found;
        }
        return mods;
    }

    /**
     * Instantiates and runs every mod's entrypoints under {@code key} ("main" or "client"), once per JVM;
     * later calls with the same key do nothing. Client entrypoints never run on the server side.
     */
    public synchronized void invokeEntrypoints(String key) {
        if (!key.equals("main") && !key.equals("client")) {
            throw new IllegalArgumentException("Unknown entrypoint key " + key);
        }
        if (!invoked.add(key) || (key.equals("client") && getEnvironmentType() == EnvType.SERVER)) {
            return;
        }
        // Without the agent the mixins silently do nothing; say so once.
        if (invoked.size() == 1 && !MixinAgent.isActive()
                && getMods().stream().anyMatch(m -> !m.getMixinConfigs().isEmpty())) {
            System.err.println("[FabricLoader] WARNING: mods declare mixins but the mixin agent is not running;"
                    + " start the JVM with -javaagent:<sapience-stubs jar>");
        }
        for (ModContainerImpl mod : getMods()) {
            for (String className : mod.getEntrypoints(key)) {
                try {
                    Object entrypoint = Class.forName(className, true, FabricLoaderImpl.class.getClassLoader())
                            .getDeclaredConstructor().newInstance();
                    if (key.equals("main")) {
                        ((ModInitializer) entrypoint).onInitialize();
                    } else {
                        ((ClientModInitializer) entrypoint).onInitializeClient();
                    }
                } catch (ReflectiveOperationException | RuntimeException e) {
                    throw new RuntimeException("Could not execute entrypoint stage '" + key
                            + "' due to errors, provided by '" + mod.getId() + "' (" + className + ")", e);
                }
            }
        }
    }
}
