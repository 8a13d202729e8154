/*
 * Client entry point that adds three extra feature layers (armour, gene-colour head overlay and
 * held items) to every renderer of type class_963, then initialises VisualHarness.
 */
package com.example.startermod.client;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.rendering.v1.LivingEntityFeatureRendererRegistrationCallback;

@SuppressWarnings("null")
public class SapienceClient implements ClientModInitializer {

    @Override
    public void onInitializeClient() {
        LivingEntityFeatureRendererRegistrationCallback.EVENT.register(
                (entityType, renderer, registrationHelper, context) -> {
                    // The callback runs for each living-entity renderer, so this type check limits
                    // the extra layers to class_963 renderers and leaves all others untouched.
                    if (renderer instanceof net.minecraft.class_963) {
                        net.minecraft.class_963 villagerRenderer = (net.minecraft.class_963) renderer;
                        // Armour, gene colour and held items are added as extra feature layers on the
                        // villager renderer.
                        registrationHelper.register(new VillagerArmorFeatureRenderer(villagerRenderer, context));
                        // Unlike the armour layer, which needs the context to build its equipment
                        // renderer and armour models, these two layers need only the parent
                        // renderer.
                        registrationHelper.register(new VillagerGeneFeatureRenderer(villagerRenderer));
                        registrationHelper.register(new VillagerHeldItemFeatureRenderer(villagerRenderer));
                    }
                });

        // Initialise the visual harness.
        VisualHarness.init();
    }
}
