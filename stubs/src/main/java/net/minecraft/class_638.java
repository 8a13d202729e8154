// Stand-in for Minecraft's net.minecraft.client.world.ClientWorld (intermediary class_638).
package net.minecraft;

/** The client's copy of the world: reports isClient and shows the entities of the world it mirrors. */
public class class_638 extends class_1937 {
    // In single player the packets would carry the integrated server's entities here; the host shares them.
    private final class_1937 shown;

    public class_638(class_1937 shown) {
        super(shown.method_27983(), true);
        this.shown = shown;
    }

    /** getEntities */
    public Iterable<class_1297> method_18112() {
        return shown.liveEntities();
    }
}
