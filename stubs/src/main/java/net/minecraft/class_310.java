// Stand-in for Minecraft's net.minecraft.client.MinecraftClient (intermediary class_310).
package net.minecraft;

import java.io.File;
import java.util.function.BiConsumer;

/** The client singleton: the host builds it, fills in world/player/window/server and drives it. */
public class class_310 {
    private static class_310 instance;

    public class_638 field_1687; // world, null at the menu
    public class_746 field_1724; // player, null at the menu
    public final class_315 field_1690 = new class_315(); // options
    public final File field_1697; // runDirectory
    public class_437 field_1755; // currentScreen

    /** Set by the host once it has created the GLFW window. */
    public class_1041 window;
    public class_276 framebuffer = new class_276(854, 480);
    public final class_918 itemRenderer = new class_918();
    /** The integrated server of the open save, or null. */
    public class_1132 server;
    /** Loads a save by name; may run the cancel callback when it fails. */
    public BiConsumer<String, Runnable> worldLoader;
    /** Set by scheduleStop(); the host loop ends when it sees it. */
    public volatile boolean stopRequested;

    /** Creates the client and makes it the one getInstance() returns. */
    public class_310(File runDirectory) {
        this.field_1697 = runDirectory;
        instance = this;
    }

    /** getInstance */
    public static class_310 method_1551() {
        return instance;
    }

    /** setScreen */
    public void method_1507(class_437 screen) {
        field_1755 = screen;
    }

    /** getWindow */
    public class_1041 method_22683() {
        return window;
    }

    /** getFramebuffer */
    public class_276 method_1522() {
        return framebuffer;
    }

    /** getItemRenderer */
    public class_918 method_1480() {
        return itemRenderer;
    }

    /** getServer */
    public class_1132 method_1576() {
        return server;
    }

    /** createIntegratedServerLoader */
    public class_7196 method_41735() {
        return new class_7196(worldLoader);
    }

    /** scheduleStop */
    public void method_1592() {
        stopRequested = true;
    }
}
