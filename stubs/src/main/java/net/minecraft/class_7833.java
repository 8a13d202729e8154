// Stand-in for Minecraft's net.minecraft.util.math.RotationAxis (intermediary class_7833).
package net.minecraft;

import org.joml.Quaternionf;

/** A rotation axis turning an angle into a quaternion. */
@FunctionalInterface
public interface class_7833 {
    /** POSITIVE_X */
    class_7833 field_40714 = rad -> new Quaternionf().rotationX(rad);

    Quaternionf rotation(float rad);

    default Quaternionf rotationDegrees(float deg) {
        return rotation((float) Math.toRadians(deg));
    }
}
