// Stand-in for Minecraft's net.minecraft.server.integrated.IntegratedServerLoader (intermediary class_7196).
package net.minecraft;

import java.util.function.BiConsumer;

/** Opens a save; the actual loading is whatever handler the host gave the client. */
public class class_7196 {
    private final BiConsumer<String, Runnable> handler;

    public class_7196(BiConsumer<String, Runnable> handler) {
        this.handler = handler;
    }

    /** start: with no handler there is nothing that could load the save, so the load is cancelled. */
    public void method_57784(String levelName, Runnable onCancel) {
        if (handler == null) onCancel.run();
        else handler.accept(levelName, onCancel);
    }
}
