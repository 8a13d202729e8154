package com.example.startermod;

import com.example.startermod.command.SapienceCommands;
import com.example.startermod.config.SapienceConfig;
import com.example.startermod.villager.brain.ISmartVillager;
import com.example.startermod.villager.brain.SmartVillagerManager;
import com.example.startermod.villager.brain.VillagerBrain;
import com.example.startermod.villager.coordination.TaskClaimRegistry;
import com.example.startermod.villager.diagnostics.Diagnostics;
import com.example.startermod.villager.village.Chronicle;
import com.example.startermod.villager.village.CivilizationState;
import com.example.startermod.villager.village.VillageManager;

import java.util.List;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.entity.event.v1.ServerLivingEntityEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.event.player.PlayerBlockBreakEvents;
import net.fabricmc.fabric.api.event.player.UseBlockCallback;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Sapience: Living Villager Civilization Mod.
 *
 * Entry point: registers the commands, the server tick that drives villager brains and the
 * village, society and religion systems, the damage and block-change hooks, the welcome message,
 * and the save and teardown on server stop.
 */
public class StarterMod implements ModInitializer {
    public static final String MOD_ID = "sapiencelv";
    public static final Logger LOGGER = LoggerFactory.getLogger("Sapience");

    /** Track which players have seen the welcome message */
    private static final java.util.Set<java.util.UUID> welcomedPlayers =
            java.util.concurrent.ConcurrentHashMap.newKeySet();

