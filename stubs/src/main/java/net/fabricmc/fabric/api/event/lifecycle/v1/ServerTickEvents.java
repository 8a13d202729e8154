// Stand-in for Fabric API's net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents.
package net.fabricmc.fabric.api.event.lifecycle.v1;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.server.MinecraftServer;

/** Events around each server tick; fired by MinecraftServer.tick(). */
public final class ServerTickEvents {
    /**
     * Fabric API also has START_WORLD_TICK and END_WORLD_TICK, which this stub lacks.
     */
    private ServerTickEvents() {}

    public static final Event<StartTick> START_SERVER_TICK = new Event<>(ls -> server -> {
        for (StartTick l : ls) l.onStartTick(server);
    });

    public static final Event<EndTick> END_SERVER_TICK = new Event<>(ls -> server -> {
        for (EndTick l : ls) l.onEndTick(server);
    });

    @FunctionalInterface
    public interface StartTick {
        void onStartTick(MinecraftServer server);
    }

    @FunctionalInterface
    public interface EndTick {
        void onEndTick(MinecraftServer server);
    }
}
