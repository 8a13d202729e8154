// Stand-in for Minecraft's net.minecraft.client.render.entity.EntityRendererFactory (intermediary class_5617).
package net.minecraft;

import java.util.LinkedHashMap;
import java.util.Map;

/** Entity renderer factory; only its Context is used. */
public interface class_5617 {

    /** What renderers are built from: the equipment renderer and the model part trees. */
    final class class_5618 {
        private final class_10197 equipmentRenderer = new class_10197();

        /** getEquipmentRenderer */
        public class_10197 method_64072() {
            return equipmentRenderer;
        }

        /** getPart: a fresh humanoid part tree (head, body, arms, legs) for any layer, as the mod's models need. */
        public class_630 method_32167(class_5601 layer) {
            Map<String, class_630> parts = new LinkedHashMap<>();
            for (String name : new String[] {"head", "body", "right_arm", "left_arm", "right_leg", "left_leg"}) {
                parts.put(name, new class_630(Map.of()));
            }
            return new class_630(parts);
        }
    }
}
