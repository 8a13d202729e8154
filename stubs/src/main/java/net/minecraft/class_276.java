// Stand-in for Minecraft's net.minecraft.client.gl.Framebuffer (intermediary class_276).
package net.minecraft;

/** A framebuffer, reduced to its size (screenshots are written at this size). */
public class class_276 {
    public int width;
    public int height;

    public class_276(int width, int height) {
        this.width = width;
        this.height = height;
    }
}
