// Stand-in for Minecraft's net.minecraft.entity.data.TrackedData (intermediary class_2940).
package net.minecraft;

/** A key into an entity's DataTracker: a distinct id (values are kept as they are, so the handler is not needed). */
public final class class_2940<T> {
    private final int id;

    class_2940(int id) {
        this.id = id;
    }

    /** getId */
    public int method_12713() { return id; }

    @Override
    public String toString() { return "TrackedData[" + id + "]"; }
}
