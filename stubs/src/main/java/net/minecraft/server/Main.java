// Stand-in for Minecraft's dedicated server entry point, net.minecraft.server.Main (as started by Fabric's server launcher).
package net.minecraft.server;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import net.fabricmc.fabric.api.event.player.PlayerBlockBreakEvents;
import net.fabricmc.fabric.api.event.player.UseBlockCallback;
import net.fabricmc.loader.impl.FabricLoaderImpl;
import net.minecraft.class_1132;
import net.minecraft.class_1268;
import net.minecraft.class_1269;
import net.minecraft.class_1297;
import net.minecraft.class_1299;
import net.minecraft.class_1309;
import net.minecraft.class_1646;
import net.minecraft.class_1657;
import net.minecraft.class_1747;
import net.minecraft.class_1799;
import net.minecraft.class_2168;
import net.minecraft.class_2246;
import net.minecraft.class_2248;
import net.minecraft.class_2338;
import net.minecraft.class_238;
import net.minecraft.class_2487;
import net.minecraft.class_2499;
import net.minecraft.class_2520;
import net.minecraft.class_2561;
import net.minecraft.class_2586;
import net.minecraft.class_2680;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3965;
import net.minecraft.class_2595;
import net.minecraft.class_2625;
import net.minecraft.class_5218;
import net.minecraft.class_5455;
import net.minecraft.class_8242;
import net.minecraft.class_8113;

/** Starts the server in the current folder at 20 ticks a second, reading console lines from standard input until stop or its end. */
public final class Main {
    private Main() {}

    public static void main(String[] args) throws InterruptedException {
        // Before any game class loads: the mixin agent asks the loader which side this is.
        System.setProperty("fabric.side", "server");
        logToStdout();
        BlockingQueue<String> lines = console("Server console handler", "stop");
        Session session = Session.open(Path.of("").toAbsolutePath(), System.out::println);
        pace(lines, session::isStopped, session::run, () -> session.tick(1));
        System.out.flush();
        System.exit(0);
    }

    /** The mods' log lines go to standard output too, with the rest of the console (unless a log file is set). */
    public static void logToStdout() {
        if (System.getProperty("org.slf4j.simpleLogger.logFile") == null) {
            System.setProperty("org.slf4j.simpleLogger.logFile", "System.out");
        }
    }

