package com.example.startermod.mixin;

import com.example.startermod.config.SapienceConfig;
import com.example.startermod.villager.brain.ISmartVillager;
import com.example.startermod.villager.brain.SmartVillagerManager;
import com.example.startermod.villager.brain.VillagerBrain;
import com.example.startermod.villager.coordination.TaskClaimRegistry;
import com.example.startermod.villager.diagnostics.Diagnostics;
import com.example.startermod.villager.family.FamilySystem;
import com.example.startermod.villager.society.SocietySystem;
import com.example.startermod.villager.village.Chronicle;
import com.example.startermod.villager.village.Graves;
import com.example.startermod.villager.village.VillageManager;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;

import net.minecraft.class_1268;
import net.minecraft.class_1269;
import net.minecraft.class_1282;
import net.minecraft.class_1297;
import net.minecraft.class_1646;
import net.minecraft.class_1657;
import net.minecraft.class_1799;
import net.minecraft.class_1807;
import net.minecraft.class_1826;
import net.minecraft.class_2338;
import net.minecraft.class_2487;
import net.minecraft.class_2561;
import net.minecraft.class_2940;
import net.minecraft.class_2943;
import net.minecraft.class_2945;
import net.minecraft.class_3218;
import net.minecraft.class_3222;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Mixin into VillagerEntity to add the smart brain system.
 * Attaches a VillagerBrain to each villager and hooks into tick, interaction, NBT and death.
 */
@Mixin(class_1646.class)
public abstract class VillagerEntityMixin implements ISmartVillager {

    @Unique
    private VillagerBrain startermod_smartBrain;

    // DNA — packed color gene stored in tracked data so it syncs to clients. Defaults to 0.
    @Unique
    private static final class_2940<Integer> STARTERMOD_GENES =
            class_2945.method_12791(class_1646.class, class_2943.field_13327);

    // Maximum number of nearby villagers that voice a death
    @Unique
    private static final int MAX_DEATH_VOICES = 3;

    /**
     * require = 1 makes Mixin fail at load time if initDataTracker cannot be targeted. The genes
     * then cannot silently go untracked.
     */
    @Inject(method = "initDataTracker", at = @At("TAIL"), require = 1)
    private void startermod_initGenes(class_2945.class_9222 builder, CallbackInfo ci) {
        // Every villager starts with gene value 0 until setSapienceGenes is called.
        builder.method_56912(STARTERMOD_GENES, 0);
    }

    @Override
    public int getSapienceGenes() {
        return ((class_1646) (Object) this).method_5841().method_12789(STARTERMOD_GENES);
    }

    @Override
    public void setSapienceGenes(int packed) {
        ((class_1646) (Object) this).method_5841().method_12778(STARTERMOD_GENES, packed);
    }

    @Override
    public VillagerBrain getSmartBrain() {
        // Created lazily. The field stays null until first use or an NBT read, which is what
        // hasSmartBrain reports.
        if (startermod_smartBrain == null) {
            class_1646 self = (class_1646) (Object) this;
            startermod_smartBrain = SmartVillagerManager.getInstance().getOrCreateBrain(self);
        }
        return startermod_smartBrain;
    }

    @Override
    public boolean hasSmartBrain() {
        // Does not create a brain, unlike getSmartBrain. writeNbt relies on this to skip villagers
        // that never had one.
        return startermod_smartBrain != null;
    }

    @Inject(method = "mobTick", at = @At("HEAD"), cancellable = true, require = 1)
    private void startermod_onMobTick(CallbackInfo ci) {
        class_1646 self = (class_1646) (Object) this;

        // The server drives the AI; skip Sapience on the client.
        if (self.method_37908().method_8608()) {
            return;
        }

        // Run Sapience logic first. If the tick throws, log it and let the brain
        // recover; a failure during recovery is swallowed.
        Diagnostics.get().noteMobTick();
        // Throwable is caught so one villager's broken brain cannot abort the rest of the world
        // tick.
        try {
            getSmartBrain().tick();
        } catch (Throwable t) {
            Diagnostics.get().exception("VillagerBrain.tick", t);
            try {
                // Returns the same cached brain that just threw, so recovery acts on its state.
                getSmartBrain().onTickException();
            } catch (Throwable ignored) {}
        }

        // Cancel vanilla AI entirely so it doesn't overwrite pathfinder destinations
        // with work-site POI pathfinding every tick.
        if (SapienceConfig.get().enabled) {
            ci.cancel();
        }
    }

