/*
 * Hooks the end of the villager render-state update and copies per-villager data into side stores
 * keyed by the render state object: a gene value, two hand stacks and four equipment-slot stacks.
 * Each of the three copies has its own config flag and is read fresh on every call.
 */
package com.example.startermod.mixin.client;

import com.example.startermod.client.VillagerArmorData;
import com.example.startermod.client.VillagerGeneData;
import com.example.startermod.client.VillagerHeldItemData;
import com.example.startermod.config.SapienceConfig;
import com.example.startermod.villager.brain.ISmartVillager;

import net.minecraft.class_10080;
import net.minecraft.class_1304;
import net.minecraft.class_1646;
import net.minecraft.class_1799;
import net.minecraft.class_963;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Snapshots the villager's four armor slots (HEAD/CHEST/LEGS/FEET) into its render state at the end
 * of render-state extraction, so they can be drawn later. Does nothing unless
 * {@code enableVillagerArmor} is set in the config.
 */
@Mixin(class_963.class)
public class VillagerArmorCaptureMixin {

    /**
     * Injected at TAIL, so it runs after the normal state update, with the same villager and
     * state; tickDelta is not used here.
     */
    @Inject(
            method = "updateRenderState(Lnet/minecraft/entity/passive/VillagerEntity;Lnet/minecraft/client/render/entity/state/VillagerEntityRenderState;F)V",
            at = @At("TAIL")
    )
    private void sapience$captureArmor(class_1646 villager, class_10080 state, float tickDelta, CallbackInfo ci) {
        // The cast needs the villager to implement ISmartVillager, otherwise it throws
        // ClassCastException.
        if (SapienceConfig.get().enableGeneColors) VillagerGeneData.put(state, ((ISmartVillager) villager).getSapienceGenes());
        if (SapienceConfig.get().enableHeldItems) {
            // A new two-element array is built on every call.
            VillagerHeldItemData.put(state, new class_1799[] {villager.method_6047(), villager.method_6079()});
        }
        // This early return skips only the armor copy, because the gene and held-item copies above
        // have already run.
        if (!SapienceConfig.get().enableVillagerArmor) return;
        // Stacks are stored in a fixed slot order (head, chest, legs, feet, as the class comment
        // lists), so a reader must index by that order.
        VillagerArmorData.put(state, new class_1799[] {
                villager.method_6118(class_1304.field_6169),
                villager.method_6118(class_1304.field_6174),
                villager.method_6118(class_1304.field_6172),
                villager.method_6118(class_1304.field_6166)
        });
    }
}
