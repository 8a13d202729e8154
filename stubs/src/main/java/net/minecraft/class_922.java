// Stand-in for Minecraft's net.minecraft.client.render.entity.LivingEntityRenderer (intermediary class_922).
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

/** A living-entity renderer: a model plus feature layers; the model itself is not drawn. */
public abstract class class_922<T extends class_1309, S extends class_10042, M extends class_583<? super S>>
        implements class_3883<S, M> {
    protected final M model;
    public final List<class_3887<S, M>> features = new ArrayList<>();

    protected class_922(M model) {
        this.model = model;
    }

    @Override
    public M getModel() {
        return model;
    }

    /** Adds a feature layer; takes any feature so it can serve as the Fabric RegistrationHelper ({@code r::addFeature}). */
    @SuppressWarnings("unchecked")
    public void addFeature(class_3887<?, ?> feature) {
        features.add((class_3887<S, M>) feature);
    }

    public abstract S createRenderState();

    /** updateRenderState: copies what a frame needs from the entity into the state. */
    public abstract void method_62354(T entity, S state, float tickDelta);

    /** Draws one frame: every feature layer in order of registration. */
    public void render(S state, class_4587 matrices, class_4597 vertexConsumers, int light) {
        for (class_3887<S, M> feature : features) {
            feature.method_4199(matrices, vertexConsumers, light, state, 0f, 0f);
        }
    }
}
