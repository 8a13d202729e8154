// Stand-in for Minecraft's net.minecraft.text.TextCodecs (intermediary class_8824).
package net.minecraft;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.JsonOps;

/** Text codecs: a literal text is the JSON object {"text": "..."} (plus "color" when coloured). */
public final class class_8824 {
    public static final Codec<class_2561> field_46597 = new Codec<>() {
        @Override
        public DataResult<JsonElement> encodeStart(JsonOps ops, class_2561 text) {
            JsonObject json = new JsonObject();
            json.addProperty("text", text.getString());
            if (text instanceof class_5250 t && t.formatting() != null) json.addProperty("color", t.formatting().method_537());
            return DataResult.success(json);
        }

        // Unlike the game's codec, this parse keeps only "text", dropping "extra" and all style
        // such as colour, and fails on arrays, which the game reads.
        @Override
        public DataResult<class_2561> parse(JsonOps ops, JsonElement json) {
            if (json != null && json.isJsonPrimitive()) return DataResult.success(class_2561.method_43470(json.getAsString()));
            if (json != null && json.isJsonObject() && json.getAsJsonObject().has("text")) {
                return DataResult.success(class_2561.method_43470(json.getAsJsonObject().get("text").getAsString()));
            }
            return DataResult.error(() -> "Not a text component: " + json);
        }
    };

    private class_8824() {}
}
