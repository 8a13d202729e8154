// Stand-in for Minecraft's net.minecraft.client.util.Window (intermediary class_1041).
package net.minecraft;

/** The game window, reduced to the GLFW handle the host created. */
public class class_1041 {
    private final long handle;

    public class_1041(long handle) {
        this.handle = handle;
    }

    /** getHandle */
    public long method_4490() {
        return handle;
    }
}
