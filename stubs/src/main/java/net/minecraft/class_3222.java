// Stand-in for Minecraft's net.minecraft.server.network.ServerPlayerEntity (intermediary class_3222).
package net.minecraft;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.server.MinecraftServer;

/** A player on the server; keeps every message it receives, in order, for the host and tests to read. */
public class class_3222 extends class_1657 {
    /** Host: the game modes. */
    public enum GameMode { SURVIVAL, CREATIVE, ADVENTURE, SPECTATOR }

    /** Host: one received message: chat (overlay false), action bar (overlay true), or a command error. */
    public record Received(class_2561 text, boolean overlay, boolean error) {
        @Override
        public String toString() { return (error ? "[error] " : overlay ? "[action bar] " : "") + text.getString(); }
    }

    private final MinecraftServer server;
    private final List<Received> received = new ArrayList<>();
    private final List<String> hurts = new ArrayList<>();
    private GameMode gameMode = GameMode.SURVIVAL;
    /** networkHandler */
    public class_3244 field_13987;

    /** Host: a player of that name in the world (MinecraftServer.addPlayer also spawns it and fires JOIN). */
    public class_3222(MinecraftServer server, class_3218 world, String name) {
        super(world, name);
        this.server = server;
        this.field_13987 = new class_3244(this);
    }

    public MinecraftServer getServer() { return server; }

    @Override
    public void method_7353(class_2561 message, boolean overlay) {
        received.add(new Received(message, overlay, false));
    }

    /** Host: a command error shown to this player (ServerCommandSource.sendError). */
    public void receiveError(class_2561 message) {
        received.add(new Received(message, false, true));
    }

    /** Host: every message received so far, oldest first (a live list; clear() to reset). */
    public List<Received> getReceived() { return received; }

    /** Host: the texts of the received messages, oldest first. */
    public List<String> getMessages() {
        List<String> out = new ArrayList<>();
        for (Received r : received) out.add(r.text().getString());
        return out;
    }

    /** Damage that lands is noted for the console, which has no hurt flash or health bar to show it. */
    @Override
    public boolean method_64397(class_3218 world, class_1282 source, float amount) {
        float before = method_6032();
        boolean hit = super.method_64397(world, source, amount);
        if (method_6032() < before) {
            String hurt = String.format(Locale.ROOT, "(%.1f damage, health %.1f/%d).", amount, method_6032(), (int) method_6063());
            hurts.add(source.method_5529() == null ? "You are hurt " + hurt
                : source.method_5529().method_5477().getString() + " hits you " + hurt);
        }
        return hit;
    }

    /** Host: the console lines of the hurts since the host last cleared them, oldest first (a live list). */
    public List<String> getHurts() { return hurts; }

    /** Host: respawns a dead player at full health at the world spawn. */
    public void respawn() {
        revive();
        class_2338 spawn = ((class_3218) method_37908()).getSpawnPos();
        method_5859(spawn.method_10263() + 0.5, spawn.method_10264(), spawn.method_10260() + 0.5);
        method_18800(0, 0, 0);
    }

    /** Host: changes the game mode; creative sets the creativeMode ability. */
    public void setGameMode(GameMode mode) {
        this.gameMode = mode;
        method_31549().field_7477 = mode == GameMode.CREATIVE;
    }

    @Override
    public boolean method_7325() { return gameMode == GameMode.SPECTATOR; }
}
