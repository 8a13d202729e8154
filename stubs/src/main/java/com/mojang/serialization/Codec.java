// Stand-in for Mojang's com.mojang.serialization.Codec (DataFixerUpper).
package com.mojang.serialization;

import com.google.gson.JsonElement;

/** Two-way conversion between a value and JSON. */
public interface Codec<A> {
    /** Encodes a value to JSON. */
    DataResult<JsonElement> encodeStart(JsonOps ops, A input);

    /** Decodes a value from JSON. */
    DataResult<A> parse(JsonOps ops, JsonElement input);
}