    @Inject(method = "interactMob", at = @At("HEAD"), cancellable = true, require = 1)
    private void startermod_onInteract(class_1657 player, class_1268 hand, CallbackInfoReturnable<class_1269> cir) {
        class_1646 self = (class_1646) (Object) this;

        // With the master switch off, vanilla trading runs, as vanilla AI does in the tick hook.
        if (!SapienceConfig.get().enabled) return;

        // Skip Sapience interactions if holding a spawn egg or name tag (let admin tools/renaming work)
        class_1799 held = player.method_5998(hand);
        // Returning without a value lets vanilla interactMob run for spawn eggs and name tags.
        if (held.method_7909() instanceof class_1826
                || held.method_7909() instanceof class_1807) {
            return; // Let vanilla handle spawn eggs and name tags normally
        }

        // Interaction logic runs on the server only
        if (self.method_37908().method_8608()) {
            // The client reports success without running vanilla, so no trade screen opens. The
            // server does the actual handling.
            cir.setReturnValue(class_1269.field_5812);
            return;
        }

        VillagerBrain brain = getSmartBrain();

        // Sneak + item in hand = gift to the villager
        if (player.method_5715() && !held.method_7960()) {
            brain.onReceiveGift(player, held.method_46651(1));
            if (!player.method_31549().field_7477) {
                held.method_7934(1);
            }
        }
        // Sneak + empty hand = sneak interaction
        else if (player.method_5715() && held.method_7960()) {
            brain.onSneakInteract(player);
        }
        // Normal click
        else {
            brain.onPlayerInteract(player);
        }

        // Cancel vanilla trade GUI so it doesn't override our system
        cir.setReturnValue(class_1269.field_5812);
    }

    /**
     * At RETURN the vanilla fields are already written. The sapience_brain key is added only when
     * a brain exists.
     */
    @Inject(method = "writeCustomDataToNbt", at = @At("RETURN"), require = 1)
    private void startermod_writeNbt(class_2487 nbt, CallbackInfo ci) {
        if (hasSmartBrain()) {
            nbt.method_10566("sapience_brain", getSmartBrain().toNbt());
        }
    }

    @Inject(method = "readCustomDataFromNbt", at = @At("RETURN"), require = 1)
    private void startermod_readNbt(class_2487 nbt, CallbackInfo ci) {
        // Villagers saved without the key keep a null brain until getSmartBrain creates one.
        if (nbt.method_10545("sapience_brain")) {
            class_1646 self = (class_1646) (Object) this;
            try {
                startermod_smartBrain = VillagerBrain.fromNbt(self, nbt.method_10562("sapience_brain"));
                // Register with the manager so queries see it.
                SmartVillagerManager.getInstance().setBrain(self.method_5667(), startermod_smartBrain);
                // Sync saved color gene to the tracked data so the client re-tints
                // the restored villager. Opt-in: gene-driven tinting stays
                // disabled by default (see SapienceConfig.enableGeneColors).
                if (SapienceConfig.get().enableGeneColors) {
                    setSapienceGenes(startermod_smartBrain.getGenome().packColor());
                }
            } catch (Throwable t) {
                // One corrupt saved brain must never abort entity loading. Route the
                // failure into diagnostics and null out the partially-built brain.
                Diagnostics.get().exception("VillagerBrain.fromNbt", t);
                // Clearing the field lets the next getSmartBrain call build a fresh brain through
                // the manager.
                startermod_smartBrain = null;
            }
        }
    }

