// Stand-in for Minecraft's net.minecraft.util.WorldSavePath (intermediary class_5218).
package net.minecraft;

/** A path inside a world's save directory. */
public final class class_5218 {
    public static final class_5218 field_24188 = new class_5218(".");
    private final String relativePath;

    private class_5218(String relativePath) {
        this.relativePath = relativePath;
    }

    /** getRelativePath: to resolve against the save directory. */
    public String method_27423() { return relativePath; }
}
