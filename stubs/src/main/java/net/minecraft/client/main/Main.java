// Stand-in for Minecraft's game client entry point, net.minecraft.client.main.Main (as started by Fabric's client launcher).
package net.minecraft.client.main;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.function.Consumer;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.rendering.v1.LivingEntityFeatureRendererRegistrationCallback;
import net.fabricmc.loader.impl.FabricLoaderImpl;
import net.minecraft.class_10080;
import net.minecraft.class_1041;
import net.minecraft.class_1132;
import net.minecraft.class_1297;
import net.minecraft.class_1299;
import net.minecraft.class_1646;
import net.minecraft.class_1921;
import net.minecraft.class_310;
import net.minecraft.class_3222;
import net.minecraft.class_437;
import net.minecraft.class_4587;
import net.minecraft.class_4588;
import net.minecraft.class_4597;
import net.minecraft.class_5617;
import net.minecraft.class_634;
import net.minecraft.class_638;
import net.minecraft.class_746;
import net.minecraft.class_963;
import net.minecraft.server.Main.Session;

import org.lwjgl.glfw.GLFW;
import org.lwjgl.glfw.GLFWErrorCallback;

/**
 * Starts the client in the current folder at 20 ticks a second: a window, the title screen, and a save of
 * saves/ (--world or --quickPlaySingleplayer, or a mod's integrated-server loader) run on an integrated server.
 */
public final class Main {
    private Main() {}

    public static void main(String[] args) throws InterruptedException {
        net.minecraft.server.Main.logToStdout();
        String level = null;
        for (int i = 0; i + 1 < args.length; i++) {
            if (args[i].equals("--world") || args[i].equals("--quickPlaySingleplayer")) level = args[i + 1];
        }
        // The game ignores its standard input, so its end ends nothing; the lines are a user's chat.
        BlockingQueue<String> lines = net.minecraft.server.Main.console("Client console handler", null);
        Client client = open(Path.of("").toAbsolutePath(), System.out::println);
        if (level != null) client.client().method_41735().method_57784(level, () -> {});
        net.minecraft.server.Main.pace(lines, client::isStopped, client::run, () -> client.tick(1));
        System.out.flush();
        System.exit(0);
    }

    /** Starts the client on runDir (config/, saves/, screenshots/ live there); printed lines go to echo. */
    public static Client open(Path runDir, Consumer<String> echo) {
        // The mixin agent asks the loader for the side as each game class loads; Client's verification already
        // loads the villager renderer (the client mixin's target), so the side is set here, before Client loads.
        System.setProperty("fabric.side", "client");
        return new Client(runDir, echo);
    }

    /** One run of the client on a run folder (window, villager renderer, the open save); Main paces it, tests drive it. */
    public static final class Client implements AutoCloseable {
        /** The game's default render distance, 12 chunks: villagers farther from the camera are not drawn. */
        private static final double VIEW_DISTANCE = 12 * 16;
        /** Packed full sky and block light: nothing here is lit, so everything is drawn at full light. */
        private static final int FULL_LIGHT = 0xF000F0;
        private static boolean glfwReady;

        /** A vertex consumer that only names its render layer (nothing is drawn). */
        public record Buffer(class_1921 layer) implements class_4588 {}

        private static final class_4597 BUFFERS = Buffer::new;

        private final Path runDir;
        private final Consumer<String> echo;
        private final class_310 client;
        private final long window;
        private final class_5617.class_5618 context = new class_5617.class_5618();
        private final class_963 villagerRenderer;
        private Session session;
        // The local player's pose as last agreed with the server: a change since is the client's own move.
        private double syncX, syncY, syncZ;
        private float syncYaw, syncPitch;
        private boolean stopped;

        private Client(Path runDir, Consumer<String> echo) {
            this.runDir = runDir;
            this.echo = echo;
            FabricLoaderImpl.setGameDir(runDir);
            echo.accept("Starting the stand-in Minecraft 1.21.4 client in " + runDir.toAbsolutePath());
            client = new class_310(runDir.toFile());
            window = createWindow();
            if (window != 0) client.window = new class_1041(window);
            client.worldLoader = this::load;
            FabricLoaderImpl.INSTANCE.invokeEntrypoints("main");
            FabricLoaderImpl.INSTANCE.invokeEntrypoints("client");
            // The game builds each entity renderer once and lets mods add feature layers to it then.
            villagerRenderer = new class_963(context);
            LivingEntityFeatureRendererRegistrationCallback.EVENT.invoker()
                .registerRenderers(class_1299.field_6077, villagerRenderer, villagerRenderer::addFeature, context);
            client.method_1507(new class_437()); // the title screen
            echo.accept("At the title screen. Console: /commands and the player's words once a world is open, quit");
        }

        public class_310 client() { return client; }

        /** The context the renderers were built from (its equipment renderer records the armour drawn). */
        public class_5617.class_5618 renderContext() { return context; }

        public class_963 villagerRenderer() { return villagerRenderer; }

        /** The integrated server's session while a save is open, else null. */
        public Session session() { return session; }

        public boolean isStopped() { return stopped; }

