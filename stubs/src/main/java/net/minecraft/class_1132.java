// Stand-in for Minecraft's net.minecraft.server.integrated.IntegratedServer (intermediary class_1132).
package net.minecraft;

import java.nio.file.Path;

import net.minecraft.server.MinecraftServer;

/** The server inside a client (single player). */
public class class_1132 extends MinecraftServer {
    public class_1132(Path worldDir) {
        super(worldDir);
    }
}