    /**
     * Runs at HEAD, before vanilla's own death handling.
     */
    @Inject(method = "onDeath", at = @At("HEAD"), require = 1)
    private void startermod_onDeath(class_1282 source, CallbackInfo ci) {
        class_1646 self = (class_1646) (Object) this;
        if (self.method_37908().method_8608()) return;

        // Generate diegetic gravestone text + record the death
        String who = self.method_5797() != null ? self.method_5797().getString() : "A villager";
        String causeId = source != null ? source.method_5525() : null;
        String killerName = (source != null && source.method_5529() != null)
                ? source.method_5529().method_5477().getString() : null;
        String obituary = Graves.deathSentence(who, causeId, killerName);
        Chronicle.record(Chronicle.Category.DEATH, self.method_5667(), null, -1, obituary);

        // Note the cause for diagnostics
        class_1297 killer = (source != null) ? source.method_5529() : null;
        String killerClass = killer == null ? "ENV"
                            : killer instanceof class_1646 ? "VILLAGER"
                            : killer instanceof class_1657 ? "PLAYER"
                            : "MOB";
        Diagnostics.get()
                .event("DEATH", self, "cause=" + (source != null ? source.method_5525() : "unknown")
                        + " killer=" + killerClass);

        // Loot drop — drain the dying villager's inventory to the world.
        VillagerBrain dying = getSmartBrain();
        if (dying != null && self.method_37908() instanceof class_3218 dropWorld) {
            dying.getInventory().dropAll(dropWorld);
        }

        // Abandon any half-built structure.
        if (dying != null) dying.getBuildingSystem().cancelBuilding();
        // Stop any gathering task.
        if (dying != null) dying.getGatheringSystem().stopTask();

        // Clean up brain registry so we don't leak state
        SmartVillagerManager.getInstance().removeBrain(self.method_5667());
        TaskClaimRegistry.get().releaseAll(self.method_5667());
        // Drop society rows for the dead villager.
        SocietySystem.getInstance()
                .onVillagerDeath(self.method_5667());

        // Only established villages get a gravestone block
        class_2338 grave = self.method_24515();
        class_2338 vcRaw = VillageManager.getInstance().getVillageCenter(self.method_5667());
        boolean established = VillageManager.getInstance().isEstablishedVillage(self.method_5667());
        if (established && vcRaw != null && grave.method_19771(vcRaw, 64.0)) {
            if (self.method_37908() instanceof class_3218 sw) {
                // When no grave block is placed, the villager's death position is registered as
                // the burial site instead.
                class_2338 placed = Graves.place(sw, self, source);
                // Register the burial site with the village
                VillageManager.getInstance().addBurialSite(placed != null ? placed : grave);
                // Tell players near the village that a villager died.
                class_2561 notice = class_2561.method_43470(
                        "§7☠ " + obituary);
                for (class_3222 p : sw.method_18456()) {
                    if (p.method_24515().method_19771(vcRaw, 100.0)) {
                        p.method_7353(notice, false);
                    }
                }
            }
        }

        // Notify nearby villagers + orphan spouse / children. Witnesses are limited by
        // distance, and only the closest MAX_DEATH_VOICES of them voice the death.
        UUID deadId = self.method_5667();
        List<VillagerBrain> nearby = new ArrayList<>();
        for (VillagerBrain brain : SmartVillagerManager.getInstance().getAllBrains()) {
            class_1646 v = brain.getVillager();
            // Skips null, self and already-dead villagers, so the dead villager never mourns
            // itself.
            if (v == null || v == self || !v.method_5805()) continue;
            // Partner and child updates apply to every live villager at any distance. Only the
            // 24.0 check limits who counts as a witness.
            FamilySystem fam = brain.getFamilySystem();
            if (deadId.equals(fam.getPartnerId())) fam.onPartnerDeath();
            if (fam.getChildren().contains(deadId)) fam.onChildDeath(deadId);
            if (v.method_5739(self) < 24.0F) nearby.add(brain);
        }
        // Deterministic order — closest-first, UUID tiebreak.
        nearby.sort(Comparator
                .comparingDouble((VillagerBrain b) -> b.getVillager().method_5858(self))
                .thenComparing(b -> b.getVillager().method_5667()));
        // Every witness is notified, but only the first MAX_DEATH_VOICES speak. With 5 witnesses,
        // indices 0–2 get true and 3–4 get false.
        for (int i = 0; i < nearby.size(); i++) {
            nearby.get(i).onNearbyVillagerDeath(self, i < MAX_DEATH_VOICES);
        }
    }
}
