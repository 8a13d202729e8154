package com.example.startermod.mixin;

import com.example.startermod.config.SapienceConfig;

import net.minecraft.class_1309;
import net.minecraft.class_1642;
import net.minecraft.class_1646;
import net.minecraft.class_3218;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Mixin to stop zombies from converting the villagers they kill into zombie villagers
 * while Sapience and preventZombieConversion are enabled.
 */
@Mixin(class_1642.class)
public abstract class ZombieConversionMixin {

    @Inject(method = "onKilledOther", at = @At("HEAD"), cancellable = true)
    private void startermod_noVillagerConversion(class_3218 world, class_1309 other, CallbackInfoReturnable<Boolean> cir) {
        // Cancel the vanilla conversion (zombie kills villager -> zombie villager).
        if (other instanceof class_1646 && SapienceConfig.get().enabled
                && SapienceConfig.get().preventZombieConversion) {
            // Setting a return value at HEAD cancels the rest of onKilledOther, skipping the
            // conversion. The villager's death itself still stands.
            cir.setReturnValue(true); // Skip vanilla's conversion logic
        }
    }
}
