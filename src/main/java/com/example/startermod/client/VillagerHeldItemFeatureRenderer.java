package com.example.startermod.client;

import com.example.startermod.config.SapienceConfig;

import net.minecraft.class_10080;
import net.minecraft.class_3883;
import net.minecraft.class_3887;
import net.minecraft.class_4587;
import net.minecraft.class_4597;
import net.minecraft.class_620;

/**
 * Renders the items a villager is holding (main hand and off hand) at a fixed offset on the model, using the
 * engine's third-person hand transforms.
 *
 * <p>A {@code disabled} one-shot turns this off for the session if it ever throws, so a held-item glitch can never
 * down entity rendering.
 */
public class VillagerHeldItemFeatureRenderer
        extends class_3887<class_10080, class_620> {

    // -- Placement of the held item in model space --------------------------------------------------------
    //   - HAND_X        -> sideways offset, mirrored for the off hand.
    //   - HAND_Y        -> vertical offset.
    //   - HAND_Z        -> depth offset.
    //   - HAND_SCALE    -> uniform item scale.
    //   - GRIP_TILT_DEG -> extra rotation about the X axis, in degrees.
    private static final float HAND_X = 0.0F;
    /**
     * Offsets are in model space, applied before the scale and the tilt. The main hand uses
     * -HAND_X and the off hand +HAND_X, so at 0.0 both hands land on the same point.
     */
    private static final float HAND_Y = 0.45F;
    private static final float HAND_Z = -0.42F;
    private static final float HAND_SCALE = 0.85F;
    private static final float GRIP_TILT_DEG = 0.0F;

    /** Set on the first rendering failure; the renderer draws nothing for the rest of the session. */
    private boolean disabled;

    public VillagerHeldItemFeatureRenderer(class_3883<class_10080, class_620> context) {
        super(context);
    }

    @Override
    @SuppressWarnings("null")
    public void method_4199(class_4587 matrices, class_4597 vertexConsumers, int light,
                            class_10080 state, float limbAngle, float limbDistance) {
        if (disabled || !SapienceConfig.get().enableHeldItems) return;
        net.minecraft.class_1799[] equip = VillagerHeldItemData.get(state);
        if (equip == null || equip.length < 2) return;
        try {
            // Index 0 is always drawn with the right-hand transform and index 1 with the left-hand
            // one.
            if (equip[0] != null && !equip[0].method_7960()) {
                renderHand(matrices, vertexConsumers, light, equip[0], true);
            }
            if (equip[1] != null && !equip[1].method_7960()) {
                renderHand(matrices, vertexConsumers, light, equip[1], false);
            }
        } catch (Throwable t) {
            disabled = true; // never let held-item rendering down entity rendering
            com.example.startermod.StarterMod.LOGGER.error(
                "Sapience: villager held-item rendering failed; disabling it for this session.", t);
        }
    }

    /**
     * Draw one held item at the {@code HAND_*} offset and scale, tilted by {@code GRIP_TILT_DEG}, through the engine's
     * third-person hand transform. The off hand mirrors {@code HAND_X}.
     */
    private void renderHand(class_4587 matrices, class_4597 vc, int light,
                                         net.minecraft.class_1799 stack, boolean rightSide) {
        net.minecraft.class_310 mc = net.minecraft.class_310.method_1551();
        net.minecraft.class_1937 level = mc.field_1687;
        // With no client level, nothing is drawn. The return comes before the push, so the matrix
        // stack stays balanced.
        if (level == null) return;

        // Every push here is paired with the pop at the end of this method.
        matrices.method_22903();
        matrices.method_46416(rightSide ? -HAND_X : HAND_X, HAND_Y, HAND_Z);
        matrices.method_22905(HAND_SCALE, HAND_SCALE, HAND_SCALE);
        matrices.method_22907(net.minecraft.class_7833.field_40714.rotationDegrees(GRIP_TILT_DEG));
        // Engine held-item renderer with the third-person right/left hand transform.
        mc.method_1480().method_23178(stack,
                rightSide ? net.minecraft.class_811.field_4320 : net.minecraft.class_811.field_4323,
                light, net.minecraft.class_4608.field_21444, matrices, vc, level, 0);
        matrices.method_22909();
    }

}
