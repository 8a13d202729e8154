// Stand-in for Minecraft's net.minecraft.component.DataComponentTypes (intermediary class_9334).
package net.minecraft;

/** The data component types the mod reads. */
public final class class_9334 {
    public static final class_9331<class_4174> field_50075 = new class_9331<>("food");
    public static final class_9331<class_10192> field_54196 = new class_9331<>("equippable");

    private class_9334() {}
}
