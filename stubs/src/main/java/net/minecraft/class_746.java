// Stand-in for Minecraft's net.minecraft.client.network.ClientPlayerEntity (intermediary class_746).
package net.minecraft;

/** The local player, with the connection its chat commands go through. */
public class class_746 extends class_1657 {
    public final class_634 field_3944; // networkHandler

    public class_746(class_638 world, String name, class_634 networkHandler) {
        super(world, name);
        this.field_3944 = networkHandler;
    }
}
