// Stand-in for Minecraft's net.minecraft.client.render.entity.equipment.EquipmentRenderer (intermediary class_10197).
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

/** Draws nothing; records every render() call, with the model parts that were visible at the time. */
public class class_10197 {
    /** One recorded render() call. */
    public record Draw(class_10186.class_10190 layerType, class_5321<class_10394> assetKey, class_3879 model,
                       class_1799 stack, List<String> visibleParts, int light) {}

    public final List<Draw> draws = new ArrayList<>();

    /** render */
    public void method_64077(class_10186.class_10190 layerType, class_5321<class_10394> assetKey, class_3879 model,
                             class_1799 stack, class_4587 matrices, class_4597 vertexConsumers, int light) {
        // The model is reused for every slot, so the visible parts are copied now.
        List<String> visible = new ArrayList<>();
        model.root.children.forEach((name, part) -> {
            if (part.field_3665) visible.add(name);
        });
        draws.add(new Draw(layerType, assetKey, model, stack, List.copyOf(visible), light));
    }
}
