// Stand-in for Minecraft's net.minecraft.server.MinecraftServer.
package net.minecraft.server;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.function.Consumer;

import com.mojang.brigadier.CommandDispatcher;
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.networking.v1.PacketSender;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.minecraft.class_1937;
import net.minecraft.class_2168;
import net.minecraft.class_2170;
import net.minecraft.class_2338;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3324;
import net.minecraft.class_5218;
import net.minecraft.class_7157;

/** The game server: one overworld, the players, the command dispatcher, ticking and lifecycle events. */
public class MinecraftServer {
    private static final PacketSender NO_SENDER = new PacketSender() {};

    private final Path worldDir;
    private final class_3218 overworld;
    private final class_3324 playerManager = new class_3324();
    private final CommandDispatcher<class_2168> dispatcher = new CommandDispatcher<>();
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private Consumer<String> consoleSink = System.out::println;
    private Thread serverThread = Thread.currentThread();
    private boolean commandsRegistered;

    /** Host: a server saving into worldDir (created), with a superflat overworld. */
    public MinecraftServer(Path worldDir) {
        this.worldDir = worldDir;
        try {
            Files.createDirectories(worldDir);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        this.overworld = new class_3218(this, class_1937.field_25179);
    }

    /** getOverworld */
    public class_3218 method_30002() { return overworld; }

    /** getWorlds */
    public Iterable<class_3218> method_3738() { return List.of(overworld); }

    /** getPlayerManager */
    public class_3324 method_3760() { return playerManager; }

    /** getSavePath: the path inside the world folder (ROOT = the folder itself). */
    public Path method_27050(class_5218 path) { return worldDir.resolve(path.method_27423()).normalize(); }

    /** Runs the task now on the server thread, else queues it for the start of the next tick. */
    public void execute(Runnable task) {
        if (Thread.currentThread() == serverThread) task.run();
        else tasks.add(task);
    }

    /** Host: the dispatcher the mods' commands are registered into. */
    public CommandDispatcher<class_2168> getCommandDispatcher() { return dispatcher; }

    /** Host: the console's command source. */
    public class_2168 getCommandSource() { return class_2168.ofConsole(this); }

    /** Host: where console command feedback and errors go (default System.out). */
    public Consumer<String> getConsoleSink() { return consoleSink; }

    public void setConsoleSink(Consumer<String> sink) { this.consoleSink = sink; }

    /** Host: registers commands (CommandRegistrationCallback, once) and fires SERVER_STARTED. */
    public void start() {
        serverThread = Thread.currentThread();
        if (!commandsRegistered) {
            commandsRegistered = true;
            // Commands are registered for environment ALL, unlike Minecraft, which hands the
            // callback DEDICATED or INTEGRATED.
            CommandRegistrationCallback.EVENT.invoker().register(dispatcher, new class_7157() {}, class_2170.class_5364.ALL);
        }
        ServerLifecycleEvents.SERVER_STARTED.invoker().onServerStarted(this);
    }

    /** Host: fires SERVER_STOPPING. */
    public void stop() {
        // Only SERVER_STOPPING fires and nothing is saved, unlike a real shutdown, which also
        // saves and fires SERVER_STOPPED.
        ServerLifecycleEvents.SERVER_STOPPING.invoker().onServerStopping(this);
    }

    /** Host: one server tick: queued tasks, START_SERVER_TICK, every world's tick, END_SERVER_TICK. */
    public void tick() {
        serverThread = Thread.currentThread();
        for (Runnable r; (r = tasks.poll()) != null; ) r.run();
        ServerTickEvents.START_SERVER_TICK.invoker().onStartTick(this);
        // Only the overworld ticks, since method_3738 lists no nether or end, unlike Minecraft's
        // three dimensions.
        for (class_3218 world : method_3738()) world.tick();
        ServerTickEvents.END_SERVER_TICK.invoker().onEndTick(this);
    }

    /** Host: a player joins at the overworld spawn with that op level; fires ServerPlayConnectionEvents.JOIN. */
    public class_3222 addPlayer(String name, int permissionLevel) {
        class_3222 player = new class_3222(this, overworld, name);
        player.setPermissionLevel(permissionLevel);
        class_2338 spawn = overworld.getSpawnPos();
        player.method_5808(spawn.method_10263() + 0.5, spawn.method_10264(), spawn.method_10260() + 0.5, 0f, 0f);
        overworld.method_8649(player);
        playerManager.add(player);
        ServerPlayConnectionEvents.JOIN.invoker().onPlayReady(player.field_13987, NO_SENDER, this);
        return player;
    }
}