        /** A real GLFW window; nothing is ever drawn, so GLFW's null platform serves on any machine, displays or not. */
        private long createWindow() {
            try {
                if (!glfwReady) {
                    GLFWErrorCallback.createPrint(System.err).set();
                    GLFW.glfwInitHint(GLFW.GLFW_PLATFORM, GLFW.GLFW_PLATFORM_NULL);
                    if (!GLFW.glfwInit()) throw new IllegalStateException("glfwInit failed");
                    glfwReady = true;
                }
                GLFW.glfwDefaultWindowHints();
                GLFW.glfwWindowHint(GLFW.GLFW_CLIENT_API, GLFW.GLFW_NO_API);
                long handle = GLFW.glfwCreateWindow(client.framebuffer.width, client.framebuffer.height,
                    "Minecraft* 1.21.4", 0, 0);
                if (handle == 0) throw new IllegalStateException("glfwCreateWindow failed");
                return handle;
            } catch (Throwable t) {
                echo.accept("No window: GLFW could not start (" + t + "); running without one.");
                return 0;
            }
        }

        /** The integrated-server loader: saves/levelName must exist, else the load fails through onCancel. */
        private void load(String levelName, Runnable onCancel) {
            if (session != null || stopped) return;
            Path saves = runDir.resolve("saves").normalize(), save = saves.resolve(levelName).normalize();
            // A save is a folder right in saves/ (so "" or "../x" is none).
            if (!saves.equals(save.getParent()) || !Files.isDirectory(save)) {
                echo.accept("World load failed: there is no save '" + levelName + "' in " + saves);
                onCancel.run();
                return;
            }
            session = Session.integrated(runDir, levelName, echo);
            class_3222 host = session.player();
            class_634 connection = new class_634();
            connection.commandSink = command -> session.run("/" + command);
            client.field_1687 = new class_638(session.world());
            client.field_1724 = new class_746(client.field_1687, host.method_5477().getString(), connection);
            client.server = (class_1132) session.server();
            client.method_1507(null);
            pull();
        }

        /** Back to the title screen once the integrated server has stopped (/stop). */
        private void leave() {
            session.close();
            session = null;
            client.field_1687 = null;
            client.field_1724 = null;
            client.server = null;
            client.method_1507(new class_437());
            echo.accept("Back at the title screen.");
        }

        /** A console line: quit, or the open world's line (a /command or the player's words, as on the server). */
        public List<String> run(String line) {
            if (line.strip().equals("quit")) {
                client.method_1592();
                return List.of();
            }
            if (session == null) {
                echo.accept("No world is open.");
                return List.of();
            }
            return session.run(line);
        }

        /** n client ticks back to back, each: the integrated server's tick, END_CLIENT_TICK, then one frame. */
        public void tick(int n) {
            for (int i = 0; i < n && !stopped; i++) {
                if (window != 0) {
                    GLFW.glfwPollEvents();
                    if (GLFW.glfwWindowShouldClose(window)) client.method_1592();
                    int[] w = new int[1], h = new int[1];
                    GLFW.glfwGetFramebufferSize(window, w, h);
                    client.framebuffer.width = w[0];
                    client.framebuffer.height = h[0];
                }
                if (session != null && session.isStopped()) leave();
                if (session != null) {
                    session.tick(1);
                    pull();
                }
                ClientTickEvents.END_CLIENT_TICK.invoker().onEndTick(client);
                if (session != null && !session.isStopped()) {
                    push();
                    render();
                }
                if (client.stopRequested) close();
            }
        }

        /** The server's word on where the player is (moves, teleports) reaches the local player. */
        private void pull() {
            class_3222 p = session.player();
            class_746 local = client.field_1724;
            local.method_5808(p.method_23317(), p.method_23318(), p.method_23321(), p.method_36454(), p.method_36455());
            local.method_5847(p.method_36454());
            syncX = p.method_23317();
            syncY = p.method_23318();
            syncZ = p.method_23321();
            syncYaw = p.method_36454();
            syncPitch = p.method_36455();
        }

        /** The local player's own move (as a spectator camera does) goes to the server. */
        private void push() {
            class_746 l = client.field_1724;
            if (l.method_23317() == syncX && l.method_23318() == syncY && l.method_23321() == syncZ
                    && l.method_36454() == syncYaw && l.method_36455() == syncPitch) return;
            session.player().method_5808(l.method_23317(), l.method_23318(), l.method_23321(), l.method_36454(), l.method_36455());
            pull();
        }

        /** One frame: every living villager within view of the camera through the villager renderer. */
        private void render() {
            class_746 camera = client.field_1724;
            for (class_1297 e : client.field_1687.method_18112()) {
                if (!(e instanceof class_1646 villager) || !villager.method_5805()
                        || villager.method_5858(camera) > VIEW_DISTANCE * VIEW_DISTANCE) continue;
                class_10080 state = villagerRenderer.createRenderState();
                villagerRenderer.method_62354(villager, state, 1f);
                class_4587 matrices = new class_4587();
                // As in the game, an entity is drawn relative to the camera.
                matrices.method_46416((float) (state.x - camera.method_23317()), (float) (state.y - camera.method_23318()),
                    (float) (state.z - camera.method_23321()));
                villagerRenderer.render(state, matrices, BUFFERS, FULL_LIGHT);
            }
        }

        /** Quit: the open save's server stops and saves, the window goes. */
        @Override
        public void close() {
            if (stopped) return;
            echo.accept("Stopping!");
            if (session != null) session.close();
            if (window != 0) GLFW.glfwDestroyWindow(window);
            stopped = true;
        }
    }
}
