// Stand-in for Minecraft's net.minecraft.client.network.ClientPlayNetworkHandler (intermediary class_634).
package net.minecraft;

import java.util.function.Consumer;

/** The client's connection; chat commands go to a host-settable sink. */
public class class_634 {
    /** Receives each command without its leading slash, e.g. "time set 1000". */
    public Consumer<String> commandSink = command -> {};

    /** sendChatCommand */
    public void method_45730(String command) {
        commandSink.accept(command);
    }
}
