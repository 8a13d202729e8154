// Stand-in for Fabric Loader's net.fabricmc.loader.impl.ModContainerImpl.
package net.fabricmc.loader.impl;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.fabricmc.api.EnvType;
import net.fabricmc.loader.api.ModContainer;
import net.fabricmc.loader.api.Version;
import net.fabricmc.loader.api.metadata.ModMetadata;

/** A mod found on the class path, as read from its fabric.mod.json. */
public final class ModContainerImpl implements ModContainer, ModMetadata {
    private final String id;
    private final String name;
    private final String version;
    private final Map<String, List<String>> entrypoints = new LinkedHashMap<>();
    private final Map<String, EnvType> mixinConfigs = new LinkedHashMap<>();

    ModContainerImpl(JsonObject json) {
        id = json.get("id").getAsString();
        name = json.has("name") ? json.get("name").getAsString() : id;
        version = json.get("version").getAsString();
        if (json.has("entrypoints")) {
            for (Map.Entry<String, JsonElement> e : json.getAsJsonObject("entrypoints").entrySet()) {
                List<String> classes = new ArrayList<>();
                // An entrypoint is a class name, or an object whose "value" is one.
                for (JsonElement el : e.getValue().getAsJsonArray()) {
                    classes.add(el.isJsonObject() ? el.getAsJsonObject().get("value").getAsString() : el.getAsString());
                }
                entrypoints.put(e.getKey(), classes);
            }
        }
        if (json.has("mixins")) {
            // A mixin config is a resource name, or an object {"config", "environment"}; null side = both.
            for (JsonElement el : json.getAsJsonArray("mixins")) {
                if (el.isJsonObject()) {
                    JsonObject o = el.getAsJsonObject();
                    String env = o.has("environment") ? o.get("environment").getAsString() : "*";
                    mixinConfigs.put(o.get("config").getAsString(), env.equals("client") ? EnvType.CLIENT
                            : env.equals("server") ? EnvType.SERVER : null);
                } else {
                    mixinConfigs.put(el.getAsString(), null);
                }
            }
        }
    }

    @Override
    public ModMetadata getMetadata() {
        return this;
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public Version getVersion() {
        return () -> version;
    }

    /** Entrypoint class names under a key such as "main" or "client". */
    public List<String> getEntrypoints(String key) {
        return entrypoints.getOrDefault(key, List.of());
    }

    /** Mixin config resource names, each with the side it is limited to (null = both). */
    public Map<String, EnvType> getMixinConfigs() {
        return mixinConfigs;
    }
}