    @Override
    public void onInitialize() {
        // Loaded before any listener below is registered, so nothing registered here can fire
        // ahead of the config load.
        SapienceConfig.load();

        LOGGER.info("Sapience: Living Villager Civilization loading...");

        // Register commands
        CommandRegistrationCallback.EVENT.register((dispatcher, registryAccess, environment) ->
                SapienceCommands.register(dispatcher));

        // Load saved civilization data on server start
        ServerLifecycleEvents.SERVER_STARTED.register(server -> {
            // Saved civilization data is loaded before the orphan sweep and the diagnostics
            // session start below.
            CivilizationState.load(server);

            // Clean up any orphaned speech-bubble stands
            com.example.startermod.villager.communication.SpeechBubbles.sweepOrphans(server);

            // Start the diagnostics session and wire value-shift milestones into it (no side effect
            // on gameplay: the listener only forwards to the diagnostics logger).
            Diagnostics.get().startSession();
            // A null other() is left out of the message rather than printed as "null".
            com.example.startermod.villager.values.ValueShifts.subscribe(s ->
                    Diagnostics.get().event("VALUE_SHIFT",
                            s.axis() + " " + s.subject() + (s.other() != null ? " ~ " + s.other() : "") + " "
                                    + s.from() + "->" + s.to() + " mag=" + s.magnitude()));
        });

        // --- DIAGNOSTICS --- stamp the tick start so we can measure how long everything takes.
        ServerTickEvents.START_SERVER_TICK.register(server -> Diagnostics.get().markTickStart());

        // --- SERVER-SIDE BRAIN TICK ---
        ServerTickEvents.END_SERVER_TICK.register(server -> {
            // The global kill-switch is honoured here: when Sapience is off, only the speech-bubble
            // tick still runs.
            if (!SapienceConfig.get().enabled) {
                // Only the speech-bubble tick runs here; the brains, diagnostics, periodic
                // cleanup, save and the village, society and religion ticks all wait until
                // Sapience is enabled again.
                com.example.startermod.villager.communication.SpeechBubbles.tick(server);
                return;
            }

            // Diagnostics: note the end of this tick.
            Diagnostics.get().noteTickEnd();

            // Tick each smart villager's brain
            SmartVillagerManager.getInstance().tickAll();

            // Get overworld
            net.minecraft.class_3218 overworld = server.method_30002();
            // When there is no overworld, nothing below runs for this tick, including speech
            // bubbles, the periodic cleanup and the auto-save.
            if (overworld == null) return;

            // Tick the speech bubbles
            com.example.startermod.villager.communication.SpeechBubbles.tick(server);
            // --- DEBUG OVERLAY ---
            com.example.startermod.villager.communication.DebugOverlay.tick(server);

            // Diagnostics: per-tick update.
            Diagnostics.get().tick(server);

            // All the periodic work below is timed from overworld game time. At 20 ticks a second,
            // 200 ticks is 10 s and 6000 ticks is 5 min. Each job fires only on an exact multiple,
            // and also at time 0.
            long gameTime = overworld.method_8510();

            // Garbage collection for stale task claims (every 10 seconds)
            if (gameTime % 200 == 0) {
                TaskClaimRegistry.get().cleanup(gameTime);
            }

            // Auto-save every 5 minutes
            if (gameTime % 6000 == 0) {
                // This is in addition to the save on server stop.
                CivilizationState.save(server);
            }

            // Tick village manager
            try {
                // Each system gets its own try, so a throw in one, Errors included, is logged and
                // the other systems still tick this tick.
                VillageManager.getInstance().tick(overworld);
            } catch (Throwable t) {
                Diagnostics.get().exception("VillageManager.tick", t);
            }

            // Tick political system
            if (SapienceConfig.get().enablePolitics) {
                try {
                    // Only ticked while enablePolitics is on; the state is still cleared on server
                    // stop either way.
                    com.example.startermod.villager.society.SocietySystem.getInstance().tick(overworld);
                } catch (Throwable t) {
                    Diagnostics.get().exception("SocietySystem.tick", t);
                }
            }

            // Tick religion system
            if (SapienceConfig.get().enableReligion) {
                try {
                    com.example.startermod.villager.religion.ReligionSystem.getInstance().tick(overworld);
                } catch (Throwable t) {
                    Diagnostics.get().exception("ReligionSystem.tick", t);
                }
            }
        });

        // --- TRAUMA SOURCE: React to damage from any entity ---
        // AFTER_DAMAGE: react once the hit has landed; villagers with a smart brain are told about it.
        ServerLivingEntityEvents.AFTER_DAMAGE.register(
                (entity, source, baseDamageTaken, damageTaken, blocked) -> {
                    // Both checks are needed: the entity must be a class_1646 and also implement
                    // ISmartVillager. Villagers without a smart brain are ignored.
                    if (entity instanceof net.minecraft.class_1646 && entity instanceof ISmartVillager) {
                        ISmartVillager v = (ISmartVillager) entity;
                        // The brain receives damageTaken, not baseDamageTaken.
                        if (v.hasSmartBrain()) v.getSmartBrain().onDamaged(source, damageTaken);
                    }
                });

        // --- DISABLE VILLAGER LETHAL DAMAGE (configurable) ---
        // When enableLethalVillagerFeuds is true, villagers can deal real damage to each other.
        // When false, blocks fatal attacks between villagers while keeping all other logic.
        // Only damage whose attacker is a villager is considered; everything else passes through.
        ServerLivingEntityEvents.ALLOW_DAMAGE.register((entity, source, amount) -> {
            // Only applies when a class_1646 is hit and source.method_5529() is also a class_1646.
            // Every other damage reaches the return true below.
            if (entity instanceof net.minecraft.class_1646 && source.method_5529() instanceof net.minecraft.class_1646) {
                // When disabled, cancel any villager-vs-villager damage that would kill
                if (!SapienceConfig.get().enableLethalVillagerFeuds) {
                    // Compares the incoming amount with entity.method_6032(). For example, with
                    // 5.0 from method_6032(), a 5.0 hit is cancelled and a 4.9 hit goes through
                    // unchanged.
                    if (amount >= entity.method_6032()) {
                        return false; // Cancel: would have killed
                    }
                }
            }
            return true; // Allow everything else
        });

        // --- BLOCK AWARENESS ---

        // Block Break
        PlayerBlockBreakEvents.AFTER.register((world, player, pos, state, blockEntity) -> {
            // The config is read on every event, so toggling enabled takes effect on the next
            // break.
            if (!SapienceConfig.get().enabled) return;
            if (world instanceof net.minecraft.class_3218) {
                net.minecraft.class_3218 sw = (net.minecraft.class_3218) world;
                notifyNearbyOfBlockChange(sw, pos, false);
            }
        });

        // Block Place
        UseBlockCallback.EVENT.register((player, world, hand, hitResult) -> {
            if (SapienceConfig.get().enabled && world instanceof net.minecraft.class_3218) {
                net.minecraft.class_3218 sw = (net.minecraft.class_3218) world;
                // Only fires when the item in the used hand is a class_1747. This callback runs
                // before the use is handled, so a notice can go out for a placement that then does
                // not happen.
                if (player.method_5998(hand).method_7909() instanceof net.minecraft.class_1747) {
                    // Check if they are placing a block
                    notifyNearbyOfBlockChange(sw, hitResult.method_17777(), true);
                }
            }
            // The same result is returned on every path, whether or not any villager was notified.
            return net.minecraft.class_1269.field_5811;
        });

        // Welcome message on join
        ServerPlayConnectionEvents.JOIN.register((handler, sender, server) -> {
            // The master toggle keeps Sapience silent when turned off - no welcome while disabled.
            if (!SapienceConfig.get().enabled || !SapienceConfig.get().showWelcome) return;
            // Only show welcome once per session for each player
            if (handler.field_14140 != null &&
                welcomedPlayers.add(handler.field_14140.method_5667())) {
                // Reached only when add() returned true, that is, on the first join of this UUID
                // since the set was last cleared on server stop.
                handler.field_14140.method_7353(
                    net.minecraft.class_2561.method_43470(
                        "\u00a76\u2726 Sapience is active. \u00a77These villagers have minds of their own. They think, feel, remember, and form bonds."),
                    false);
                // How to interact with them.
                handler.field_14140.method_7353(
                    net.minecraft.class_2561.method_43470(
                        "\u00a77They don't run shops: \u00a7fright-click \u00a77to greet \u00b7 \u00a7fsneak + give a gift \u00a77to befriend \u00b7 \u00a7f/villager \u00a77to read one's thoughts."),
                    false);
                // Explain the name colour shown when a villager feels something strongly.
                handler.field_14140.method_7353(
                    net.minecraft.class_2561.method_43470(
                        "\u00a77A calm villager's name shows \u00a7fwhite\u00a77, and takes on a \u00a7fcolour \u00a77when they feel something strongly \u00a77(gift one, or upset one, to see it)."),
                    false);
                // First-steps guidance; operators (permission level 2) are also pointed at the testbed command.
                boolean isOp = handler.field_14140.method_64475(2);
                // The last line depends on isOp: permission level 2 or higher gets the testbed
                // command, everyone else gets the village hint.
                handler.field_14140.method_7353(
                    net.minecraft.class_2561.method_43470(isOp
                        ? "\u00a77New here? Type \u00a7f/sapience help \u00a77for the basics, or \u00a7f/sapience testbed \u00a77to spawn a quick demo right here."
                        : "\u00a77New here? Type \u00a7f/sapience help \u00a77for the basics, then find a village to watch it all come alive. \u00a78No village nearby? Travel until you reach one, or place a villager spawn egg to start your own."),
                    false);
            }
        });

        // Save on server stop
        ServerLifecycleEvents.SERVER_STOPPING.register(server -> {
            // The count is read before SmartVillagerManager is cleared further down.
            LOGGER.info("Sapience: saving civilization ({} villagers)",
                SmartVillagerManager.getInstance().getActiveBrainCount());
            // The save runs before any of the clears below, so it still sees this session's full
            // state.
            CivilizationState.save(server);

            // Close out the diagnostics session.
            Diagnostics.get().close();

            // Clear the speech bubbles
            com.example.startermod.villager.communication.SpeechBubbles.clear();
            // Drop all value-shift state.
            com.example.startermod.villager.values.ValueShifts.clear();
            // Reset the per-session speech, drama and reaction state.
            com.example.startermod.villager.communication.VillagerSpeech.clear();
            com.example.startermod.villager.communication.DramaDirector.clear();
            com.example.startermod.villager.social.ReactionDivergence.clear();
            // Clear the debug overlay.
            com.example.startermod.villager.communication.DebugOverlay.clear();
            // Managers and registries are reset so the next server start begins empty before
            // CivilizationState.load refills it.
            SmartVillagerManager.getInstance().clear();
            VillagerBrain.resetSession();
            VillageManager.getInstance().clear();
            com.example.startermod.villager.society.SocietySystem.getInstance().clear();
            com.example.startermod.villager.religion.ReligionSystem.getInstance().clear();
            TaskClaimRegistry.get().clear();
            // Clear the in-memory chronicle
            Chronicle.clear();
            // Reset the welcome set so it's shown next session
            welcomedPlayers.clear();
        });

        LOGGER.info("Sapience ready! Every villager has a soul, a mind, and a place in society.");
        LOGGER.info("  Try /villager (inspect the nearest one) and /sapience stats");
    }

    /**
     * Notify nearby villagers of a block change via their smart brain.
     */
    private static void notifyNearbyOfBlockChange(net.minecraft.class_3218 sw, net.minecraft.class_2338 pos, boolean placed) {
        // The box grows by 8 blocks on every side, so a single block position becomes a 17×17×17
        // search area.
        net.minecraft.class_238 box = new net.minecraft.class_238(pos).method_1014(8.0);
        // The predicate keeps only smart-brained ISmartVillager entities, so the cast in the loop
        // always succeeds.
        List<net.minecraft.class_1646> nearby = sw.method_8390(
                net.minecraft.class_1646.class,
                box,
                e -> e instanceof ISmartVillager && ((ISmartVillager) e).hasSmartBrain()
        );
        for (net.minecraft.class_1646 v : nearby) {
            ((ISmartVillager) v).getSmartBrain().noticeBlockChange(pos, placed);
        }
    }
}
