// Stand-in for Minecraft's net.minecraft.server.PlayerManager (intermediary class_3324).
package net.minecraft;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/** The players online. */
public class class_3324 {
    private final List<class_3222> players = new ArrayList<>();

    /** getPlayer by UUID (nullable) */
    public class_3222 method_14602(UUID uuid) {
        for (class_3222 p : players) if (p.method_5667().equals(uuid)) return p;
        return null;
    }

    /** getPlayerList */
    public List<class_3222> method_14571() { return players; }

    /** Host: adds a joining player. */
    public void add(class_3222 player) { players.add(player); }
}
