// Stand-in for Minecraft's net.minecraft.client.render.entity.model.BipedEntityModel (intermediary class_572).
package net.minecraft;

/** A humanoid model (used for the armour layers), its limbs taken from the root's children. */
public class class_572<T extends class_10034> extends class_583<T> {
    public final class_630 field_3398; // head
    public final class_630 field_3391; // body
    public final class_630 field_3401; // rightArm
    public final class_630 field_27433; // leftArm
    public final class_630 field_3392; // rightLeg
    public final class_630 field_3397; // leftLeg

    public class_572(class_630 root) {
        super(root);
        field_3398 = root.method_32086("head");
        field_3391 = root.method_32086("body");
        field_3401 = root.method_32086("right_arm");
        field_27433 = root.method_32086("left_arm");
        field_3392 = root.method_32086("right_leg");
        field_3397 = root.method_32086("left_leg");
    }

    /** setVisible: shows or hides every limb. */
    public void method_2805(boolean visible) {
        field_3398.field_3665 = visible;
        field_3391.field_3665 = visible;
        field_3401.field_3665 = visible;
        field_27433.field_3665 = visible;
        field_3392.field_3665 = visible;
        field_3397.field_3665 = visible;
    }
}
