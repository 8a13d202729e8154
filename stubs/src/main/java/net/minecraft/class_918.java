// Stand-in for Minecraft's net.minecraft.client.render.item.ItemRenderer (intermediary class_918).
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

import org.joml.Matrix4f;

/** Draws nothing; records every renderItem() call with the transform it would have used. */
public class class_918 {
    /** One recorded renderItem() call. */
    public record Draw(class_1799 stack, class_811 mode, int light, int overlay, Matrix4f transform) {}

    public final List<Draw> draws = new ArrayList<>();

    /** renderItem */
    public void method_23178(class_1799 stack, class_811 mode, int light, int overlay, class_4587 matrices,
                             class_4597 vertexConsumers, class_1937 world, int seed) {
        draws.add(new Draw(stack, mode, light, overlay, new Matrix4f(matrices.peek())));
    }
}
