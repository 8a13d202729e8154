// Stand-in for Minecraft's net.minecraft.component.ComponentType (intermediary class_9331).
package net.minecraft;

/** The type of a data component; its instances are in class_9334. */
public final class class_9331<T> {
    private final String name;

    class_9331(String name) {
        this.name = name;
    }

    @Override
    public String toString() { return "minecraft:" + name; }
}
