// Stand-in for Minecraft's net.minecraft.entity.decoration.DisplayEntity (intermediary class_8113).
package net.minecraft;

/** A display entity: floats where it is put (no physics) and keeps its display settings through NBT. */
public abstract class class_8113 extends class_1297 {
    private String billboard = "fixed";
    private float viewRange = 1f;
    private int teleportDuration;

    protected class_8113(class_1299<?> type, class_1937 world) {
        super(type, world);
    }

    @Override
    boolean hasPhysics() { return false; }

    /** Host: the view_range setting; clients show the display within 64 blocks times it. */
    public float getViewRange() { return viewRange; }

    @Override
    public void method_5652(class_2487 nbt) {
        super.method_5652(nbt);
        nbt.method_10582("billboard", billboard);
        nbt.method_10548("view_range", viewRange);
        nbt.method_10569("teleport_duration", teleportDuration);
    }

    @Override
    public void method_5749(class_2487 nbt) {
        super.method_5749(nbt);
        if (nbt.method_10545("billboard")) billboard = nbt.method_10558("billboard");
        if (nbt.method_10545("view_range")) viewRange = nbt.method_10583("view_range");
        if (nbt.method_10545("teleport_duration")) teleportDuration = nbt.method_10550("teleport_duration");
    }

    /** DisplayEntity.TextDisplayEntity: shows a text, kept as its JSON under the NBT key "text". */
    public static class class_8123 extends class_8113 {
        private String textJson = "\"\"";

        public class_8123(class_1299<?> type, class_1937 world) {
            super(type, world);
        }

        /** Host: the text component JSON, e.g. "\"Hello\"" or {"text":"Hello"}. */
        public String getTextJson() { return textJson; }

        @Override
        public void method_5652(class_2487 nbt) {
            super.method_5652(nbt);
            nbt.method_10582("text", textJson);
        }

        @Override
        public void method_5749(class_2487 nbt) {
            super.method_5749(nbt);
            if (nbt.method_10545("text")) textJson = nbt.method_10558("text");
        }
    }
}
