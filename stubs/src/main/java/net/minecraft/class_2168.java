// Stand-in for Minecraft's net.minecraft.server.command.ServerCommandSource (intermediary class_2168).
package net.minecraft;

import java.util.function.Supplier;

import net.minecraft.server.MinecraftServer;

/** Who runs a command: a player (its position, world and op level) or the console (world spawn, level 4). */
public class class_2168 {
    private final MinecraftServer server;
    private final class_1297 entity;
    private final class_243 position;
    private final class_3218 world;
    private final int level;

    private class_2168(MinecraftServer server, class_1297 entity, class_243 position, class_3218 world, int level) {
        this.server = server;
        this.entity = entity;
        this.position = position;
        this.world = world;
        this.level = level;
    }

    /** Host: the source of a command typed by this player, at its current position. */
    public static class_2168 ofPlayer(class_3222 player) {
        return new class_2168(player.getServer(), player, player.method_19538(), (class_3218) player.method_37908(),
            player.getPermissionLevel());
    }

    /** Host: the server console: no entity, at the overworld spawn, permission level 4. */
    public static class_2168 ofConsole(MinecraftServer server) {
        class_3218 world = server.method_30002();
        return new class_2168(server, null, class_243.method_24953(world.getSpawnPos()), world, 4);
    }

    /** getEntity (null for the console) */
    public class_1297 method_9228() { return entity; }

    /** getPosition */
    public class_243 method_9222() { return position; }

    /**
     * getWorld. Vanilla declares ServerWorld; declared as World here because the mod tests
     * {@code getWorld() instanceof class_3218 w}, which Java 17 rejects when the type already matches.
     */
    public class_1937 method_9225() { return world; }

    /** getServer */
    public MinecraftServer method_9211() { return server; }

    /** hasPermissionLevel */
    public boolean method_9259(int level) { return this.level >= level; }

    /** sendFeedback: to the player's chat, or to the console sink. Ops are not echoed to. */
    public void method_9226(Supplier<class_2561> feedback, boolean broadcastToOps) {
        class_2561 text = feedback.get();
        if (entity instanceof class_3222 p) p.method_7353(text, false);
        else if (entity == null) server.getConsoleSink().accept(text.getString());
    }

    /** sendError: to the player (recorded as an error), or to the console sink. */
    public void method_9213(class_2561 message) {
        if (entity instanceof class_3222 p) p.receiveError(message);
        else if (entity == null) server.getConsoleSink().accept(message.getString());
    }
}