    /**
     * Starts a daemon thread of that name that queues the lines of standard input; at their end (or when the
     * console closes) it queues atEnd too, unless that is null (the client ignores the end of its input).
     */
    public static BlockingQueue<String> console(String threadName, String atEnd) {
        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                for (String line; (line = in.readLine()) != null; ) lines.add(line);
            } catch (IOException ignored) {
                // no console: a closed one ends like the end of input
            }
            if (atEnd != null) lines.add(atEnd);
        }, threadName);
        reader.setDaemon(true);
        reader.start();
        return lines;
    }

    /** Until stopped: runs the console lines as they come, between ticks, and a tick every 50 ms. */
    public static void pace(BlockingQueue<String> lines, BooleanSupplier stopped, Consumer<String> run, Runnable tick)
            throws InterruptedException {
        long next = System.nanoTime();
        while (!stopped.getAsBoolean()) {
            long wait = next - System.nanoTime();
            String line = wait > 0 ? lines.poll(wait, TimeUnit.NANOSECONDS) : lines.poll();
            if (line != null) {
                run.accept(line);
                continue;
            }
            tick.run();
            // Behind (a sprint, a slow tick): carry on from now rather than catch up.
            next = Math.max(next + TimeUnit.MILLISECONDS.toNanos(50), System.nanoTime());
        }
    }

    /** One run of the server on a run folder (mods loaded, world/, the operator player, what is printed); Main paces it, tests drive it. */
    public static final class Session {
        private static final double HAND_REACH = 6;

        private final MinecraftServer server;
        private final class_3222 player;
        private final Consumer<String> echo;
        private final List<String> printed = new ArrayList<>();
        private final Map<UUID, String> shownBubbles = new HashMap<>();
        private int seenMessages;
        private boolean stopped;

        /** levelName null: the dedicated server on world/; else a client's integrated server on saves/levelName. */
        private Session(Path runDir, String levelName, Consumer<String> echo) {
            this.echo = echo;
            if (levelName == null) System.setProperty("fabric.side", "server");
            FabricLoaderImpl.setGameDir(runDir);
            print(levelName == null ? "Starting the stand-in Minecraft 1.21.4 server in " + runDir.toAbsolutePath()
                : "Starting the integrated server on saves/" + levelName);
            FabricLoaderImpl.INSTANCE.invokeEntrypoints("main");
            server = levelName == null ? new MinecraftServer(runDir.resolve("world"))
                : new class_1132(runDir.resolve("saves").resolve(levelName));
            server.setConsoleSink(this::print);
            VanillaCommands.register(server.getCommandDispatcher(), this);
            loadWorld();
            server.start();
            player = server.addPlayer("Player", 4);
            print("Player joined the game (operator). Type /commands, or: use [sneak], attack [type], "
                + "break x y z, place x y z <block>, hold <item>|nothing, stop");
            flush();
        }

        /** Starts the server on runDir (config/, world/ and sapience-diag/ live there); printed lines go to echo too. */
        public static Session open(Path runDir, Consumer<String> echo) {
            return new Session(runDir, null, echo);
        }

        /** A client's integrated server on saves/levelName (the client checked it exists); the player is its operator. */
        public static Session integrated(Path runDir, String levelName, Consumer<String> echo) {
            return new Session(runDir, levelName, echo);
        }

        public static Session open(Path runDir) {
            return open(runDir, line -> {});
        }

        public MinecraftServer server() { return server; }

        public class_3218 world() { return server.method_30002(); }

        public class_3222 player() { return player; }

        public boolean isStopped() { return stopped; }

        /** Every line printed since the start. */
        public List<String> printed() { return printed; }

        /**
         * One console line: "/..." is the player's command; use, attack, break, place and hold are the
         * player's hands; anything else is a server console command (such as stop). Returns what it printed.
         */
        public List<String> run(String line) {
            int from = printed.size();
            String text = line.strip();
            String[] w = text.split("\\s+");
            if (stopped || text.isEmpty()) return List.of();
            switch (w[0]) {
                case "use" -> use(w.length > 1 && w[1].equals("sneak"));
                case "attack" -> attack(w.length > 1 ? w[1] : "villager");
                case "break" -> breakBlock(w);
                case "place" -> place(w);
                case "hold" -> hold(w);
                default -> {
                    if (text.startsWith("/")) command(class_2168.ofPlayer(player), text.substring(1));
                    else command(server.getCommandSource(), text);
                }
            }
            flush();
            return new ArrayList<>(printed.subList(from, printed.size()));
        }

        /** Runs n server ticks back to back; returns what they printed. */
        public List<String> tick(int n) {
            int from = printed.size();
            for (int i = 0; i < n && !stopped; i++) {
                server.tick();
                flush();
                if (player.method_29504()) {
                    print("You died. Respawning at the world spawn.");
                    player.respawn();
                }
            }
            return new ArrayList<>(printed.subList(from, printed.size()));
        }

        /** stop: SERVER_STOPPING, then the world (time and entities with their NBT) is saved. */
        public void close() {
            if (stopped) return;
            print("Stopping the server");
            server.stop();
            saveWorld();
            flush();
            stopped = true;
        }

        /** Runs a command line for a source and reports a failure to it as the game does. */
        private void command(class_2168 source, String text) {
            try {
                server.getCommandDispatcher().execute(text, source);
            } catch (CommandSyntaxException e) {
                source.method_9213(class_2561.method_43470(e.getRawMessage().getString()));
                if (e.getInput() != null && e.getCursor() >= 0) {
                    // As the game shows it: up to ten characters before the error, the rest, and the marker.
                    int at = Math.min(e.getInput().length(), e.getCursor());
                    source.method_9213(class_2561.method_43470((at > 10 ? "..." : "") + e.getInput().substring(Math.max(0, at - 10))
                        + "<--[HERE]"));
                }
            } catch (RuntimeException e) {
                e.printStackTrace();
                source.method_9213(class_2561.method_43470("An unexpected error occurred trying to execute that command: " + e));
            }
        }

        // ---- the player's hands ----

        private <T extends class_1309> T nearest(Class<T> cls, class_1299<?> type) {
            T best = null;
            class_238 box = player.method_5829().method_1014(HAND_REACH);
            for (T e : world().method_8390(cls, box, e -> e.method_5805() && e != player
                    && (type == null || e.method_5864() == type))) {
                if (e.method_5858(player) <= HAND_REACH * HAND_REACH
                        && (best == null || e.method_5858(player) < best.method_5858(player))) best = e;
            }
            return best;
        }

        /** Right-click on the nearest villager with the main hand, as the game's interact packet does. */
        private void use(boolean sneak) {
            class_1646 villager = nearest(class_1646.class, null);
            if (villager == null) {
                print("There is no villager within " + (int) HAND_REACH + " blocks to use.");
                return;
            }
            class_1799 held = player.method_6047();
            print("You " + (sneak ? "sneak and " : "") + "right-click " + villager.method_5477().getString()
                + (held.method_7960() ? " with an empty hand." : " holding " + describe(held) + "."));
            player.openTradeScreenWith = null;
            player.method_5660(sneak);
            villager.method_5688(player, class_1268.field_5808);
            player.method_5660(false);
            if (player.openTradeScreenWith == villager) print("[trade screen opened: " + villager.method_5477().getString() + "]");
        }

        /** A hit on the nearest mob of that type (default villager) with what the main hand holds. */
        private void attack(String typeId) {
            class_1299<?> type = class_1299.byId(typeId);
            class_1309 target = type == null ? null : nearest(class_1309.class, type);
            if (target == null) {
                print("There is no " + typeId + " within " + (int) HAND_REACH + " blocks to attack.");
                return;
            }
            float damage = weaponDamage(player.method_6047());
            print("You hit " + target.method_5477().getString() + " (" + damage + " damage).");
            target.method_64397(world(), world().method_48963().method_48802(player), damage);
        }

        /** The game's attack damage of a held item: swords and axes by material, anything else is a fist (1). */
        static float weaponDamage(class_1799 stack) {
            String id = stack.method_7909().toString();
            int tier = id.contains("netherite") ? 4 : id.contains("diamond") ? 3 : id.contains("iron") ? 2 : id.contains("stone") ? 1 : 0;
            if (id.endsWith("_sword")) return 4 + tier;
            if (id.endsWith("_axe")) return tier == 0 ? 7 : tier == 4 ? 10 : 9;
            return 1;
        }

        private class_2338 blockPos(String[] w) {
            if (w.length < 4) return null;
            try {
                return new class_2338(Integer.parseInt(w[1]), Integer.parseInt(w[2]), Integer.parseInt(w[3]));
            } catch (NumberFormatException e) {
                return null;
            }
        }

        /** break x y z: the player breaks the block (drops unless creative), then PlayerBlockBreakEvents.AFTER. */
        private void breakBlock(String[] w) {
            class_2338 pos = blockPos(w);
            if (pos == null) {
                print("Usage: break <x> <y> <z>");
                return;
            }
            class_2680 state = world().method_8320(pos);
            if (state.method_26215()) {
                print("There is no block at " + pos.method_23854() + " to break.");
                return;
            }
            class_2586 blockEntity = world().method_8321(pos);
            world().method_22352(pos, !player.method_7337());
            print("You break " + state.method_26204().method_9518().getString() + " at " + pos.method_23854() + ".");
            PlayerBlockBreakEvents.AFTER.invoker().afterBlockBreak(world(), player, pos, state, blockEntity);
        }

        /**
         * place x y z block: the player, holding that block's item, right-clicks the block at x y z
         * (UseBlockCallback with a hit there); unless a listener answers, the block goes at x y z when
         * that cell is air or replaceable, else on top of it (y + 1).
         */
        private void place(String[] w) {
            class_2338 hit = blockPos(w);
            class_2248 block = w.length > 4 ? class_2246.byId(w[4]) : null;
            if (hit == null || block == null || !(block.method_8389() instanceof class_1747)) {
                print(hit == null || w.length < 5 ? "Usage: place <x> <y> <z> <block>" : "Unknown block '" + w[4] + "'");
                return;
            }
            class_1799 saved = player.method_6047();
            player.method_6122(class_1268.field_5808, new class_1799(block.method_8389()));
            class_1269 result = UseBlockCallback.EVENT.invoker().interact(player, world(), class_1268.field_5808, new class_3965(hit));
            player.method_6122(class_1268.field_5808, saved);
            if (result != class_1269.field_5811) return;
            class_2680 there = world().method_8320(hit);
            class_2338 pos = there.method_26215() || there.method_45474() ? hit : hit.method_10084();
            if (!block.method_9564().method_26184(world(), pos) || !world().method_8501(pos, block.method_9564())) {
                print("You can't place " + block.method_9518().getString() + " at " + pos.method_23854() + ".");
                return;
            }
            print("You place " + block.method_9518().getString() + " at " + pos.method_23854() + ".");
        }

        /** hold <item>|nothing: swaps the first stack of that item (or an empty slot) into the main hand. */
        private void hold(String[] w) {
            if (w.length > 1) {
                boolean nothing = w[1].equals("nothing");
                int found = -1;
                for (int i = 0; i < 36 && found < 0; i++) {
                    class_1799 s = player.getInventoryStack(i);
                    if (nothing ? s.method_7960() : !s.method_7960() && (s.method_7909().toString().equals(w[1])
                            || s.method_7909().toString().equals("minecraft:" + w[1]))) found = i;
                }
                if (found < 0) {
                    print(nothing ? "Your inventory has no free slot." : "You have no " + w[1] + ".");
                    return;
                }
                class_1799 hand = player.getInventoryStack(0);
                player.setInventoryStack(0, player.getInventoryStack(found));
                player.setInventoryStack(found, hand);
            }
            class_1799 held = player.method_6047();
            print(held.method_7960() ? "Your hand is empty." : "You hold " + describe(held) + ".");
        }

        private static String describe(class_1799 stack) {
            return stack.method_7947() + " " + VanillaCommands.itemName(stack.method_7909());
        }

        // ---- output ----

        void print(String text) {
            for (String line : text.replaceAll("\u00a7.", "").split("\n")) {
                printed.add(line);
                echo.accept(line);
            }
        }

        /** Prints what the player received and what hurt it since the last flush, and the speech bubbles it can see. */
        private void flush() {
            List<class_3222.Received> got = player.getReceived();
            if (seenMessages > got.size()) seenMessages = 0;
            for (; seenMessages < got.size(); seenMessages++) print(got.get(seenMessages).toString());
            player.getHurts().forEach(this::print);
            player.getHurts().clear();
            showBubbles();
        }

        /** A text display (villager speech bubble) newly shown, or changed, within the player's sight. */
        private void showBubbles() {
            Map<UUID, String> now = new HashMap<>();
            for (class_1297 e : world().method_27909()) {
                if (!(e instanceof class_8113.class_8123 display)) continue;
                double range = 64 * display.getViewRange();
                if (display.method_5858(player) > range * range) continue;
                String text = plain(display.getTextJson());
                now.put(display.method_5667(), text);
                if (text.isBlank() || text.equals(shownBubbles.get(display.method_5667()))) continue;
                class_1646 speaker = null; // the villager the bubble floats over: the one nearest its column
                double x = display.method_23317(), y = display.method_23318(), z = display.method_23321(), best = 1;
                for (class_1646 v : world().method_8390(class_1646.class, new class_238(x - 0.5, y - 3, z - 0.5, x + 0.5, y, z + 0.5), v -> true)) {
                    double d = Math.pow(v.method_23317() - x, 2) + Math.pow(v.method_23321() - z, 2);
                    if (d < best) {
                        best = d;
                        speaker = v;
                    }
                }
                print("[bubble] " + (speaker != null ? speaker.method_5477().getString() + ": " : "") + text.replace("\n", " / "));
            }
            shownBubbles.clear();
            shownBubbles.putAll(now);
        }

        /** The plain text of a text component's JSON ("..." or {"text":..,"extra":[..]} or [..]). */
        private static String plain(String json) {
            try {
                return plain(JsonParser.parseString(json));
            } catch (RuntimeException e) {
                return json;
            }
        }

        private static String plain(JsonElement e) {
            if (e.isJsonPrimitive()) return e.getAsString();
            StringBuilder out = new StringBuilder();
            if (e.isJsonArray()) {
                for (JsonElement part : e.getAsJsonArray()) out.append(plain(part));
            } else if (e.isJsonObject()) {
                if (e.getAsJsonObject().has("text")) out.append(e.getAsJsonObject().get("text").getAsString());
                if (e.getAsJsonObject().has("extra")) out.append(plain(e.getAsJsonObject().get("extra")));
            }
            return out.toString().replaceAll("\u00a7.", "");
        }

        // ---- the world folder: level.dat holds the time, every entity but the player, and the blocks set ----

        private Path levelFile() {
            return server.method_27050(class_5218.field_24188).resolve("level.dat");
        }

        private void loadWorld() {
            if (!Files.exists(levelFile())) return;
            class_2487 level = class_2487.readFile(levelFile());
            world().setTime(level.method_10537("Time"));
            world().method_29199(level.method_10537("DayTime"));
            for (class_2520 tag : level.method_10554("Blocks", class_2520.COMPOUND)) {
                loadBlock((class_2487) tag);
            }
            int loaded = 0;
            for (class_2520 tag : level.method_10554("Entities", class_2520.COMPOUND)) {
                class_1297 e = class_1299.loadEntity((class_2487) tag, world());
                if (e != null && world().method_8649(e)) loaded++;
            }
            print("Loaded world: day time " + world().method_8532() + ", " + loaded + " entities");
        }

        private void saveWorld() {
            class_2487 level = new class_2487();
            level.method_10544("Time", world().method_8510());
            level.method_10544("DayTime", world().method_8532());
            class_2499 entities = new class_2499();
            for (class_1297 e : world().method_27909()) {
                if (e instanceof class_1657 || e instanceof class_1309 l && l.method_29504()) continue;
                entities.add(e.saveWithId());
            }
            level.method_10566("Entities", entities);
            class_2499 blocks = new class_2499();
            world().setBlocks().forEach((pos, state) -> blocks.add(saveBlock(pos, state)));
            level.method_10566("Blocks", blocks);
            try {
                Files.createDirectories(levelFile().getParent());
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            class_2487.writeFile(level, levelFile());
            print("Saved the world: " + entities.size() + " entities");
        }

        /** A block set in the world, with what its chest holds or its sign says. */
        private class_2487 saveBlock(long pos, class_2680 state) {
            class_2487 b = new class_2487();
            b.method_10544("Pos", pos);
            b.method_10582("State", state.asString());
            class_2586 be = world().method_8321(class_2338.method_10092(pos));
            if (be instanceof class_2595 chest) {
                for (int i = 0; i < chest.method_5439(); i++) {
                    if (!chest.method_5438(i).method_7960()) b.method_10566("Slot" + i, chest.method_5438(i).method_57358(class_5455.field_26733));
                }
            } else if (be instanceof class_2625 sign) {
                for (int i = 0; i < 4; i++) b.method_10582("Line" + i, sign.method_49853().method_49859(i, false).getString());
            }
            return b;
        }

        private void loadBlock(class_2487 b) {
            class_2338 pos = class_2338.method_10092(b.method_10537("Pos"));
            class_2680 state = class_2680.fromString(b.method_10558("State"));
            if (state == null) return;
            world().method_8501(pos, state);
            class_2586 be = world().method_8321(pos);
            if (be instanceof class_2595 chest) {
                for (int i = 0; i < chest.method_5439(); i++) {
                    int slot = i;
                    class_1799.method_57360(class_5455.field_26733, b.method_10580("Slot" + i)).ifPresent(st -> chest.method_5447(slot, st));
                }
            } else if (be instanceof class_2625 sign) {
                class_8242 text = sign.method_49853();
                for (int i = 0; i < 4; i++) text = text.method_49857(i, class_2561.method_43470(b.method_10558("Line" + i)));
                sign.method_49840(text, true);
            }
        }
    }
}
