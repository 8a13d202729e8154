// Stand-in for Minecraft's net.minecraft.client.render.entity.model.EntityModelLayer (intermediary class_5601).
package net.minecraft;

/** Names a baked model layer. */
public final class class_5601 {
    public final String name;

    public class_5601(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
