// Stand-in for Minecraft's net.minecraft.client.model.ModelPart (intermediary class_630).
package net.minecraft;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** A model part with a pose and named children; render() draws nothing but records each call. */
public final class class_630 {
    /** One recorded render() call. */
    public record Draw(class_4588 vertices, int light, int overlay, int color) {}

    public float field_3657; // pivotX
    public float field_3656; // pivotY
    public float field_3655; // pivotZ
    public float field_3654; // pitch
    public float field_3675; // yaw
    public float field_3674; // roll
    public boolean field_3665 = true; // visible

    public final Map<String, class_630> children;
    public final List<Draw> draws = new ArrayList<>();

    public class_630(Map<String, class_630> children) {
        this.children = new LinkedHashMap<>(children);
    }

    /** getChild; unknown names fail as in the game. */
    public class_630 method_32086(String name) {
        class_630 child = children.get(name);
        if (child == null) throw new java.util.NoSuchElementException("Can't find part " + name);
        return child;
    }

    /** render: a hidden part draws nothing, a visible one records the call and renders its children. */
    public void method_22699(class_4587 matrices, class_4588 vertices, int light, int overlay, int color) {
        if (!field_3665) return;
        draws.add(new Draw(vertices, light, overlay, color));
        for (class_630 child : children.values()) child.method_22699(matrices, vertices, light, overlay, color);
    }
}
