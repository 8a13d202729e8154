// Stand-in for Minecraft's net.minecraft.client.render.OverlayTexture (intermediary class_4608).
package net.minecraft;

/** Overlay texture coordinates. */
public final class class_4608 {
    /** DEFAULT_UV: packed (u 0, v 10), the game's "no overlay" value. */
    public static final int field_21444 = 10 << 16;

    private class_4608() {}
}
