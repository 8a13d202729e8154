// Stand-in for Minecraft's net.minecraft.client.render.entity.state.EntityRenderState (intermediary class_10017).
package net.minecraft;

/** What an entity renderer reads about one entity for one frame. */
public class class_10017 {
    public double x;
    public double y;
    public double z;
}
