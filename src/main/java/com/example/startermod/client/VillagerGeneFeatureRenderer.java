package com.example.startermod.client;

import com.example.startermod.config.SapienceConfig;

import net.minecraft.class_10080;
import net.minecraft.class_1921;
import net.minecraft.class_2960;
import net.minecraft.class_3883;
import net.minecraft.class_3887;
import net.minecraft.class_4587;
import net.minecraft.class_4588;
import net.minecraft.class_4597;
import net.minecraft.class_4608;
import net.minecraft.class_620;
import net.minecraft.class_630;

/**
 * Renders each villager's gene colour as a translucent overlay on its head.
 *
 * <p>The whole head mesh ({@link net.minecraft.class_630#method_22699}) is drawn again with the villager texture in a
 * translucent render type ({@link class_1921#method_23580}), tinted with a hue taken from the villager's genes. The
 * colour rides in the vertex colour, so no extra textures are needed.
 *
 * <p>Villagers without stored genes are skipped. A {@code disabled} one-shot flag turns the overlay off for the
 * session if it ever throws.
 */
public class VillagerGeneFeatureRenderer extends class_3887<class_10080, class_620> {

    /** Vanilla villager texture used for the translucent gene-colour overlay. */
    private static final class_2960 TEX = class_2960.method_60656("textures/entity/villager/villager.png");

    /** Set on the first rendering failure; the renderer then draws nothing for the rest of the session. */
    private boolean disabled;

    public VillagerGeneFeatureRenderer(class_3883<class_10080, class_620> context) {
        super(context);
    }

    @Override
    public void method_4199(class_4587 matrices, class_4597 vertexConsumers, int light,
                            class_10080 renderState, float limbAngle, float limbDistance) {
        if (disabled || !SapienceConfig.get().enableGeneColors) return;

        Integer genes = VillagerGeneData.get(renderState);
        if (genes == null) return; // nothing stored for this villager
        try {
            // Hue from the low gene byte, with fixed saturation and brightness.
            int geneByte = genes & 0xFF;
            // Example: byte 0 gives hue 0.0 and byte 128 gives about 0.502. Byte 255 gives hue
            // 1.0, which HSBtoRGB wraps to the same colour as 0.
            float hue = geneByte / 255.0f;
            // HSBtoRGB sets the top byte to 0xFF; masking it off leaves room for the alpha below.
            int rgb = java.awt.Color.HSBtoRGB(hue, 0.65f, 0.90f) & 0xFFFFFF;
            int color = 0x99000000 | rgb; // alpha 0x99=153 (~60% opaque)

            // Re-draw the entire head mesh in the translucent layer with the gene colour.
            class_630 head = this.method_17165().method_2838();
            class_4588 buf = vertexConsumers.getBuffer(class_1921.method_23580(TEX));
            // The whole head mesh is tinted, not just one face.
            head.method_22699(matrices, buf, light, class_4608.field_21444, color);
        } catch (Throwable t) {
            disabled = true; // never let a colour overlay down entity rendering
            com.example.startermod.StarterMod.LOGGER.error(
                "Sapience: gene-colour rendering failed; disabling it for this session.", t);
        }
    }
}
