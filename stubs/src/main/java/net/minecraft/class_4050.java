// Stand-in for Minecraft's net.minecraft.entity.EntityPose (intermediary class_4050).
package net.minecraft;

/** Entity poses, in vanilla order. */
public enum class_4050 {
    field_18076, // STANDING
    field_18077, // FALL_FLYING
    field_18078, // SLEEPING
    field_18079, // SWIMMING
    field_18080, // SPIN_ATTACK
    field_18081, // CROUCHING
    field_40118, // LONG_JUMPING
    /**
     * Minecraft's enum goes on with more poses after DYING; these first eight keep its ordinals.
     */
    field_18082  // DYING
}
