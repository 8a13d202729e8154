// Stand-in for Minecraft's net.minecraft.registry.tag.TagKey (intermediary class_6862).
package net.minecraft;

/** The key of a tag: its registry and id. */
public record class_6862<T>(class_5321<? extends class_2378<T>> comp_326, class_2960 comp_327) {
    /** of */
    public static <T> class_6862<T> method_40092(class_5321<? extends class_2378<T>> registry, class_2960 id) {
        return new class_6862<>(registry, id);
    }
}
