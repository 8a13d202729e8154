// Stand-in for Minecraft's net.minecraft.client.render.entity.feature.FeatureRendererContext (intermediary class_3883).
package net.minecraft;

/** What a feature renderer is attached to: gives it the entity model. */
public interface class_3883<S, M> {
    /** getModel */
    M getModel();
}
