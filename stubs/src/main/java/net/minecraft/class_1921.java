// Stand-in for Minecraft's net.minecraft.client.render.RenderLayer (intermediary class_1921).
package net.minecraft;

/** A render layer, reduced to its kind and texture so a host can tell layers apart. */
public abstract class class_1921 {
    public final String name;
    public final class_2960 texture;

    protected class_1921(String name, class_2960 texture) {
        this.name = name;
        this.texture = texture;
    }

    /** getEntityTranslucent */
    public static class_1921 method_23580(class_2960 texture) {
        // New layer each call; vanilla caches per texture.
        return new class_1921("entity_translucent", texture) {};
    }

    @Override
    public String toString() {
        return name + "[" + texture + "]";
    }
}
