// Stand-in for Minecraft's net.minecraft.client.render.entity.feature.FeatureRenderer (intermediary class_3887).
package net.minecraft;

/** An extra layer drawn on top of an entity by its renderer. */
public abstract class class_3887<S, M> {
    private final class_3883<S, M> context;

    protected class_3887(class_3883<S, M> context) {
        this.context = context;
    }

    /** render */
    public abstract void method_4199(class_4587 matrices, class_4597 vertexConsumers, int light, S state,
                                     float limbAngle, float limbDistance);

    /** getContextModel */
    public M method_17165() {
        return context.getModel();
    }
}
