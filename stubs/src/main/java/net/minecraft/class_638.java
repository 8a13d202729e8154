// Stand-in for Minecraft's net.minecraft.client.world.ClientWorld (intermediary class_638).
package net.minecraft;

/** The client's copy of the world: a plain world that reports isClient. */
public class class_638 extends class_1937 {
    public class_638(class_5321<class_1937> registryKey) {
        super(registryKey, true);
    }

    /** getEntities */
    public Iterable<class_1297> method_18112() {
        return liveEntities();
    }
}
