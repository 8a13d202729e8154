package com.example.startermod.host;

import com.example.startermod.villager.brain.ISmartVillager;
import com.example.startermod.villager.brain.VillagerBrain;

import java.nio.file.Path;
import java.util.List;
import java.util.UUID;

import net.minecraft.class_1299;
import net.minecraft.class_1646;
import net.minecraft.class_2902;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.server.Main;
import net.minecraft.server.MinecraftServer;

/**
 * The stand-in dedicated server started on a run folder (a test's @TempDir) exactly as {@code Main} starts it,
 * driven without real-time pacing: console lines in, printed lines out.
 */
public final class TestServer implements AutoCloseable {
    private final Path runDir;
    private final Main.Session session;

    private TestServer(Path runDir) {
        this.runDir = runDir;
        // The session is opened here, so a TestServer only exists once its server is up; both
        // start and restart come through this constructor.
        this.session = Main.Session.open(runDir);
    }

    /** Starts the server in runDir (config/, world/ and sapience-diag/ go there); the operator player has joined. */
    public static TestServer start(Path runDir) {
        return new TestServer(runDir);
    }

    /** One console line ("/cmd" as the player, use/attack/break/place/hold, or a console command); what it printed. */
    public List<String> run(String line) {
        return session.run(line);
    }

    /** n server ticks back to back; what they printed. */
    public List<String> tick(int n) {
        return session.tick(n);
    }

    /** Every line printed since the start (the join's welcome included). */
    public List<String> printed() { return session.printed(); }

    public MinecraftServer server() { return session.server(); }

    public class_3218 world() { return session.world(); }

    public class_3222 player() { return session.player(); }

    /** A villager spawned on the ground at the player's position plus (dx, dz). */
    public class_1646 villager(double dx, double dz) {
        return villager(dx, dz, null);
    }

    /** The same, with a given UUID (which seeds its personality), or a random one for null. */
    public class_1646 villager(double dx, double dz, UUID id) {
        // Without an id the villager keeps the random one it was created with, which then seeds a
        // random personality.
        class_1646 v = class_1299.field_6077.create(world());
        if (id != null) v.method_5826(id);
        double x = player().method_23317() + dx, z = player().method_23321() + dz;
        // The ground is looked up in the column containing (x, z); Math.floor rather than an int
        // cast, so x = -0.5 reads column -1, not 0.
        int y = world().method_8624(class_2902.class_2903.field_13203, (int) Math.floor(x), (int) Math.floor(z));
        v.method_5808(x, y, z, 0f, 0f);
        world().method_8649(v);
        return v;
    }

    /** The villager's Sapience brain (made on first use, as the mixin does). */
    public static VillagerBrain brain(class_1646 villager) {
        return ((ISmartVillager) (Object) villager).getSmartBrain();
    }

    /** stop, then a new start on the same run folder (the saved world is loaded). */
    public TestServer restart() {
        // Closing first means the old session has saved the world before the new one loads the
        // same run folder.
        close();
        return start(runDir);
    }

    /** stop (SERVER_STOPPING, the world saved), if not stopped already. */
    @Override
    public void close() {
        // restart and try-with-resources may both reach this; as documented, a second call on a
        // stopped server does nothing.
        session.close();
    }
}
