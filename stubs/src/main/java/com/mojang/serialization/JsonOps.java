// Stand-in for Mojang's com.mojang.serialization.JsonOps (DataFixerUpper).
package com.mojang.serialization;

/** Marker for "encode to / decode from Gson JSON"; codecs here only know this format. */
public final class JsonOps {
    public static final JsonOps INSTANCE = new JsonOps();

    private JsonOps() {}
}
