/*
 * Builds the Brigadier command tree for /villager and /sapience and implements each subcommand as
 * a private static handler that reads or changes the shared villager brains. Handlers find
 * villagers through SmartVillagerManager.getInstance().getAllBrains(), skip missing or dead ones,
 * and filter by squared distance from the command position or the executing player. They then
 * either print a readout or call VillagerBrain debug hooks and report what they touched.
 * Informational subcommands have no permission check, while most forcing and testing subcommands
 * require permission level 2. The int a handler returns becomes the command result, usually the
 * number of villagers affected, or 1 for pass and 0 for fail.
 */
package com.example.startermod.command;

import com.example.startermod.villager.brain.SmartVillagerManager;
import com.example.startermod.villager.brain.VillagerBrain;
import com.example.startermod.villager.emotion.Emotion;
import com.example.startermod.villager.village.Chronicle;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;

import net.minecraft.class_124;
import net.minecraft.class_1297;
import net.minecraft.class_1299;
import net.minecraft.class_1304;
import net.minecraft.class_1588;
import net.minecraft.class_1646;
import net.minecraft.class_1657;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_1937;
import net.minecraft.class_2168;
import net.minecraft.class_2170;
import net.minecraft.class_2244;
import net.minecraft.class_2246;
import net.minecraft.class_2302;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_238;
import net.minecraft.class_2383;
import net.minecraft.class_243;
import net.minecraft.class_2561;
import net.minecraft.class_2595;
import net.minecraft.class_2680;
import net.minecraft.class_2742;
import net.minecraft.class_3218;
import net.minecraft.class_3222;

/**
 * /villager    – inspect the nearest villager's personality and state
 * /sapience    – show overall village statistics
 * /sapience testbed – spawn test villagers and give a player debug tools
 */
public class SapienceCommands {

    /**
     * Registers both command roots on the given dispatcher. Each literal's executes lambda only
     * forwards the command source, or a parsed argument, to a private handler, so the behaviour
     * lives in the handlers below. The order of the then calls only shapes the tree, not which one
     * runs. A node with requires(s -> s.method_9259(2)) is hidden from and refused to sources
     * below level 2, and its children inherit that gate.
     */
    public static void register(CommandDispatcher<class_2168> dispatcher) {
        // /villager takes no arguments and has no permission requirement, so any player can read
        // the nearest villager's state through inspectNearest.
        dispatcher.register(class_2170.method_9247("villager")
                .executes(ctx -> inspectNearest(ctx.getSource())));

        // The /sapience root. Subcommands without a requires call (stats, version, villages, help,
        // history) stay open to every source. The executes at the very end of the chain gives the
        // bare /sapience the same behaviour as /sapience stats.
        dispatcher.register(class_2170.method_9247("sapience")
                .then(class_2170.method_9247("stats").executes(ctx -> villageStats(ctx.getSource())))

                .then(class_2170.method_9247("version")
                        .executes(ctx -> {
                            // Asks the Fabric loader for the container registered under the id
                            // "sapiencelv". When none is found the Optional is empty and the
                            // version falls back to "unknown", so the command never fails.
                            String ver = net.fabricmc.loader.api.FabricLoader.getInstance()
                                    .getModContainer("sapiencelv")
                                    .map(m -> m.getMetadata().getVersion().getFriendlyString())
                                    .orElse("unknown");
                            // Feedback is built inside a supplier lambda, so the text is only
                            // constructed when the feedback is actually delivered.
                            ctx.getSource().method_9226(
                                    () -> class_2561.method_43470("§bSapience §7v" + ver + " §8· living villager civilization"),
                                    false);
                            // Brigadier treats the returned int as the success count; 1 marks the
                            // version query as done.
                            return 1;
                        }))

                // Hot-reload config/sapience.json without restarting the server.
                .then(class_2170.method_9247("reload")
                        .requires(s -> s.method_9259(2))
                        .executes(ctx -> {
                            // reload() reports success as a boolean. It is reused for both the
                            // message and the result, so scripts can tell a failed reload (0) from
                            // a good one (1).
                            boolean ok = com.example.startermod.config.SapienceConfig.reload();
                            // Unlike the other feedback calls in this class, which pass false,
                            // this one passes true as the second argument.
                            ctx.getSource().method_9226(() -> class_2561.method_43470(
                                    ok ? "§aSapience config reloaded." : "§cSapience config reload failed (see log)."), true);
                            return ok ? 1 : 0;
                        }))

                .then(class_2170.method_9247("debug")
                        .requires(s -> s.method_9259(2))
                        .executes(ctx -> debugDump(ctx.getSource()))
                        // F3-style overlay above nearby villagers.
                        .then(class_2170.method_9247("overlay").executes(ctx -> toggleOverlay(ctx.getSource()))))

                .then(class_2170.method_9247("villages")
                        .executes(ctx -> listVillages(ctx.getSource())))
                .then(class_2170.method_9247("watch")
                        .requires(s -> s.method_9259(2))
                        .executes(ctx -> watchNearest(ctx.getSource())))
                .then(class_2170.method_9247("help")
                        .executes(ctx -> printHelp(ctx.getSource())))

                // Setup a test village around the calling player
                .then(class_2170.method_9247("testbed")
                        .requires(s -> s.method_9259(2))
                        .executes(ctx -> setupTestbed(ctx.getSource())))

                // Stage a photo-ready scene around the player: varied clear moods
                // and a grave with a mourning villager.
                .then(class_2170.method_9247("showcase")
                        .requires(s -> s.method_9259(2))
                        .executes(ctx -> setupShowcase(ctx.getSource())))

                // Force-give a pickaxe and mining AI to villagers near player
                .then(class_2170.method_9247("mine")
                        .requires(s -> s.method_9259(2))
                        .executes(ctx -> forceMineNear(ctx.getSource())))

                // Force chopping AI on villagers near player
                .then(class_2170.method_9247("chop")
                        .requires(s -> s.method_9259(2))
                        .executes(ctx -> forceChopNear(ctx.getSource())))

                // Arm for duty + engage nearest hostile, to verify blocking.
                .then(class_2170.method_9247("shieldtest")
                        .requires(s -> s.method_9259(2))
                        .executes(ctx -> forceShieldTest(ctx.getSource())))

                // Building layer: force building on villagers near you.
                .then(class_2170.method_9247("build")
                        .requires(s -> s.method_9259(2))
                        .executes(ctx -> forceBuildNear(ctx.getSource())))
                .then(class_2170.method_9247("buildtype")
                        .requires(s -> s.method_9259(2))
                        .then(class_2170.method_9244("type", StringArgumentType.word())
                                .executes(ctx -> forceBuildTypeNear(ctx.getSource(), StringArgumentType.getString(ctx, "type")))))
                .then(class_2170.method_9247("buildat")
                        .requires(s -> s.method_9259(2))
                        .then(class_2170.method_9244("type", StringArgumentType.word())
                                .executes(ctx -> forceBuildAtNear(ctx.getSource(), StringArgumentType.getString(ctx, "type")))))
                .then(class_2170.method_9247("givebuild")
                        .requires(s -> s.method_9259(2))
                        .executes(ctx -> forceGiveBuildNear(ctx.getSource())))

                // Give villagers near you wheat seeds so they can sow.
                .then(class_2170.method_9247("giveseeds")
                        .requires(s -> s.method_9259(2))
                        .executes(ctx -> forceGiveSeedsNear(ctx.getSource())))

                // Drain REST on villagers near you.
                .then(class_2170.method_9247("drainrest")
                        .requires(s -> s.method_9259(2))
                        .executes(ctx -> forceDrainRestNear(ctx.getSource())))

                // Drain HUNGER on villagers near you.
                .then(class_2170.method_9247("drainhunger")
                        .requires(s -> s.method_9259(2))
                        .executes(ctx -> forceDrainHungerNear(ctx.getSource())))

                // Place a structure at your position (placerepair also registers it).
                .then(class_2170.method_9247("placecottage")
                        .requires(s -> s.method_9259(2))
                        .executes(ctx -> placeHomeNear(ctx.getSource(),
                                com.example.startermod.villager.building.Blueprint.Type.COTTAGE, false)))
                .then(class_2170.method_9247("placegrouphouse")
                        .requires(s -> s.method_9259(2))
                        .executes(ctx -> placeHomeNear(ctx.getSource(),
                                com.example.startermod.villager.building.Blueprint.Type.GROUP_HOUSE, false)))
                .then(class_2170.method_9247("placerepair")
                        .requires(s -> s.method_9259(2))
                        .executes(ctx -> placeHomeNear(ctx.getSource(),
                                com.example.startermod.villager.building.Blueprint.Type.COTTAGE, true)))

                // Force the foraging AI on villagers near you.
                .then(class_2170.method_9247("forage")
                        .requires(s -> s.method_9259(2))
                        .executes(ctx -> forceForageNear(ctx.getSource())))

                // Force the farming AI on villagers near you.
                .then(class_2170.method_9247("farm")
                        .requires(s -> s.method_9259(2))
                        .executes(ctx -> forceFarmNear(ctx.getSource())))

                // Scenario: force a villager to socialize with neighbours who refuse,
                // to verify it drifts off instead of freezing in front of them.
                .then(class_2170.method_9247("socialfreeze")
                        .requires(s -> s.method_9259(2))
                        .executes(ctx -> forceSocialFreeze(ctx.getSource())))

                // Force an adult speech line on all nearby villagers to check
                // that children suppress it.
                .then(class_2170.method_9247("babyspeak")
                        .requires(s -> s.method_9259(2))
                        .executes(ctx -> forceBabySpeak(ctx.getSource())))

                // Force an engage toward the nearest hostile.
                .then(class_2170.method_9247("forceengage")
                        .requires(s -> s.method_9259(2))
                        .executes(ctx -> forceEngageNear(ctx.getSource())))

                // Seed a strong grudge.
                // 'player' variant targets the nearest player;
                // the default variant pits each villager against its nearest neighbour;
                // 'one' seeds a single one-way grudge.
                .then(class_2170.method_9247("grudge")
                        .requires(s -> s.method_9259(2))
                        .executes(ctx -> forceGrudge(ctx.getSource(), false))
                        .then(class_2170.method_9247("player")
                                .executes(ctx -> forceGrudge(ctx.getSource(), true)))
                        .then(class_2170.method_9247("one")
                                .executes(ctx -> forceGrudgeOne(ctx.getSource()))))

                // Seed strong loyalty bonds between nearby villagers. Then hit one of
                // them and its bonded neighbours should come to its aid.
                .then(class_2170.method_9247("bond")
                        .requires(s -> s.method_9259(2))
                        .executes(ctx -> forceBond(ctx.getSource())))

                // Show the public Chronicle - the shared history the village remembers.
                .then(class_2170.method_9247("history")
                        .executes(ctx -> showHistory(ctx.getSource())))

                .then(class_2170.method_9247("report")
                        .requires(s -> s.method_9259(2))
                        .executes(ctx -> {
                            // Writes the diagnostics report and reports whether the file
                            // was actually written.
                            com.example.startermod.villager.diagnostics.Diagnostics d =
                                    com.example.startermod.villager.diagnostics.Diagnostics.get();
                            // fullReport() returning false means nothing was written. The file
                            // size below is only read to tell the user how much went out.
                            boolean ok = d.fullReport();
                            java.nio.file.Path f = d.getFile();
                            long bytes = 0;
                            // A null path or any exception from Files.size leaves bytes at 0. A
                            // failing size lookup never turns a written report into a failure.
                            try { if (f != null) bytes = java.nio.file.Files.size(f); } catch (Exception ignored) {}
                            // The absolute path is appended only when getFile() returned one, so a
                            // null path gives the short success message.
                            String msg = ok
                                    ? "§aDiagnostics report written §7(" + bytes + " bytes)"
                                      + (f != null ? " §7→ " + f.toAbsolutePath() : "")
                                    : "§cDiagnostics report FAILED, nothing was written (log writer not open; is enableDiagnostics on and the disk writable?)";
                            ctx.getSource().method_9226(() -> class_2561.method_43470(msg), false);
                            // The result mirrors fullReport(): 1 when the report was written, 0
                            // otherwise.
                            return ok ? 1 : 0;
                        }))

                // Write a leak check to the diagnostics log.
                .then(class_2170.method_9247("leakcheck")
                        .requires(s -> s.method_9259(2))
                        .executes(ctx -> {
                            // The leak check writes to the diagnostics log, and this command only
                            // confirms it ran; it always returns 1 whatever leakCheck() found.
                            com.example.startermod.villager.diagnostics.Diagnostics.get().leakCheck();
                            ctx.getSource().method_9226(() -> class_2561.method_43470(
                                    "§aLeakcheck written to diagnostics log."), false);
                            return 1;
                        }))

                // Write a marker line so you can find the exact log moment
                // where a weird thing happened. Usage:
                //   /sapience mark something feels off here
                //   /sapience mark      (anonymous marker)
                .then(class_2170.method_9247("mark")
                        .requires(s -> s.method_9259(2))
                        .then(class_2170.method_9244("note", StringArgumentType.greedyString())
                                .executes(ctx -> {
                                    // greedyString consumes the rest of the input, spaces
                                    // included, so "/sapience mark a b c" arrives as the single
                                    // note "a b c".
                                    String note = StringArgumentType.getString(ctx, "note");
                                    com.example.startermod.villager.diagnostics.Diagnostics.get().mark(note);
                                    ctx.getSource().method_9226(() -> class_2561.method_43470(
                                            "§aMarked this moment: §f" + note), false);
                                    return 1;
                                }))
                        .executes(ctx -> {
                            // Reached only when no note argument follows "mark". It writes the
                            // fixed placeholder "(no note)" so every marker line still carries
                            // text.
                            com.example.startermod.villager.diagnostics.Diagnostics.get().mark("(no note)");
                            ctx.getSource().method_9226(() -> class_2561.method_43470(
                                    "§aMarked this moment in the diagnostics log."), false);
                            return 1;
                        }))

                .then(class_2170.method_9247("bubbletest")
                        .requires(s -> s.method_9259(2))
                        .executes(ctx -> {
                            // Find any active brain's villager, show an inner thought.
                            for (VillagerBrain b : SmartVillagerManager.getInstance().getAllBrains()) {
                                // Walks the brains in registry order and stops at the first one
                                // whose villager's world matches class_3218. Brains in other world
                                // types are skipped, not reported.
                                class_1646 v = b.getVillager();
                                class_1937 world = v.method_37908();
                                if (world instanceof class_3218 sw) {
                                    // The bubble text, the 200 passed as its duration argument and
                                    // the DRAMA priority are fixed. The villager's id and position
                                    // are echoed so the player can find the bubble.
                                    com.example.startermod.villager.communication.SpeechBubbles.show(
                                            sw, v, "Inner thought: are you watching me?", 200,
                                            com.example.startermod.villager.communication.SpeechBubbles.Priority.DRAMA);
                                    ctx.getSource().method_9226(() -> class_2561.method_43470(
                                            "Bubble shown on villager " + v.method_5845() + " at " + v.method_24515()), false);
                                    return 1;
                                }
                            }
                            // Reached when the registry is empty or no brain's world matched, and
                            // reported as an error with result 0.
                            ctx.getSource().method_9213(class_2561.method_43470("No villager brains active."));
                            return 0;
                        }))


                // Self-test: drive each core interaction end-to-end and report
                // pass/fail to chat + the log.
                .then(class_2170.method_9247("selftest")
                        .requires(s -> s.method_9259(2))
                        .executes(ctx -> runSelfTest(ctx.getSource())))

                // Comfort a grieving villager, drive beats, then check whether
                // the griever knows the comforter IS_KIND. Returns 1 if yes.
                .then(class_2170.method_9247("kindtest")
                        .requires(s -> s.method_9259(2))
                        .executes(ctx -> forceKindTest(ctx.getSource())))

                // Force the simulation LOD distance (blocks) on every villager
                // within 24 blocks; -1 restores the real distance.
                .then(class_2170.method_9247("setlod")
                        .requires(s -> s.method_9259(2))
                        .then(class_2170.method_9244("dist", IntegerArgumentType.integer(-1))
                                .executes(ctx -> forceSetLod(ctx.getSource(),
                                        IntegerArgumentType.getInteger(ctx, "dist")))))

                // Prove BACKGROUND keeps work alive. Forces a gathering
                // villager into BACKGROUND, ticks it, and checks gathering task
                // progress advanced. Returns 1 if work moved.
                .then(class_2170.method_9247("lodgathertest")
                        .requires(s -> s.method_9259(2))
                        .executes(ctx -> forceLodGatherTest(ctx.getSource())))

                // Prove BACKGROUND's off-camera REST recovery fires. Drains
                // a villager's REST, forces BACKGROUND, ticks, and checks REST rose.
                .then(class_2170.method_9247("lodresttest")
                        .requires(s -> s.method_9259(2))
                        .executes(ctx -> forceLodRestTest(ctx.getSource())))

                // Velocity test: force a villager's velocity to a runaway value while
                // off-camera and report its horizontal speed after one tick.
                // Off-camera the brain must clamp it to <=0.8.
                .then(class_2170.method_9247("velocitytest")
                        .requires(s -> s.method_9259(2))
                        .executes(ctx -> forceVelocityTest(ctx.getSource())))

                // No-subcommand form of /sapience shows village stats too (convenience)
                .executes(ctx -> villageStats(ctx.getSource())));
    }

    // Returns the nearest living brain within `radius`, or null.
    private static VillagerBrain nearestBrain(class_1297 origin, double radius) {
        // Starting bestSq at radius squared makes the radius a strict cutoff. With radius 16,
        // bestSq starts at 256, so a villager at squared distance 100 wins while one at exactly
        // 256 is never picked. Ties keep the brain met first in registry order.
        VillagerBrain best = null;
        double bestSq = radius * radius;
        for (VillagerBrain b : SmartVillagerManager.getInstance().getAllBrains()) {
            class_1646 v = b.getVillager();
            // Brains whose villager is gone or not alive are skipped, so the result always has a
            // living villager or is null.
            if (v == null || !v.method_5805()) continue;
            double d = v.method_5858(origin);
            if (d < bestSq) { bestSq = d; best = b; }
        }
        return best;
    }

    // Like nearestBrain but skips a specific brain (so the second pick is a different villager).
    private static VillagerBrain secondNearestBrain(class_1297 origin, VillagerBrain exclude, double radius) {
        // Same search as nearestBrain but with one brain excluded by reference, so callers get two
        // distinct villagers. It returns null when the excluded one is the only villager in range.
        VillagerBrain best = null;
        double bestSq = radius * radius;
        for (VillagerBrain b : SmartVillagerManager.getInstance().getAllBrains()) {
            // Compared by identity (==), not equals, so only the exact brain instance passed in is
            // skipped.
            if (b == exclude) continue;
            class_1646 v = b.getVillager();
            if (v == null || !v.method_5805()) continue;
            double d = v.method_5858(origin);
            if (d < bestSq) { bestSq = d; best = b; }
        }
        return best;
    }

    // Logs a PASS/FAIL line to both chat and the log, and tallies for a summary.
    private static void selfReport(class_2168 src,
                                   int[] tally, String name, boolean ok, String detail) {
        // The tally array is shared with the caller and mutated in place: index 0 counts passes,
        // index 1 counts failures. runSelfTest reads it at the end for the summary and its return
        // value.
        if (ok) tally[0]++; else tally[1]++;
        // The same PASS or FAIL verdict goes to the server log with a [SELFTEST] prefix, so a run
        // can be checked without the chat output.
        com.example.startermod.StarterMod.LOGGER.info("[SELFTEST] {} {} :: {}",
                ok ? "PASS" : "FAIL", name, detail);
        src.method_9226(() -> class_2561.method_43470(
                (ok ? "§a✔ " : "§c✘ ") + name + " §7" + detail), false);
    }

    /**
     * Checks that comforting a grieving villager teaches it that the comforter IS_KIND. It picks
     * two living villagers, raises mutual disposition, starts grief, moves the griever next to the
     * comforter and runs three console beats. It returns 1 only when the knowledge check succeeds.
     * With fewer than two living villagers it reports -1 in the message and returns 0.
     */
    private static int forceKindTest(class_2168 source) {
        java.util.List<VillagerBrain> alive = new java.util.ArrayList<>();
        for (VillagerBrain b : SmartVillagerManager.getInstance().getAllBrains()) {
            if (b.getVillager() != null && b.getVillager().method_5805()) alive.add(b);
        }
        // The -1 in the text is a marker for "could not run", distinct from the 0 and 1 the
        // successful path prints.
        if (alive.size() < 2) {
            source.method_9213(class_2561.method_43470("KINDTEST_KNOWSKIND=-1 (need >=2 living villagers)"));
            return 0;
        }
        // Stable pick by UUID so the comforter and griever are deterministic.
        alive.sort(java.util.Comparator.comparing(b -> b.getVillager().method_5667()));
        // After sorting by UUID, the comforter is the villager with the smallest UUID and the
        // griever the next one. The same population always gives the same pair, whatever order the
        // registry returns.
        VillagerBrain comforter = alive.get(0);
        VillagerBrain griever = alive.get(1);
        class_1646 cv = comforter.getVillager();
        class_1646 gv = griever.getVillager();

        // Raise both dispositions to at least 0.65.
        com.example.startermod.villager.social.Relationship relA =
                comforter.getSocialNetwork().getOrCreate(gv.method_5667());
        com.example.startermod.villager.social.Relationship relB =
                griever.getSocialNetwork().getOrCreate(cv.method_5667());
        // Gives gifts of 3.0 in both directions until both dispositions reach 0.65, capped at 60
        // rounds. If the cap is hit first, the test continues anyway with whatever disposition was
        // reached.
        for (int i = 0; i < 60 && (relA.getOverallDisposition() < 0.65f || relB.getOverallDisposition() < 0.65f); i++) {
            relA.onGift(3.0f);
            relB.onGift(3.0f);
        }
        // Grief is started before the move and the perception refresh, so the comforter can
        // already see a grieving neighbour.
        griever.getPsychologySystem().beginGrief(0.85f);

        // Place the griever one block from the comforter.
        gv.method_5808(cv.method_23317() + 1.0, cv.method_23318(), cv.method_23321(), gv.method_36454(),
                gv.method_36455());

        // The griever has just been moved one block along x from the comforter, keeping its own
        // angle values. The refresh makes the comforter notice it now rather than waiting for its
        // next scheduled perception pass.
        comforter.debugRefreshPerception();
        // Exactly three comfort beats, all aimed at the griever's UUID, run synchronously inside
        // the command.
        for (int i = 0; i < 3; i++) comforter.debugConsoleBeat(gv.method_5667());

        // The check is on the griever's knowledge about the comforter, not the other way round.
        boolean knowsKind = griever.getKnowledge()
                .knows(cv.method_5667(), com.example.startermod.villager.knowledge.KnowledgeSystem.Topic.IS_KIND);
        final int result = knowsKind ? 1 : 0;
        source.method_9226(() -> class_2561.method_43470(
                "§aKINDTEST_KNOWSKIND=" + result + " §7(does the comforted villager now know its comforter is kind?)"), false);
        return result;
    }

    /**
     * Writes dist straight into debugLodDistOverride on each living villager within 24 blocks,
     * since 576 is 24 squared. The argument parser stops values below -1, and -1 is the documented
     * "use the real distance" value. The return value and the message both give how many villagers
     * were changed.
     */
    private static int forceSetLod(class_2168 source, int dist) {
        class_243 at = source.method_9222();
        int n = 0;
        for (VillagerBrain b : SmartVillagerManager.getInstance().getAllBrains()) {
            class_1646 v = b.getVillager();
            if (v == null || !v.method_5805()) continue;
            // Only villagers within 24 blocks.
            if (v.method_5707(at) > 576.0) continue;
            b.debugLodDistOverride = dist;
            n++;
        }
        final int cnt = n;
        source.method_9226(() -> class_2561.method_43470(
                "§aSETLOD: forced LOD dist=" + dist + " on " + cnt + " villager(s)"), false);
        return cnt;
    }

    /**
     * Takes the first living villager whose gathering system is working. It forces an override
     * distance of 60, ticks the brain 40 times by hand, and compares lifetime gather ticks before
     * and after. It returns 1 when they advanced. With no gathering villager it reports -1 and
     * returns 0.
     */
    private static int forceLodGatherTest(class_2168 source) {
        // Find a villager currently gathering.
        VillagerBrain worker = null;
        for (VillagerBrain b : SmartVillagerManager.getInstance().getAllBrains()) {
            if (b.getVillager() != null && b.getVillager().method_5805()
                    && b.getGatheringSystem().isWorking()) { worker = b; break; }
        }
        if (worker == null) {
            source.method_9213(class_2561.method_43470(
                    "LODGATHER=-1 (no villager currently gathering; run during the work phase)"));
            return 0;
        }
        // The override is set before the first tick and reset to -1 right after the last. The
        // villager does not stay in the forced tier after the command returns.
        worker.debugLodDistOverride = 60.0;                 // force BACKGROUND
        long before = worker.getGatheringSystem().getLifetimeGatherTicks();
        // These 40 tick() calls run immediately, inside the command, on top of the villager's
        // normal ticking.
        for (int i = 0; i < 40; i++) worker.tick();           // keep-alive ticks while offscreen
        long after = worker.getGatheringSystem().getLifetimeGatherTicks();
        worker.debugLodDistOverride = -1.0;
        final long delta = after - before;
        source.method_9226(() -> class_2561.method_43470(
                "§aLODGATHER=" + delta + " (gather taskTicks advanced while BACKGROUND; >0 ⇒ the keep-alive ticks frozen work)"), false);
        // Example: 1500 lifetime gather ticks before and 1530 after gives a delta of 30, so the
        // result is 1. An unchanged counter gives 0.
        return delta > 0L ? 1 : 0;
    }

    /**
     * Drains REST on the first living villager, forces the override distance of 60, ticks 40
     * times, and reports how far REST satisfaction moved. It returns 1 when satisfaction rose.
     */
    private static int forceLodRestTest(class_2168 source) {
        // Any living villager works.
        VillagerBrain v = null;
        for (VillagerBrain b : SmartVillagerManager.getInstance().getAllBrains()) {
            if (b.getVillager() != null && b.getVillager().method_5805()) { v = b; break; }
        }
        if (v == null) {
            source.method_9213(class_2561.method_43470("LODREST=-999 (no villager alive)"));
            return 0;
        }
        // Draining first leaves room for satisfaction to rise; a villager already at full REST
        // could not show any recovery.
        v.debugDrainRest();
        v.debugLodDistOverride = 60.0;            // force BACKGROUND
        float before = v.debugRestSatisfaction();
        for (int i = 0; i < 40; i++) v.tick();    // keep-alive ticks while offscreen
        float after = v.debugRestSatisfaction();
        v.debugLodDistOverride = -1.0;
        // Report the satisfaction change in thousandths; >0 means REST recovered.
        final int delta = Math.round((after - before) * 1000f);
        source.method_9226(() -> class_2561.method_43470(
                "§aLODREST=" + delta + " (REST recovered off-camera at night; >0 ⇒ the night-recovery fires instead of decay-only)"), false);
        return delta > 0 ? 1 : 0;
    }

    /**
     * Forces an off-camera villager to a runaway velocity, runs one tick, and measures the
     * horizontal speed left afterwards. It returns 1 when that speed is at most 0.8.
     */
    private static int forceVelocityTest(class_2168 source) {
        VillagerBrain v = null;
        for (VillagerBrain b : SmartVillagerManager.getInstance().getAllBrains()) {
            if (b.getVillager() != null && b.getVillager().method_5805()) { v = b; break; }
        }
        if (v == null) {
            source.method_9213(class_2561.method_43470("VELTEST_HS=-1 (no villager)"));
            return 0;
        }
        v.debugLodDistOverride = 60.0;                              // force BACKGROUND (off-camera)
        // The velocity set here is (5, 0, 5), a horizontal speed of sqrt(50), about 7.07, far
        // above the 0.8 limit the test checks.
        v.getVillager().method_18800(5.0, 0.0, 5.0);               // forced runaway
        // A single tick with the override still set. It is reset before velocity is read, but that
        // happens after the tick, so the reading reflects the forced tier.
        v.tick();                                                  // hit the clamp
        v.debugLodDistOverride = -1.0;
        class_243 vel = v.getVillager().method_18798();
        // Only the x and z components count. Vertical speed is ignored, so a falling villager
        // still passes when it moves slowly sideways. Example: (0.5, y, 0.5) gives about 0.71, a
        // pass.
        double hs = Math.sqrt(vel.field_1352 * vel.field_1352 + vel.field_1350 * vel.field_1350);
        source.method_9226(() -> class_2561.method_43470(
                String.format(java.util.Locale.ROOT,
                "§aVELTEST_HS=%.2f (forced runaway, clamped off-camera; <=0.8 means the out-of-tier clamp holds)", hs)), false);
        return hs <= 0.8 ? 1 : 0;
    }

    // /sapience selftest (executed by a player): drives the core interactions
    // end-to-end against a real nearby villager and reports pass/fail.
    private static int runSelfTest(class_2168 source) {
        // Needs a player executor standing in a world matching class_3218, since the steps damage
        // the villager, gift to it and move other villagers in that world. Any other source gets
        // an error and 0.
        class_1297 ex = source.method_9228();
        if (!(ex instanceof class_3222 player)
                || !(player.method_37908() instanceof class_3218 sw)) {
            source.method_9213(class_2561.method_43470(
                    "Run /sapience selftest as a player. It tests player-villager interactions."));
            return 0;
        }
        // The target is the nearest living brain within 16 blocks of the player, not of the
        // command position.
        VillagerBrain target = nearestBrain(player, 16.0);
        if (target == null) {
            source.method_9213(class_2561.method_43470(
                    "No villager within 16 blocks. Run /sapience testbed first, then stand near one."));
            return 0;
        }
        class_1646 v = target.getVillager();
        java.util.UUID pid = player.method_5667();
        // Shared pass/fail counters that selfReport updates; the summary and return value are read
        // from them at the end.
        int[] tally = {0, 0}; // [pass, fail]
        // Start from a fresh interaction: clear any grudge toward the player and
        // stop following.
        target.getPsychologySystem().debugSetGrudge(pid, 0f);
        // Resets the starting point: the grudge toward this player was just cleared, and a
        // villager already following is toggled off, because sneak-interact toggles following.
        if (target.isFollowing()) target.onSneakInteract(player);
        source.method_9226(() -> class_2561.method_43470(
                "§6§l[Sapience self-test] §r§7on " + target.getVillagerName()), false);

        // 1) Gift → trust rises. Feed bread until disposition passes 0.56, up to 80 gifts.
        float dispBefore = target.getSocialNetwork().getOrCreate(pid).getOverallDisposition();
        // The loop stops once disposition exceeds 0.56 or after 80 gifts of four bread each. The
        // check passes on any rise at all, so a villager that warms slowly still passes. One
        // already above 0.56 receives no gifts and fails, because before equals after.
        int gifts = 0;
        while (target.getSocialNetwork().getOrCreate(pid).getOverallDisposition() <= 0.56f && gifts < 80) {
            target.onReceiveGift(player, new class_1799(class_1802.field_8229, 4));
            gifts++;
        }
        float dispAfter = target.getSocialNetwork().getOrCreate(pid).getOverallDisposition();
        selfReport(source, tally, "GIFT_BUILDS_TRUST", dispAfter > dispBefore,
                String.format("disposition %.2f -> %.2f after %d gifts", dispBefore, dispAfter, gifts));

        // 2) Recruit: following must match eligibility (trust vs grudge), and
        //    turning follow off must work.
        boolean eligible = VillagerBrain.eligibleToFollow(dispAfter,
                target.getPsychologySystem().getGrudge(pid));
        target.onSneakInteract(player);  // sneak + empty hand
        boolean following = target.isFollowing();
        selfReport(source, tally, "RECRUIT_FOLLOW", following == eligible,
                "eligible=" + eligible + " following=" + following
                + String.format(" (disp %.2f)", dispAfter));
        // DISMISS_FOLLOW is only reported when the villager actually started following, so the
        // total count of checks varies between runs.
        if (following) {
            target.onSneakInteract(player); // sneak again to dismiss
            selfReport(source, tally, "DISMISS_FOLLOW", !target.isFollowing(), "toggled off");
        }

        // 3) Hit → grudge, capped by the tutorial grace; 4) an apology either
        //    lowers the grudge or is refused.
        float gBefore = target.getPsychologySystem().getGrudge(pid);
        // Deals 3.0 damage attributed to the player through the world's damage sources, so the
        // villager's grudge handling sees the player as the attacker.
        v.method_64397(sw, sw.method_48963().method_48802(player), 3.0f);
        float gAfter = target.getPsychologySystem().getGrudge(pid);
        selfReport(source, tally, "HIT_MAKES_GRUDGE", gAfter > gBefore,
                String.format("grudge %.2f -> %.2f", gBefore, gAfter));
        // Expects the first hit's grudge to stay at or below 0.31. This check and HIT_MAKES_GRUDGE
        // both read the same grudge value.
        selfReport(source, tally, "TUTORIAL_GRACE_CAP", gAfter <= 0.31f,
                String.format("first-hit grudge held at %.2f", gAfter));

        float agree = target.getPersonality().getAgreeableness();
        // apologyAccepted predicts from agreeableness and the current grudge whether the apology
        // will be accepted. Either outcome can pass: a forgiven apology must lower the grudge, and
        // a refused one must not lower it by more than 0.001.
        boolean willForgive = VillagerBrain.apologyAccepted(agree, gAfter);
        float gPre = gAfter;
        target.onPlayerApology(player);
        float gPost = target.getPsychologySystem().getGrudge(pid);
        boolean apologyOk = willForgive ? gPost < gPre : gPost >= gPre - 0.001f;
        selfReport(source, tally, "APOLOGY_RESOLVES", apologyOk,
                (willForgive ? "forgave" : "refused") + String.format(" (agree %.2f, grudge %.2f -> %.2f)", agree, gPre, gPost));

        // 5) Named grief: a well-liked neighbour dies and the target should grieve
        //    them by name. Needs a second villager nearby (run testbed first).
        VillagerBrain other = secondNearestBrain(player, target, 24.0);
        if (other != null && other.getVillager() != null) {
            class_1646 dv = other.getVillager();
            com.example.startermod.villager.social.Relationship rel =
                    target.getSocialNetwork().getOrCreate(dv.method_5667());
            { int guard = 0; while (rel.getOverallDisposition() < 0.65f && guard++ < 40) rel.onGift(3.0f); }
            // Calls the death handler directly while the neighbour is still alive, so the test
            // needs no real death.
            target.onNearbyVillagerDeath(dv);
            String grieved = target.debugStrongestNamedDead();
            // "someone" is treated as a failure alongside null and blank, because it is the name
            // that was reported when no real name came through.
            boolean named = grieved != null && !grieved.isBlank() && !grieved.equals("someone");
            selfReport(source, tally, "NAMED_GRIEF", named,
                    named ? "grieves \"" + grieved + "\" by name (outlives the corpse)"
                          : "no named grief surfaced (grieved=" + grieved + ")");
        } else {
            source.method_9226(() -> class_2561.method_43470(
                    "§7(NAMED_GRIEF skipped: no second villager nearby)"), false);
        }

        // 5b) Consoling: the neighbour grieves, the target should pick it to comfort,
        //     and a few comfort beats should ease its morale or stress.
        if (other != null && other.getVillager() != null) {
            // Reuses the same neighbour as step 5 but now makes it the one grieving, with the
            // target as the consoler.
            class_1646 gv = other.getVillager();
            com.example.startermod.villager.social.Relationship relA =
                    target.getSocialNetwork().getOrCreate(gv.method_5667());
            com.example.startermod.villager.social.Relationship relB =
                    other.getSocialNetwork().getOrCreate(v.method_5667());
            // Disposition of at least 0.65 both ways.
            { int guard = 0; while ((relA.getOverallDisposition() < 0.65f
                    || relB.getOverallDisposition() < 0.65f) && guard++ < 60) {
                relA.onGift(3.0f); relB.onGift(3.0f); } }
            // Stress is raised by 0.5 as well as grief, so that a comfort beat has stress it can
            // visibly lower.
            other.getPsychologySystem().beginGrief(0.85f);
            other.getPsychologySystem().addStress(0.5f);
            // Bring the griever next to the target.
            gv.method_5808(v.method_23317() + 1.0, v.method_23318(), v.method_23321(), gv.method_36454(),
                    gv.method_36455());
            target.debugRefreshPerception();
            // Checks whether the target, after refreshing perception, picks this neighbour's UUID
            // as the griever to comfort.
            java.util.UUID picked = target.debugFindGriever();
            boolean targets = picked != null && picked.equals(gv.method_5667());
            selfReport(source, tally, "CONSOLE_TARGETS_GRIEVER", targets,
                    targets ? "consoler chooses the grieving neighbour to comfort"
                            : "consoler did not target the griever (picked=" + picked + ")");
            float moraleBefore = other.getPsychologySystem().getMorale();
            float stressBefore = other.getPsychologySystem().getStress();
            // Three comfort beats; morale and stress are read right before and after, and a rise
            // in morale or a drop in stress passes.
            for (int i = 0; i < 3; i++) target.debugConsoleBeat(gv.method_5667());
            float moraleAfter = other.getPsychologySystem().getMorale();
            float stressAfter = other.getPsychologySystem().getStress();
            boolean eased = moraleAfter > moraleBefore || stressAfter < stressBefore;
            selfReport(source, tally, "CONSOLE_EASES_GRIEF", eased,
                    String.format("griever morale %.2f->%.2f, stress %.2f->%.2f (presence eases, never erases)",
                            moraleBefore, moraleAfter, stressBefore, stressAfter));
        }

        // 6) Private grief: with strong sadness, a forced private leak line should
        //    name the real loss and the nameplate should show the grief colour.
        String deadName = target.debugStrongestNamedDead();
        // Depends on step 5 having left a named dead on the target; when step 5 was skipped or
        // recorded nothing, this whole step is skipped with a grey note.
        if (deadName != null && !deadName.isBlank()) {
            // Sadness is triggered at 0.85 first, so the forced leak and the nameplate colour both
            // run with strong sadness in place.
            target.getEmotionState().trigger(Emotion.SADNESS, 0.85f);
            String leakLine = target.debugForcePrivateLeak();
            // Passes only when the forced leak line contains the dead villager's name as a
            // substring.
            boolean grounded = leakLine != null && leakLine.contains(deadName);
            selfReport(source, tally, "PRIVATE_LEAK_GROUNDED", grounded,
                    grounded ? "alone, the mask drops: \"" + leakLine + "\" (names the real lost " + deadName + ")"
                             : "leak line not grounded in the real loss (line=" + leakLine + ", expected to name " + deadName + ")");
            // The nameplate colour is compared by identity with the constant class_124.field_1080.
            // On failure the actual colour's name is shown.
            boolean floods = target.debugNameplateColor() == class_124.field_1080;
            selfReport(source, tally, "PRIVATE_LEAK_FLOODS", floods,
                    floods ? "the true grief colour floods the nameplate past the mask"
                           : "nameplate did not show the true grief colour (was "
                               + target.debugNameplateColor().method_537() + ")");
        } else {
            source.method_9226(() -> class_2561.method_43470(
                    "§7(PRIVATE_LEAK skipped: no named dead on the target)"), false);
        }

        // 7) Deliberation: arm a weigh pause between two goals, assert it holds,
        //    then assert ending it commits to farm.
        String weighState = target.debugForceWeigh(
                com.example.startermod.villager.goals.Goal.Type.FARM,
                com.example.startermod.villager.goals.Goal.Type.MINE);
        // Arms a weigh between FARM and MINE. It passes only when the returned state starts with
        // "weigh:" and the brain also reports it is weighing.
        boolean weighing = weighState != null && weighState.startsWith("weigh:")
                && target.debugIsWeighing();
        selfReport(source, tally, "WEIGH_ARMS", weighing,
                weighing ? "pauses to deliberate: \"" + weighState + "\""
                         : "did not enter the deliberation pause (state=" + weighState + ")");
        String committed = target.debugEndWeigh();
        // Ending the weigh must return exactly "farm" and clear the weighing flag; any other
        // string, or a flag still set, fails.
        boolean commits = "farm".equals(committed) && !target.debugIsWeighing();
        selfReport(source, tally, "WEIGH_COMMITS", commits,
                commits ? "deliberation resolves and commits to its real choice (farm)"
                        : "did not commit cleanly after deliberating (state=" + committed
                          + ", weighing=" + target.debugIsWeighing() + ")");

        // Restore so re-running doesn't stack grudges or strand a follower.
        target.getPsychologySystem().debugSetGrudge(pid, 0f);
        // Mirrors the reset done before step 1, so a rerun starts clean and the player is not left
        // with a follower.
        if (target.isFollowing()) target.onSneakInteract(player);

        final int pass = tally[0], fail = tally[1];
        com.example.startermod.StarterMod.LOGGER.info("[SELFTEST] SUMMARY pass={} fail={}", pass, fail);
        source.method_9226(() -> class_2561.method_43470(
                (fail == 0 ? "§a§l" : "§c§l") + "[Self-test] " + pass + " passed, "
                        + fail + " failed"), false);
        // Returns 1 only when no check failed; skipped steps count as neither pass nor fail.
        return fail == 0 ? 1 : 0;
    }

    /**
     * Creates a test area centred on the executing player (see stageScene),
     * then spawns up to 6 villagers around the player to observe.
     */
    private static int setupTestbed(class_2168 source) {
        // Needs a player in a world matching class_3218. It forces four config flags on, sets the
        // time, stages the scene, spawns up to six villagers around the player and hands the
        // player test items. It returns the number of villagers actually spawned.
        class_1297 ex = source.method_9228();
        if (!(ex instanceof class_3222 player)) {
            source.method_9213(class_2561.method_43470("Run this as a player."));
            return 0;
        }
        if (!(player.method_37908() instanceof class_3218 sw)) return 0;

        // Force speech, always-visible names, player combat and villager armour ON,
        // regardless of the config.
        com.example.startermod.config.SapienceConfig cfg =
                com.example.startermod.config.SapienceConfig.get();
        // These fields are set on the shared object returned by SapienceConfig.get(), so they stay
        // in effect for everything that reads that object after the command.
        cfg.enableSpeech = true;
        cfg.alwaysShowNames = true;
        cfg.enableCombatVsPlayers = true;
        cfg.enableVillagerArmor = true;

        class_2338 center = player.method_24515();
        // Set the time to morning.
        sw.method_29199(1000);

        // The scene is built before spawning, so the villagers land on the cleared grass pad
        // instead of whatever terrain was there.
        stageScene(sw, center);

        // Place 6 villagers around the player
        class_243 p = player.method_19538();
        // Six offsets at 2.5 blocks, four on the axes and two on a diagonal. The player's y is
        // reused for every villager.
        double[][] offsets = {{2.5, 0}, {-2.5, 0}, {0, 2.5}, {0, -2.5}, {2.5, 2.5}, {-2.5, -2.5}};
        int spawned = 0;
        for (double[] off : offsets) {
            class_1646 v = new class_1646(class_1299.field_6077, sw);
            v.method_5808(p.field_1352 + off[0], p.field_1351, p.field_1350 + off[1], 0f, 0f);
            // A villager only counts when method_8649 accepts it. spawned therefore tracks
            // successful spawns, so "first" and "second" below mean the first and second accepted,
            // not the first two offsets.
            if (sw.method_8649(v)) {
                // Give the first villager full armour
                if (spawned == 0) {
                    // Four equipment slots are filled on the first accepted villager only.
                    v.method_5673(class_1304.field_6169, new class_1799(class_1802.field_8743));
                    v.method_5673(class_1304.field_6174, new class_1799(class_1802.field_8523));
                    v.method_5673(class_1304.field_6172, new class_1799(class_1802.field_8396));
                    v.method_5673(class_1304.field_6166, new class_1799(class_1802.field_8660));
                } else if (spawned == 1) {
                    // One villager demonstrates the ground-sleep pose.
                    VillagerBrain tired =
                            SmartVillagerManager.getInstance().getOrCreateBrain(v);
                    // getOrCreateBrain creates the brain right away instead of waiting for the
                    // manager to pick the villager up, so the ground-sleep pose can be forced at
                    // once.
                    tired.debugForceGroundSleep();
                }
                spawned++;
            }
        }
        // Equip the player with a sword and bread so they can test
        player.method_7270(new class_1799(class_1802.field_8371));
        // A stack of 64 of the gift item the self-test uses, so the player can try gifting
        // straight away.
        player.method_7270(new class_1799(class_1802.field_8229, 64));

        final int fc = spawned;
        source.method_9226(() -> class_2561.method_43470(
                "§a§lTestbed ready! §r§7Spawned " + fc + " villagers, gave you a sword + bread, "
                + "and forced speech/names/player-combat ON."), false);
        source.method_9226(() -> class_2561.method_43470(
                "§eTry: §f/villager §7(read a mind) · §fsneak+right-click bread §7(gift) · "
                + "§f/sapience grudge player §7(they come for you) · §f/sapience bond §7+ hit one §7(friends defend)"), false);
        source.method_9226(() -> class_2561.method_43470(
                "§8Full command list + the golden rules: §7/sapience help"), false);
        // The result is the spawn count, from 0 to 6.
        return spawned;
    }

    /**
     * Stages a showcase scene around the player: villagers with clear moods,
     * and a grave with a grieving villager beside it.
     */
    private static int setupShowcase(class_2168 source) {
        // Like the testbed, but tuned for screenshots. It forces speech and names on, sets the
        // time and clear weather, stages the scene, adds a registered burial site with a grave,
        // then spawns six mood villagers and one mourner. It returns how many of the seven
        // spawned.
        class_1297 ex = source.method_9228();
        if (!(ex instanceof class_3222 player)) {
            source.method_9213(class_2561.method_43470("Run this as a player."));
            return 0;
        }
        if (!(player.method_37908() instanceof class_3218 sw)) return 0;

        com.example.startermod.config.SapienceConfig cfg =
                com.example.startermod.config.SapienceConfig.get();
        cfg.enableSpeech = true;
        cfg.alwaysShowNames = true;

        class_2338 center = player.method_24515();
        sw.method_29199(1000);                                              // bright day for screenshots
        // Clears the weather with a duration argument of 120000.
        sw.method_27910(0, 120000, false, false);                           // clear weather

        // Same scene as the testbed, so the grave and villagers below are placed on top of it.
        stageScene(sw, center);

        // A grave marks where the village buried its own, registered as a burial site.
        class_2338 grave =
                new class_2338(center.method_10263() - 4, center.method_10264(), center.method_10260() - 3);
        // The grave sits 4 blocks along negative x and 3 along negative z from the player's block,
        // at the player's y.
        sw.method_8501(grave, class_2246.field_10252.method_9564());
        // The second block goes to a neighbouring position only when that spot is air, so existing
        // scenery there is left alone.
        if (sw.method_8320(grave.method_10078()).method_26215()) {
            sw.method_8501(grave.method_10078(), class_2246.field_10449.method_9564());
        }
        // The grave position is registered with VillageManager as a burial site, so village logic
        // can find it and not just see a block.
        com.example.startermod.villager.village.VillageManager.getInstance().addBurialSite(grave);

        // --- Mood villagers: they read clearly for faces in photos -----------------
        class_243 p = player.method_19538();
        // Short local names keep the spawn calls below to one line each.
        Emotion JOY = Emotion.JOY;
        Emotion TRUST = Emotion.TRUST;
        Emotion ANT = Emotion.ANTICIPATION;
        int spawned = 0;
        // Each villager counts only when spawnShowcaseVillager returns non-null; positions are
        // offsets from the player and the intensities range from 0.6 to 1.0.
        if (spawnShowcaseVillager(sw, p.field_1352 + 0.0, p.field_1351, p.field_1350 - 3.0, JOY, 0.9f, false) != null) spawned++;
        if (spawnShowcaseVillager(sw, p.field_1352 + 2.5, p.field_1351, p.field_1350 + 1.0, JOY, 1.0f, false) != null) spawned++;
        if (spawnShowcaseVillager(sw, p.field_1352 - 2.5, p.field_1351, p.field_1350 + 1.0, JOY, 0.9f, false) != null) spawned++;
        if (spawnShowcaseVillager(sw, p.field_1352 + 1.0, p.field_1351, p.field_1350 + 3.0, TRUST, 0.85f, false) != null) spawned++;
        if (spawnShowcaseVillager(sw, p.field_1352 - 1.0, p.field_1351, p.field_1350 + 3.0, ANT, 0.7f, false) != null) spawned++;
        if (spawnShowcaseVillager(sw, p.field_1352 + 3.5, p.field_1351, p.field_1350 - 1.0, JOY, 0.6f, false) != null) spawned++;
        // The mourner beside the grave.
        if (spawnShowcaseVillager(sw, grave.method_10263() + 0.5, p.field_1351, grave.method_10260() + 1.5,
                null, 0f, true) != null) spawned++;

        // The count covers the six mood villagers plus the mourner, so it is at most 7.
        final int fc = spawned;
        source.method_9226(() -> class_2561.method_43470(
                "§a§lShowcase staged! §r§7" + fc + " villagers with clear moods, plus a grave with a mourner."), false);
        source.method_9226(() -> class_2561.method_43470(
                "§ePhoto tips: §fF1 §7hides the HUD · §fF2 §7screenshots · "
                + "walk right up to a face for an icon."), false);
        source.method_9226(() -> class_2561.method_43470(
                "§7The joyful ones wear it openly. The mourner by the grave hides it "
                + "while you're close. §fStep back §7to catch the blue (that's a real feature)."), false);
        source.method_9226(() -> class_2561.method_43470(
                "§8Moods fade over a minute or two. Re-run §7/sapience showcase §8to refresh them."), false);
        return spawned;
    }

    /** Spawns one villager, optionally seeding an emotion + (for a mourner) a fresh grief stage. */
    private static class_1646 spawnShowcaseVillager(
            class_3218 sw, double x, double y, double z,
            Emotion mood, float intensity, boolean grieving) {
        // Spawns one villager facing angle 180, returning null if the world refuses it. Otherwise
        // it creates its brain at once and seeds the given mood, skipped when mood is null. A
        // mourner also gets full sadness and a fresh grief stage of 0.80. Both can apply to the
        // same villager.
        class_1646 v = new class_1646(class_1299.field_6077, sw);
        v.method_5808(x, y, z, 180f, 0f);
        // The early return keeps a refused villager from getting a brain or emotions.
        if (!sw.method_8649(v)) return null;
        VillagerBrain brain = SmartVillagerManager.getInstance().getOrCreateBrain(v);
        if (mood != null) {
            brain.getEmotionState().trigger(mood, intensity);
        }
        if (grieving) {
            brain.getEmotionState().trigger(Emotion.SADNESS, 1.0f);
            // Sadness at 1.0 and grief at 0.80 are set together, so the mourner has both an active
            // feeling and an active grief stage.
            brain.getPsychologySystem().beginGrief(0.80f);
        }
        return v;
    }

    /**
     * Stages a flat scene around the given position: a cleared pad, a wheat plot,
     * a few trees, a stone block, a chest, a row of blocks and two beds.
     * Only vanilla blocks are placed.
     */
    private static void stageScene(class_3218 sw, class_2338 c) {
        // Every block in the scene is placed relative to the floor layer one below the centre
        // block, so the player stands on the pad after staging.
        final int yF = c.method_10264() - 1; // floor level

        // A shorthand for the world's block setter, used for every unconditional placement below.
        java.util.function.BiConsumer<class_2338, class_2680> set =
                (pos, state) -> sw.method_8501(pos, state);

        // 1) A flat grass pad and clear the air above it.
        int pad = 10; // half-width of the area
        // With a half-width of 10 this covers 21 by 21, 441 columns. Each gets a grass floor and
        // four air blocks above it, clearing anything standing there.
        for (int dx = -pad; dx <= pad; dx++) {
            for (int dz = -pad; dz <= pad; dz++) {
                class_2338 floor = new class_2338(
                        c.method_10263() + dx, yF, c.method_10260() + dz);
                set.accept(floor, class_2246.field_10219.method_9564());
                // Clear the four blocks above the floor.
                for (int dy = 1; dy <= 4; dy++) {
                    // Clearing happens for every column before the later features are placed, so
                    // the farm, trees and stone are not erased by it.
                    set.accept(floor.method_10086(dy), class_2246.field_10124.method_9564());
                }
            }
        }

        // 2) A wheat farm plot: farmland with wheat growing above it, water in the centre.
        int fx = c.method_10263() + 6, fz = c.method_10260();
        // A 7 by 7 plot centred 6 blocks along x. The centre gets the block from field_10382 and
        // the other 48 cells get farmland with a crop on top, all inside the 10-block pad.
        for (int dx = -3; dx <= 3; dx++) {
            for (int dz = -3; dz <= 3; dz++) {
                class_2338 soil = new class_2338(fx + dx, yF, fz + dz);
                if (dx == 0 && dz == 0) {
                    set.accept(soil, class_2246.field_10382.method_9564());
                } else {
                    set.accept(soil, class_2246.field_10362.method_9564());
                    class_2338 crop = soil.method_10084();
                    // The crop age property is set to 7, the value the comment calls mature.
                    set.accept(crop, class_2246.field_10293.method_9564()
                            .method_11657(class_2302.field_10835, 7)); // mature wheat
                }
            }
        }

        // 3) A few trees: log trunks with a leaf cap, off to one side.
        int tx = c.method_10263() - 7, tz = c.method_10260() + 4;
        // Three trunk positions offset from a base 7 blocks along negative x and 4 along z.
        int[][] trees = {{0, 0}, {3, 1}, {1, 4}};
        for (int[] t : trees) {
            class_2338 trunkBase = new class_2338(
                    tx + t[0], yF + 1, tz + t[1]);
            // Each trunk is four blocks tall, from one above the floor, so its levels 0 to 3
            // relative to trunkBase are logs.
            for (int h = 0; h < 4; h++) {
                set.accept(trunkBase.method_10086(h), class_2246.field_10431.method_9564());
            }
            // simple leaf cap
            for (int lx = -2; lx <= 2; lx++) {
                for (int lz = -2; lz <= 2; lz++) {
                    for (int ly = 3; ly <= 5; ly++) {
                        // Leaves fill a diamond where the Manhattan distance from the point at
                        // ly=4 is at most 3. Example: lx=1, lz=1, ly=4 gives 2 and is placed,
                        // while lx=2, lz=2, ly=4 gives 4 and is skipped.
                        if (Math.abs(lx) + Math.abs(lz) + Math.abs(ly - 4) <= 3) {
                            class_2338 lp = trunkBase.method_10069(lx, ly, lz);
                            // Only air is replaced, so the trunk at ly=3 and any log of a
                            // neighbouring tree keep their blocks.
                            if (sw.method_8320(lp).method_26215()) {
                                set.accept(lp, class_2246.field_10503.method_9564());
                            }
                        }
                    }
                }
            }
        }

        // 4) A 5x3x5 stone block.
        int sx = c.method_10263(), sz = c.method_10260() + 8;
        // A 5 by 5 footprint, three layers high, starting at the floor level itself, so its bottom
        // layer replaces the grass there. It is centred 8 blocks along z.
        for (int dx = -2; dx <= 2; dx++) {
            for (int dz = -2; dz <= 2; dz++) {
                for (int dy = 0; dy <= 2; dy++) {
                    set.accept(new class_2338(sx + dx, yF + dy, sz + dz),
                            class_2246.field_10340.method_9564());
                }
            }
        }

        // 5) Furnishings: a stocked chest, a row of blocks and two beds.
        class_2338 chestPos = new class_2338(
                c.method_10263() - 5, yF + 1, c.method_10260() - 6);
        // The chest goes one block above the floor, at offset (-5, -6) from the centre.
        set.accept(chestPos, class_2246.field_10034.method_9564());
        // The chest's block entity is filled only when it matches class_2595; otherwise the chest
        // is left empty without an error.
        if (sw.method_8321(chestPos) instanceof class_2595 ch) {
            // A single stack of 64 is put in slot 13; the other slots are not touched.
            ch.method_5447(13, new class_1799(class_1802.field_20412, 64));
        }
        // Five blocks in a row along x at z-8, then three along z at x-10. Together they form an L
        // around the beds placed next.
        for (int dx = -2; dx <= 2; dx++) {
            set.accept(new class_2338(c.method_10263() - 8 + dx, yF + 1, c.method_10260() - 8),
                    class_2246.field_10445.method_9564());
        }
        for (int dz = -1; dz <= 1; dz++) {
            set.accept(new class_2338(c.method_10263() - 10, yF + 1, c.method_10260() - 8 + dz),
                    class_2246.field_10445.method_9564());
        }
        // Two beds at x-9, at z-7 and z-9, both facing the same way, so their heads land at x-8
        // along that direction.
        placeBed(sw, new class_2338(c.method_10263() - 9, yF + 1, c.method_10260() - 7),
                class_2350.field_11034);
        placeBed(sw, new class_2338(c.method_10263() - 9, yF + 1, c.method_10260() - 9),
                class_2350.field_11034);
    }

    /** Places a 2-block bed (foot + head) facing the given direction. */
    private static void placeBed(class_3218 sw,
            class_2338 foot, class_2350 facing) {
        // Both halves share one base state with the facing set. The foot stays at the given
        // position and the head goes one block further in the facing direction, each with its own
        // part value.
        class_2680 base = class_2246.field_10069.method_9564()
                .method_11657(class_2383.field_11177, facing);
        sw.method_8501(foot, base.method_11657(class_2244.field_9967,
                class_2742.field_12557));
        class_2338 head = foot.method_10093(facing);
        sw.method_8501(head, base.method_11657(class_2244.field_9967,
                class_2742.field_12560));
    }

    /**
     * Prints the player-facing guide. The sneak line is chosen from enableFollowing when the help
     * runs, so toggling the config changes the text. The op section is added only when the source
     * passes the level 2 check.
     */
    private static int printHelp(class_2168 source) {
        source.method_9226(() -> class_2561.method_43470("§6§l=== Sapience: Living Villagers ==="), false);
        source.method_9226(() -> class_2561.method_43470(
                "§eRight-click a villager §8· §7greet them. No shops here, these have minds, not trades."), false);
        source.method_9226(() -> class_2561.method_43470(
                "§eSneak + give an item §8· §7a gift. Keep it up and they warm to you, then call you a friend."), false);
        // Mention asking a villager to follow only when the following feature is enabled.
        String sneakLine = com.example.startermod.config.SapienceConfig.get().enableFollowing
                ? "§eSneak + empty hand §8· §7apologise to one you've wronged, or ask a TRUSTED one to "
                  + "walk with you (they decide, and leave on their own terms; sneak again to part)."
                : "§eSneak + empty hand §8· §7apologise to a villager you've wronged (make peace after you've hurt one)."
                  ;
        // The line is resolved once before the lambda so the supplier captures a fixed string.
        source.method_9226(() -> class_2561.method_43470(sneakLine), false);
        source.method_9226(() -> class_2561.method_43470(
                "§e/villager §8· §7read the nearest villager's whole mind: personality, mood, family, what they're thinking."), false);
        source.method_9226(() -> class_2561.method_43470(
                "§bName-colour = mood §7(only when a feeling runs strong; §fwhite §7= calm): §acontent §ccross "
                        + "§7sad §eafraid §2sour §bsurprised §6eager"), false);
        source.method_9226(() -> class_2561.method_43470(
                "§b★ Hit with a SWORD §7to land a real blow (a fist barely registers). Only about half are brave enough to fight back, so watch several."), false);

        // The permission check here is the same level 2 test the gated subcommands use, so non-ops
        // never see tools they cannot run.
        if (source.method_9259(2)) {
            source.method_9226(() -> class_2561.method_43470("§8--- op tools ---"), false);
            source.method_9226(() -> class_2561.method_43470(
                    "§e/sapience testbed §8· §7spawn a test village around you, speech & names forced on"), false);
            source.method_9226(() -> class_2561.method_43470(
                    "§e/sapience showcase §8· §7a staged photo scene (clear moods, a grave and a mourner) for screenshots"), false);
            source.method_9226(() -> class_2561.method_43470(
                    "§e/sapience grudge player §8· §7nearby villagers come for YOU · §e/sapience grudge §8· §7they feud each other"), false);
            source.method_9226(() -> class_2561.method_43470(
                    "§e/sapience bond §8· §7bond them, then hit one and its friends rush to its defence"), false);
            source.method_9226(() -> class_2561.method_43470(
                    "§e/sapience mine §8· §7force mining ~60s · §e/sapience build §8· §7force building ~60s · §e/sapience watch §8· §7stream live state to your action bar"), false);
        }
        return 1;
    }

    /**
     * Every living villager within 32 blocks of the command position (1024 is 32 squared) gets a
     * pickaxe and then a forced mining goal of 1200 ticks. The return value is how many were
     * affected.
     */
    private static int forceMineNear(class_2168 source) {
        class_243 p = source.method_9222();
        int count = 0;
        for (VillagerBrain b : SmartVillagerManager.getInstance().getAllBrains()) {
            class_1646 v = b.getVillager();
            if (v == null || !v.method_5805()) continue;
            if (v.method_5707(p) > 1024) continue; // within 32 blocks
            // The pick is given first so the forced goal starts with the tool already in place.
            b.debugGivePick();              // ensure tool
            b.debugForceMine(1200);         // ~60s forced mine
            count++;
        }
        final int fc = count;
        source.method_9226(() -> class_2561.method_43470("§aForced " + fc + " villager(s) to mine for ~60s."), false);
        return count;
    }

    /**
     * Same radius and duration as forceMineNear but without giving a tool first.
     */
    private static int forceChopNear(class_2168 source) {
        class_243 p = source.method_9222();
        int count = 0;
        for (VillagerBrain b : SmartVillagerManager.getInstance().getAllBrains()) {
            class_1646 v = b.getVillager();
            if (v == null || !v.method_5805()) continue;
            if (v.method_5707(p) > 1024) continue; // within 32 blocks
            b.debugForceChop(1200);         // ~60s forced chop
            count++;
        }
        final int fc = count;
        source.method_9226(() -> class_2561.method_43470("§aForced " + fc + " villager(s) to chop wood for ~60s."), false);
        return count;
    }

    // Verifies combat blocking with a shield: arms every villager within 32 blocks
    // that has a hostile within 16 blocks, then engages that nearest hostile.
    private static int forceShieldTest(class_2168 source) {
        // Arms and engages villagers within 32 blocks of the command position, but only those with
        // a living hostile nearby. A villager with no foe is skipped and not counted.
        class_243 p = source.method_9222();
        int count = 0;
        for (VillagerBrain b : SmartVillagerManager.getInstance().getAllBrains()) {
            class_1646 v = b.getVillager();
            if (v == null || !v.method_5805()) continue;
            if (v.method_5707(p) > 1024) continue; // within 32 blocks
            // Nearest hostile to this villager.
            class_1588 foe = null;
            double best = Double.MAX_VALUE;
            // The hostile query runs around the villager's own bounding box with a 16.0 margin and
            // keeps only living class_1588 entities. The loop then keeps the one with the smallest
            // squared distance.
            for (class_1588 h : v.method_37908().method_8390(
                    class_1588.class, v.method_5829().method_1014(16.0), e -> e.method_5805())) {
                double d = v.method_5858(h);
                if (d < best) { best = d; foe = h; }
            }
            if (foe == null) continue;
            // Arm for duty and enter combat.
            b.getMilitarySystem().equipForDuty();
            // Equipment comes first so the villager already has its duty gear when combat starts.
            b.getCombatSystem().enterCombat(foe);
            count++;
        }
        final int fc = count;
        // The count is logged to diagnostics with the SHIELDTEST tag, so it lines up with any
        // blocking events recorded in the log.
        com.example.startermod.villager.diagnostics.Diagnostics.get()
                .event("SHIELDTEST", "armed+engaged=" + fc);
        source.method_9226(() -> class_2561.method_43470(
                "§aArmed + engaged " + fc + " villager(s) for shield verification."), false);
        return count;
    }

    /**
     * Same 32-block filter as the other force commands; each villager gets a forced build or
     * repair goal of 1200 ticks.
     */
    private static int forceBuildNear(class_2168 source) {
        class_243 p = source.method_9222();
        int count = 0;
        for (VillagerBrain b : SmartVillagerManager.getInstance().getAllBrains()) {
            class_1646 v = b.getVillager();
            if (v == null || !v.method_5805()) continue;
            if (v.method_5707(p) > 1024) continue; // within 32 blocks
            b.debugForceBuild(1200);         // ~60s forced construction/repair
            count++;
        }
        final int fc = count;
        source.method_9226(() -> class_2561.method_43470("§aForced " + fc + " villager(s) to build/repair for ~60s."), false);
        return count;
    }

    private static int forceBuildTypeNear(class_2168 source, String typeName) {
        com.example.startermod.villager.building.Blueprint.Type type;
        try {
            // The name is upper-cased with Locale.ROOT before valueOf, so "cottage" and "Cottage"
            // both match COTTAGE whatever the server's default locale is.
            type = com.example.startermod.villager.building.Blueprint.Type.valueOf(typeName.toUpperCase(java.util.Locale.ROOT));
        } catch (IllegalArgumentException e) {
            // An unknown name returns 0 before any villager is touched.
            source.method_9213(class_2561.method_43470("§cUnknown blueprint type: " + typeName));
            return 0;
        }
        // Forced construction of this exact type on every villager within 32 blocks.
        class_243 p = source.method_9222();
        int count = 0;
        for (VillagerBrain b : SmartVillagerManager.getInstance().getAllBrains()) {
            class_1646 v = b.getVillager();
            if (v == null || !v.method_5805()) continue;
            if (v.method_5707(p) > 1024) continue; // within 32 blocks
            b.debugForceBuildType(type, 1200); // ~60s forced construction
            count++;
        }
        final int fc = count;
        final String tn = type.name();
        source.method_9226(() -> class_2561.method_43470("§aForced " + fc + " villager(s) to build " + tn + " for ~60s."), false);
        return count;
    }

    /**
     * Parses the type exactly as forceBuildTypeNear does. The difference is the per-villager call,
     * which asks each villager to build at its own current spot rather than a chosen site.
     */
    private static int forceBuildAtNear(class_2168 source, String typeName) {
        com.example.startermod.villager.building.Blueprint.Type type;
        try {
            type = com.example.startermod.villager.building.Blueprint.Type.valueOf(typeName.toUpperCase(java.util.Locale.ROOT));
        } catch (IllegalArgumentException e) {
            source.method_9213(class_2561.method_43470("§cUnknown blueprint type: " + typeName));
            return 0;
        }
        class_243 p = source.method_9222();
        int count = 0;
        for (VillagerBrain b : SmartVillagerManager.getInstance().getAllBrains()) {
            class_1646 v = b.getVillager();
            if (v == null || !v.method_5805()) continue;
            if (v.method_5707(p) > 1024) continue;
            b.debugForceBuildAt(type, 1200); // build it AT this villager's own spot
            count++;
        }
        final int fc = count;
        final String tn = type.name();
        source.method_9226(() -> class_2561.method_43470("§aForced " + fc + " villager(s) to build " + tn + " AT their position for ~60s."), false);
        return count;
    }

    private static int forceGiveBuildNear(class_2168 source) {
        class_243 p = source.method_9222();
        int count = 0;
        for (VillagerBrain b : SmartVillagerManager.getInstance().getAllBrains()) {
            class_1646 v = b.getVillager();
            if (v == null || !v.method_5805()) continue;
            if (v.method_5707(p) > 1024) continue;
            // Each villager within 32 blocks receives a stock of 192 building blocks through the
            // brain's debug hook.
            b.debugGiveBuildingBlocks(192);
            count++;
        }
        final int fc = count;
        source.method_9226(() -> class_2561.method_43470("§aGave " + fc + " villager(s) a stock of building blocks."), false);
        return count;
    }

    private static int forceGiveSeedsNear(class_2168 source) {
        class_243 p = source.method_9222();
        int count = 0;
        for (VillagerBrain b : SmartVillagerManager.getInstance().getAllBrains()) {
            class_1646 v = b.getVillager();
            if (v == null || !v.method_5805()) continue;
            if (v.method_5707(p) > 1024) continue;
            // Each villager within 32 blocks receives 16 seeds.
            b.debugGiveSeeds(16);
            count++;
        }
        final int fc = count;
        source.method_9226(() -> class_2561.method_43470("§aGave " + fc + " villager(s) wheat seeds."), false);
        return count;
    }

    private static int forceDrainRestNear(class_2168 source) {
        class_243 p = source.method_9222();
        int count = 0;
        for (VillagerBrain b : SmartVillagerManager.getInstance().getAllBrains()) {
            class_1646 v = b.getVillager();
            if (v == null || !v.method_5805()) continue;
            if (v.method_5707(p) > 1024) continue;
            // Drains REST only; hunger and other needs are left as they are.
            b.debugDrainRest();
            count++;
        }
        final int fc = count;
        source.method_9226(() -> class_2561.method_43470("§aDrained REST on " + fc + " villager(s)."), false);
        return count;
    }

    private static int forceDrainHungerNear(class_2168 source) {
        class_243 p = source.method_9222();
        int count = 0;
        for (VillagerBrain b : SmartVillagerManager.getInstance().getAllBrains()) {
            class_1646 v = b.getVillager();
            if (v == null || !v.method_5805()) continue;
            if (v.method_5707(p) > 1024) continue;
            b.debugDrainHunger();
            count++;
        }
        final int fc = count;
        // The message mentions bread because the drain hook itself is described as giving it; this
        // method only calls debugDrainHunger.
        source.method_9226(() -> class_2561.method_43470("§aDrained HUNGER + gave bread on " + fc + " villager(s)."), false);
        return count;
    }

    // Places a finished structure centred on the command position; with
    // register=true the VillageManager also records it as a structure.
    private static int placeHomeNear(class_2168 source,
                                     com.example.startermod.villager.building.Blueprint.Type type,
                                     boolean register) {
        // Requires the source's world to match class_3218. The structure is centred on the command
        // position and set on the highest non-air block in its centre column, or on a fresh grass
        // pad when that column is empty. Each blueprint block is biome-adapted, gaps below are
        // filled with a foundation, and with register=true the structure is recorded. It returns
        // the number of blueprint placements.
        if (!(source.method_9225() instanceof class_3218 world)) {
            source.method_9213(class_2561.method_43470("§cNo server world."));
            return 0;
        }
        class_243 p = source.method_9222();
        // Centre the footprint on the command position.
        int ox = (int) Math.floor(p.field_1352) - type.sizeX / 2;
        // Integer halving centres the footprint. Example: x = 100.7 with sizeX 7 gives floor 100
        // minus 3, so the footprint spans x 97 to 103.
        int oz = (int) Math.floor(p.field_1350) - type.sizeZ / 2;
        // Load the chunks at the footprint's corners.
        world.method_8497(ox >> 4, oz >> 4);
        // Chunk coordinates come from shifting block coordinates right by 4. Example: 97 >> 4 = 6
        // and 103 >> 4 = 6. The two opposite corners are loaded so their chunks are available
        // before any block reads or writes.
        world.method_8497((ox + type.sizeX - 1) >> 4, (oz + type.sizeZ - 1) >> 4);

        // Scan DOWN the footprint's centre column for the highest non-air block;
        // the structure sits one above it.
        int top = (int) Math.floor(p.field_1351) - 1;
        boolean foundSolid = false;
        class_2338.class_2339 scan = new class_2338.class_2339();
        // The scan starts at the larger of command y + 4 and 120 and stops before the value
        // method_31607 returns. Any non-air block counts, so the first one met from the top
        // decides the height, even if it is above the player. Example: a solid block at y=63 with
        // air above gives top = 64.
        for (int y = Math.max((int) p.field_1351 + 4, 120); y > world.method_31607(); y--) {
            scan.method_10103(ox + type.sizeX / 2, y, oz + type.sizeZ / 2);
            if (!world.method_8320(scan).method_26215()) {
                top = y + 1;
                foundSolid = true;
                break;
            }
        }
        // Only when the whole column was air: a grass layer one block wider than the footprint on
        // each side goes one below the command y, and the structure sits on it.
        if (!foundSolid) {
            // No ground in the column: lay a grass floor under the footprint.
            int pad = (int) Math.floor(p.field_1351) - 1;
            // The ranges run from one before the footprint to one past it, so the pad is sizeX + 2
            // by sizeZ + 2.
            for (int gx = ox - 1; gx <= ox + type.sizeX; gx++) {
                for (int gz = oz - 1; gz <= oz + type.sizeZ; gz++) {
                    world.method_8501(new class_2338(gx, pad, gz),
                            class_2246.field_10219.method_9564());
                }
            }
            top = pad + 1;
        }
        // Build the structure on top of the ground, biome-adapted.
        class_2338 origin = new class_2338(ox, top, oz);
        // The blueprint is created at the computed origin and yields absolute positions through
        // getPlacements().
        com.example.startermod.villager.building.Blueprint bp =
                new com.example.startermod.villager.building.Blueprint(type, origin);
        int placed = 0;
        for (com.example.startermod.villager.building.Blueprint.BlockPlacement bpl : bp.getPlacements()) {
            // Each state goes through BiomeAdapter.adapt for its position before being set. placed
            // counts every placement, whether or not the adapted state changed anything.
            class_2680 desired =
                    com.example.startermod.villager.building.BiomeAdapter.adapt(world, bpl.pos(), bpl.state());
            world.method_8501(bpl.pos(), desired);
            placed++;
        }
        // Fill any air/replaceable gap (up to 7 blocks) between each footprint column
        // and the solid terrain beneath with a foundation block.
        class_2680 foundation = class_2246.field_10161.method_9564();
        // Each footprint column is walked down from the origin's level, at most 7 blocks (fy 0 to
        // -6), and stops at the first block that passes method_26212. Air or a block passing
        // method_45474 is replaced with the foundation; any other block is left and the walk goes
        // on below it.
        for (int fx = 0; fx < type.sizeX; fx++) {
            for (int fz = 0; fz < type.sizeZ; fz++) {
                for (int fy = 0; fy >= -6; fy--) {
                    class_2338 fc = origin.method_10069(fx, fy, fz);
                    class_2680 cur = world.method_8320(fc);
                    // At fy = 0 the origin level has already received blueprint blocks, so a
                    // column whose lowest blueprint block passes this test is never extended
                    // downward.
                    if (cur.method_26212(world, fc)) break; // solid ground reached
                    if (cur.method_26215() || cur.method_45474()) world.method_8501(fc, foundation);
                }
            }
        }
        // Only placerepair passes register=true. The cottage and group-house commands place blocks
        // without telling VillageManager about them.
        if (register) {
            com.example.startermod.villager.village.VillageManager.getInstance()
                    .registerStructure(type, origin, true);
        }
        final int fp = placed;
        final class_2338 fo = origin;
        source.method_9226(() -> class_2561.method_43470(
                "§aPlaced a " + type + " (" + fp + " blocks) at " + fo.method_23854()
                + (register ? " [registered]" : "") + "."), false);
        // Both structure types are logged under the same PLACECOTTAGE tag; the type name in the
        // detail tells them apart.
        com.example.startermod.villager.diagnostics.Diagnostics.get()
                .event("PLACECOTTAGE", type + " blocks=" + fp + " at " + fo.method_23854());
        return placed;
    }

    private static int forceForageNear(class_2168 source) {
        class_243 p = source.method_9222();
        int count = 0;
        for (VillagerBrain b : SmartVillagerManager.getInstance().getAllBrains()) {
            class_1646 v = b.getVillager();
            if (v == null || !v.method_5805()) continue;
            if (v.method_5707(p) > 1024) continue; // within 32 blocks
            // A forced forage goal of 1200 ticks per villager within 32 blocks, with the count
            // also logged under FORAGETEST.
            b.debugForceForage(1200); // ~60s forced forage
            count++;
        }
        final int fc = count;
        com.example.startermod.villager.diagnostics.Diagnostics.get()
                .event("FORAGETEST", "forced=" + fc);
        source.method_9226(() -> class_2561.method_43470(
                "§aForced " + fc + " villager(s) to forage for ~60s."), false);
        return count;
    }

    private static int forceFarmNear(class_2168 source) {
        class_243 p = source.method_9222();
        int count = 0;
        for (VillagerBrain b : SmartVillagerManager.getInstance().getAllBrains()) {
            class_1646 v = b.getVillager();
            if (v == null || !v.method_5805()) continue;
            if (v.method_5707(p) > 1024) continue;
            // A forced farm goal of 1200 ticks, logged under FARMTEST, matching forceForageNear.
            b.debugForceFarm(1200); // ~60s forced farming
            count++;
        }
        final int fc = count;
        com.example.startermod.villager.diagnostics.Diagnostics.get()
                .event("FARMTEST", "forced=" + fc);
        source.method_9226(() -> class_2561.method_43470(
                "§aForced " + fc + " villager(s) to farm for ~60s."), false);
        return count;
    }

    private static int forceEngageNear(class_2168 source) {
        class_243 p = source.method_9222();
        int count = 0;
        for (VillagerBrain b : SmartVillagerManager.getInstance().getAllBrains()) {
            class_1646 v = b.getVillager();
            if (v == null || !v.method_5805()) continue;
            if (v.method_5707(p) > 1024) continue; // within 32 blocks
            // Only villagers whose brain reports that an engage actually started are counted; ones
            // with no hostile to engage are left out.
            if (b.debugForceEngage()) count++;
        }
        final int fc = count;
        source.method_9226(() -> class_2561.method_43470(
                "§aForced " + fc + " villager(s) to engage the nearest hostile."), false);
        return count;
    }

    // Force the villager nearest the command position to socialize while
    // every neighbour within 16 blocks holds a grudge against it, so they all
    // refuse. It should drift off instead of freezing.
    private static int forceSocialFreeze(class_2168 source) {
        // Takes the living villager nearest the command position, with no distance limit. Every
        // other living villager within 16 blocks of it (256 is 16 squared) gets a 0.75 grudge
        // against it, and it is then forced to socialize for 1200 ticks. It returns how many
        // neighbours were given the grudge.
        class_243 p = source.method_9222();
        java.util.Collection<VillagerBrain> brains = SmartVillagerManager.getInstance().getAllBrains();
        VillagerBrain a = null;
        class_1646 aV = null;
        double best = Double.MAX_VALUE;
        for (VillagerBrain b : brains) {
            class_1646 v = b.getVillager();
            if (v == null || !v.method_5805()) continue;
            double d = v.method_5707(p);
            if (d < best) { best = d; a = b; aV = v; }
        }
        if (a == null) {
            source.method_9226(() -> class_2561.method_43470(
                    "§cNo villager near the command position."), false);
            return 0;
        }
        // Every neighbour within 16 blocks gains a grudge against it.
        int refusers = 0;
        for (VillagerBrain ob : brains) {
            class_1646 ov = ob.getVillager();
            if (ov == null || ov == aV || !ov.method_5805()) continue;
            if (aV.method_5858(ov) > 256) continue; // 16 blocks
            // The grudge is directed at the chosen villager's UUID, so each neighbour refuses it
            // while the chosen villager's own feelings are unchanged.
            ob.debugAddGrudge(aV.method_5667(), 0.75f);
            refusers++;
        }
        // The goal is forced even when there are no refusers, in which case the result is 0 but
        // the villager is still socializing.
        a.debugForceSocialize(1200); // force the goal directly
        final int fr = refusers;
        source.method_9226(() -> class_2561.method_43470(
                "§eForced 1 villager to socialize with " + fr + " neighbour(s) who all refuse it. "
                        + "It should drift off, not freeze."), false);
        return fr;
    }

    // Checks that children stay silent: fire an adult speech attempt on every
    // nearby villager and count children vs adults.
    private static int forceBabySpeak(class_2168 source) {
        // Every living villager within 32 blocks gets one forced adult speech attempt. Each is
        // then counted on one side or the other by the method_6109 test, and the result is the
        // first count.
        class_243 p = source.method_9222();
        int babies = 0, adults = 0;
        for (VillagerBrain b : SmartVillagerManager.getInstance().getAllBrains()) {
            class_1646 v = b.getVillager();
            if (v == null || !v.method_5805()) continue;
            if (v.method_5707(p) > 1024) continue; // 32-block radius
            // The speech is tried on every villager, not just children, so adults act as a control
            // that should still speak.
            b.debugTrySayAdultLine();
            if (v.method_6109()) babies++;
            else adults++;
        }
        final int fb = babies, fa = adults;
        source.method_9226(() -> class_2561.method_43470(
                "§eForced an adult line on " + fb + " child(ren) + " + fa + " adult(s); "
                        + "children should be suppressed."), false);
        return fb;
    }

    /**
     * Seeds one-way grudges of 0.75 from each living villager within 48 blocks (2304 is 48
     * squared). With vsPlayer the target is the nearest player within 96 blocks of the command
     * position. Otherwise it is each villager's own nearest neighbour within 16 blocks. Villagers
     * with no target are skipped, and the result counts the grudges seeded.
     */
    private static int forceGrudge(class_2168 source, boolean vsPlayer) {
        class_243 p = source.method_9222();
        java.util.Collection<VillagerBrain> brains = SmartVillagerManager.getInstance().getAllBrains();
        // The nearest player within 96 blocks.
        class_1657 nearestPlayer = vsPlayer && source.method_9225() != null
                ? source.method_9225().method_18459(p.field_1352, p.field_1351, p.field_1350, 96.0, false) : null;
        // nearestPlayer is null when vsPlayer is false, when the source has no world, or when no
        // player is within 96 blocks. In the player case that leaves every target null and the
        // result 0.
        int count = 0;
        for (VillagerBrain b : brains) {
            class_1646 v = b.getVillager();
            if (v == null || !v.method_5805()) continue;
            if (v.method_5707(p) > 2304) continue; // within 48 blocks
            java.util.UUID target = null;
            if (vsPlayer) {
                if (nearestPlayer != null) target = nearestPlayer.method_5667();
            } else {
                // Find the nearest other villager within 16 blocks.
                class_1646 nn = null; double bd = 256;
                // bd starts at 256 (16 squared), so only a neighbour strictly closer than 16
                // blocks can be chosen. Two villagers that are each other's nearest end up with
                // grudges in both directions.
                for (VillagerBrain ob : brains) {
                    class_1646 ov = ob.getVillager();
                    if (ov == null || ov == v || !ov.method_5805()) continue;
                    double dd = v.method_5858(ov);
                    if (dd < bd) { bd = dd; nn = ov; }
                }
                if (nn != null) target = nn.method_5667();
            }
            // A villager without a target is skipped and not counted, so the result can be lower
            // than the number of villagers in range.
            if (target == null) continue;
            // Directed: this villager now has a vendetta against the target.
            b.debugAddGrudge(target, 0.75f);
            count++;
        }
        final int fc = count;
        source.method_9226(() -> class_2561.method_43470(
                "§cSeeded a vendetta on " + fc + " villager(s) "
                        + (vsPlayer ? "toward you. Watch your back." : "toward their neighbours.")), false);
        return count;
    }

    // Seed a feud between exactly two villagers: the one nearest the command
    // position gains a one-way grudge against its own nearest neighbour.
    private static int forceGrudgeOne(class_2168 source) {
        // The aggressor is the living villager nearest the command position and the target is the
        // living villager nearest the aggressor, both with no distance limit. Only the aggressor
        // gets the 0.75 grudge. It returns 0 without any message when either cannot be found.
        class_243 p = source.method_9222();
        java.util.Collection<VillagerBrain> brains = SmartVillagerManager.getInstance().getAllBrains();
        VillagerBrain agg = null;
        class_1646 aggV = null;
        double best = Double.MAX_VALUE;
        for (VillagerBrain b : brains) {
            class_1646 v = b.getVillager();
            if (v == null || !v.method_5805()) continue;
            double d = v.method_5707(p);
            if (d < best) { best = d; agg = b; aggV = v; }
        }
        // With no living villager at all there is no feedback, only the 0 result.
        if (agg == null) return 0;
        class_1646 target = null;
        double tbest = Double.MAX_VALUE;
        for (VillagerBrain ob : brains) {
            class_1646 ov = ob.getVillager();
            if (ov == null || ov == aggV || !ov.method_5805()) continue;
            double dd = aggV.method_5858(ov);
            if (dd < tbest) { tbest = dd; target = ov; }
        }
        if (target == null) return 0;
        // One-way: only the aggressor carries the grudge.
        agg.debugAddGrudge(target.method_5667(), 0.75f);
        source.method_9226(() -> class_2561.method_43470(
                "§cOne villager now has a vendetta against its neighbour."), false);
        return 1;
    }

    // Seed strong loyalty bonds from every villager within 48 blocks to each of
    // its neighbours within 16 blocks.
    private static int forceBond(class_2168 source) {
        // For each living villager within 48 blocks, loyalty of 0.9 is added toward every other
        // living villager within 16 blocks of it. The result counts villagers that gained at least
        // one bond. A pair both inside 48 blocks gets bonds in both directions; a neighbour
        // outside 48 only receives one.
        class_243 p = source.method_9222();
        java.util.Collection<VillagerBrain> brains = SmartVillagerManager.getInstance().getAllBrains();
        int count = 0;
        for (VillagerBrain b : brains) {
            class_1646 v = b.getVillager();
            if (v == null || !v.method_5805()) continue;
            if (v.method_5707(p) > 2304) continue; // within 48 blocks
            boolean any = false;
            for (VillagerBrain ob : brains) {
                class_1646 ov = ob.getVillager();
                if (ov == null || ov == v || !ov.method_5805()) continue;
                if (v.method_5858(ov) > 256) continue; // 16 blocks
                // Directed: THIS villager is loyal to the neighbour.
                b.debugAddLoyalty(ov.method_5667(), 0.9f);
                any = true;
            }
            // A villager with no neighbour in range is not counted, even though it is within the
            // 48-block radius.
            if (any) count++;
        }
        final int fc = count;
        source.method_9226(() -> class_2561.method_43470(
                "§aBonded " + fc + " villager(s) to their neighbours. They'll defend each other."), false);
        return count;
    }

    // One-shot state dump: aggregates the whole civilization (food, morale, what
    // everyone's doing, roles) plus one line per villager. Feedback-only.
    private static int debugDump(class_2168 source) {
        // Prints a header with brain and village counts, then averages and tallies over all brains
        // with a villager, then one line per villager. It always returns 1.
        SmartVillagerManager mgr =
                SmartVillagerManager.getInstance();
        com.example.startermod.villager.village.VillageManager vm =
                com.example.startermod.villager.village.VillageManager.getInstance();
        int brains = mgr.getActiveBrainCount();

        source.method_9226(() -> class_2561.method_43470("§6§l=== Sapience debug ==="), false);
        source.method_9226(() -> class_2561.method_43470(
                "§7brains §f" + brains + " §7villages §f" + vm.getVillageCount()
                        + " §7festival §f" + vm.isFestivalActive()
                        + " §7underAttack §f" + vm.isUnderAttack()), false);

        // TreeMaps keep their keys sorted, so the state and role histograms list entries in
        // alphabetical order.
        java.util.Map<String, Integer> byState = new java.util.TreeMap<>();
        java.util.Map<String, Integer> byRole = new java.util.TreeMap<>();
        float sumFood = 0, sumMorale = 0;
        int n = 0;
        for (VillagerBrain b : mgr.getAllBrains()) {
            if (b.getVillager() == null) continue;
            byState.merge(b.getCurrentState(), 1, Integer::sum);
            // Role names go through cap before counting, so keys read like "Farmer" rather than
            // the raw enum name.
            byRole.merge(cap(vm.getRole(b.getVillager().method_5667()).name()), 1, Integer::sum);
            sumFood += b.getNeedSystem().getSatisfaction(com.example.startermod.villager.needs.NeedType.HUNGER);
            sumMorale += b.getPsychologySystem().getMorale();
            n++;
        }
        // The averages are only printed when at least one villager was counted, which also avoids
        // dividing by zero.
        if (n > 0) {
            // Satisfaction is averaged, scaled by 100 and rounded. Example: food 0.5 and 1.0 over
            // two villagers give 0.75, printed as 75%.
            final String foodAvg = Math.round(sumFood / n * 100) + "%";
            final String moraleAvg = Math.round(sumMorale / n * 100) + "%";
            source.method_9226(() -> class_2561.method_43470("§7avg food §f" + foodAvg
                    + " §7avg morale §f" + moraleAvg), false);
            source.method_9226(() -> class_2561.method_43470("§7doing: §f" + histogram(byState)), false);
            source.method_9226(() -> class_2561.method_43470("§7roles: §f" + histogram(byRole)), false);
        }

        // One terse line per villager, the actual simulation state at a glance.
        for (VillagerBrain b : mgr.getAllBrains()) {
            class_1646 v = b.getVillager();
            if (v == null) continue;
            java.util.UUID id = v.method_5667();
            String name = b.getVillagerName() != null ? b.getVillagerName() : "?";
            int food = Math.round(b.getNeedSystem().getSatisfaction(
                    com.example.startermod.villager.needs.NeedType.HUNGER) * 100);
            // One line per villager: name, role and village label, current state, marriage state,
            // food percent, relationship and friend counts, and the villager's integer position. A
            // missing name prints as "?".
            String line = String.format(
                    "§7%s §8| %s/%s | doing=%s | %s | food=%d%% | rels=%d fr=%d | @%d,%d,%d",
                    name, cap(vm.getRole(id).name()), vm.getVillageLabel(id),
                    b.getCurrentState(), b.getFamilySystem().getMarriageState(), food,
                    b.getSocialNetwork().getRelationshipCount(),
                    b.getSocialNetwork().getFriends().size(), v.method_31477(),
                    v.method_31478(), v.method_31479());
            source.method_9226(() -> class_2561.method_43470(line), false);
        }
        return 1;
    }

    private static int toggleOverlay(class_2168 source) {
        // toggleOverlay returns the new state, so the message follows whatever state it switched
        // to.
        boolean on = com.example.startermod.villager.communication.DebugOverlay.toggleOverlay();
        source.method_9226(() -> class_2561.method_43470(on
                ? "§aDebug overlay ON. §7Floating diagnostics above nearby villagers."
                : "§7Debug overlay OFF."), false);
        return 1;
    }

    /** Toggle a live readout of the nearest villager's state. */
    private static int watchNearest(class_2168 source) {
        // Uses nearestVillager with a 24-block range. A non-player source gets null from it and
        // therefore the same "no villager" error.
        class_1646 closest = nearestVillager(source, 24.0);
        if (closest == null) {
            source.method_9213(class_2561.method_43470("No villager within 24 blocks to watch."));
            return 0;
        }
        // The watch is keyed by the villager's UUID and toggled: rerunning on the same villager
        // turns it off, and the returned flag picks the message.
        boolean now = com.example.startermod.villager.communication.DebugOverlay.toggleWatch(closest.method_5667());
        VillagerBrain b = SmartVillagerManager.getInstance().getBrain(closest);
        // The name falls back to "villager" when the villager has no brain or its brain has no
        // name; a missing brain does not block the toggle.
        String name = b != null && b.getVillagerName() != null ? b.getVillagerName() : "villager";
        source.method_9226(() -> class_2561.method_43470(now
                ? "§aWatching §f" + name + "§7. Live state in your action bar. Re-run to stop."
                : "§7Stopped watching."), false);
        return 1;
    }

    /** The nearest villager to the command source within {@code range}, or null. */
    private static class_1646 nearestVillager(
            class_2168 source, double range) {
        // Returns null for any source that does not match class_3222. Otherwise it queries
        // entities matching class_1646 in the player's box grown by range, excluding the player,
        // and keeps the one with the smallest squared distance. The result can be a villager
        // without a brain.
        class_1297 executor = source.method_9228();
        if (!(executor instanceof class_3222 player)) return null;
        class_238 box = player.method_5829().method_1014(range);
        java.util.List<class_1297> nearby = player.method_37908().method_8333(
                player, box, e -> e instanceof class_1646);
        class_1646 closest = null;
        double best = Double.MAX_VALUE;
        for (class_1297 e : nearby) {
            double d = e.method_5858(player);
            if (d < best) { best = d; closest = (class_1646) e; }
        }
        return closest;
    }

    /** Show the public Chronicle, the shared history the village remembers. */
    private static int showHistory(class_2168 source) {
        // Shows up to the 15 most recent Chronicle entries under a header with the village name.
        // The header is printed even when there are no entries.
        java.util.List<String> entries =
                Chronicle.recent(15);
        String name = com.example.startermod.villager.society.SocietySystem.getInstance().getVillageName();
        source.method_9226(() -> class_2561.method_43470(
                "§6§l=== Chronicle of " + name + " ==="), false);
        if (entries.isEmpty()) {
            source.method_9226(() -> class_2561.method_43470(
                    "§7Nothing of note has happened yet."), false);
            return 1;
        }
        for (String e : entries) source.method_9226(() -> class_2561.method_43470(e), false);
        return 1;
    }

    /** List every loaded village. */
    private static int listVillages(class_2168 source) {
        // Prints a header with the village count and one line per entry from describeVillages().
        // When the count is zero, the hint depends on whether any brains are active.
        com.example.startermod.villager.village.VillageManager vm =
                com.example.startermod.villager.village.VillageManager.getInstance();
        int n = vm.getVillageCount();
        source.method_9226(() -> class_2561.method_43470(
                "§6§l=== Villages (" + n + ") ==="), false);
        for (String line : vm.describeVillages()) {
            source.method_9226(() -> class_2561.method_43470(line), false);
        }
        if (n == 0) {
            boolean anyLoaded = SmartVillagerManager
                    .getInstance().getActiveBrainCount() > 0;
            source.method_9226(() -> class_2561.method_43470(anyLoaded
                    ? "§7(none yet, villagers cluster into a settlement within a few seconds of loading)"
                    : "§7(no villagers loaded nearby. Find or travel to a Minecraft village; "
                      + "their minds wake once you're close.)"), false);
        }
        return 1;
    }

    /**
     * Finds the nearest villager within 16 blocks of the player and requires it to have a brain.
     * It then prints a multi-line readout: role and class, state and mood, personality bars,
     * traits, genome, psyche, inner state, skill and rank, faith, family, what it believes about
     * the player, its thoughts, goal scores and recent chronicle entries. Every failure path sends
     * an error and returns 0.
     */
    private static int inspectNearest(class_2168 source) {
        class_1297 executor = source.method_9228();
        if (!(executor instanceof class_3222 player)) {
            source.method_9213(class_2561.method_43470("This command must be run by a player."));
            return 0;
        }

        class_238 box = player.method_5829().method_1014(16.0);
        java.util.List<class_1297> nearby = player.method_37908().method_8333(
                player, box, e -> e instanceof class_1646);

        class_1646 closest = null;
        double best = Double.MAX_VALUE;
        for (class_1297 e : nearby) {
            double d = e.method_5858(player);
            if (d < best) { best = d; closest = (class_1646) e; }
        }
        if (closest == null) {
            source.method_9213(class_2561.method_43470("No villager within 16 blocks."));
            return 0;
        }
        VillagerBrain brain = SmartVillagerManager.getInstance().getBrain(closest);
        // A villager in range without a brain is reported, not skipped, so a nearer brainless
        // villager hides a farther one that has a brain.
        if (brain == null) {
            source.method_9213(class_2561.method_43470("That villager has no Sapience brain yet."));
            return 0;
        }

        java.util.UUID id = closest.method_5667();
        com.example.startermod.villager.personality.Personality p = brain.getPersonality();
        String name = brain.getVillagerName() != null ? brain.getVillagerName() : "Unnamed";
        source.method_9226(() -> class_2561.method_43470("§6§l=== " + name + " ==="), false);
        // Role & social class.
        source.method_9226(() -> class_2561.method_43470(
                "§7Role: §f" + cap(com.example.startermod.villager.village.VillageManager.getInstance().getRole(id).name())
                        + "  §7Class: §f" + com.example.startermod.villager.society.SocietySystem.getInstance()
                                .getSocialClass(id).title), false);
        source.method_9226(() -> class_2561.method_43470(
                "§7Doing: §f" + brain.getCurrentState() + "  §7Mood: §f" + moodLabel(brain)), false);
        source.method_9226(() -> class_2561.method_43470("§7Personality:"), false);
        // Each of the five traits is drawn with bar(), which assumes a value from 0 to 1.
        source.method_9226(() -> class_2561.method_43470(
                "  §8O§7" + bar(p.getOpenness()) + " §8C§7" + bar(p.getConscientiousness())
                        + " §8E§7" + bar(p.getExtraversion()) + " §8A§7" + bar(p.getAgreeableness())
                        + " §8N§7" + bar(p.getNeuroticism())), false);
        source.method_9226(() -> class_2561.method_43470(
                "§7Traits: §f" + com.example.startermod.villager.personality.Trait.describe(p)), false);
        // The heritable genome: hue and vigor.
        com.example.startermod.villager.genetics.Genome genome = brain.getGenome();
        source.method_9226(() -> class_2561.method_43470(
                "§7Genes: §f" + cap(genome.hueName()) + "-toned, " + genome.vigorName()
                        + " §7(warmth " + pct(genome.warmth()) + " / vigor " + pct(genome.getVigor()) + ", heritable, fixed for life)"), false);
        source.method_9226(() -> class_2561.method_43470(
                "§7Psyche: §fmorale " + pct(brain.getPsychologySystem().getMorale())
                        + " §7stress " + pct(brain.getPsychologySystem().getStress())
                        + " §7pride " + pct(brain.getPsychologySystem().getPride())
                        + " §7lonely " + pct(brain.getPsychologySystem().getLoneliness())
                        + " §7· " + cap(brain.getPsychologySystem().getIdeology().name())), false);
        // The inner life: a compound feeling and/or an active grief stage, made visible.
        Emotion.CompoundEmotion compound =
                brain.getEmotionState().getCompoundEmotion();
        com.example.startermod.villager.psychology.PsychologySystem.GriefStage grief =
                brain.getPsychologySystem().getGriefStage();
        // The inner-state line is printed only when there is a compound emotion or the grief stage
        // is not NONE; when both hold, they are joined with a comma.
        if (compound != null || grief != com.example.startermod.villager.psychology.PsychologySystem.GriefStage.NONE) {
            StringBuilder inner = new StringBuilder();
            if (compound != null) inner.append("feeling ").append(cap(compound.name()));
            if (grief != com.example.startermod.villager.psychology.PsychologySystem.GriefStage.NONE)
                inner.append(inner.length() > 0 ? ", " : "").append("grieving (")
                        .append(cap(grief.name())).append(")");
            String fx = inner.toString();
            source.method_9226(() -> class_2561.method_43470("§7Inner state: §f" + fx), false);
        }
        com.example.startermod.villager.military.MilitarySystem mil = brain.getMilitarySystem();
        // Show the rank only once the villager is on duty or above recruit.
        boolean enlisted = mil.getAssignment() !=
                com.example.startermod.villager.military.MilitarySystem.Assignment.OFF_DUTY
                || mil.getRank() != com.example.startermod.villager.military.MilitarySystem.Rank.RECRUIT;
        // The rank is shown when the villager is on any assignment other than OFF_DUTY, or has a
        // rank above RECRUIT. An off-duty recruit shows no rank.
        String rankSuffix = enlisted
                ? "  §7Rank: §f" + cap(mil.getRank().name()) : "";
        source.method_9226(() -> class_2561.method_43470(
                "§7Best skill: §f" + cap(brain.getSkillSystem().getBestSkill().name())
                        + " (" + pct(brain.getSkillSystem().getLevel(brain.getSkillSystem().getBestSkill())) + ")"
                        + rankSuffix), false);
        source.method_9226(() -> class_2561.method_43470(
                "§7Faith: §f" + com.example.startermod.villager.religion.ReligionSystem.getInstance()
                        .getVillageBelief().factionName
                        + " (devotion " + pct(com.example.startermod.villager.religion.ReligionSystem
                                .getInstance().getDevotion(id)) + ")"), false);
        source.method_9226(() -> class_2561.method_43470(
                "§7Family: §f" + cap(brain.getFamilySystem().getMarriageState().name())
                        + ", " + brain.getFamilySystem().getChildren().size() + " children"
                        + "  §7Friends: §f" + brain.getSocialNetwork().getFriends().size()
                        + "  §7Memories: §f" + brain.getMemoryBank().getTotalMemoryCount()), false);
        // What this villager believes about the player.
        com.example.startermod.villager.knowledge.KnowledgeSystem k = brain.getKnowledge();
        // Sentiment above 0.15 reads as warm and below -0.15 as wary. Example: 0.2 is warm, -0.1
        // neutral, -0.3 wary.
        float toward = k.sentimentToward(player.method_5667());
        String opinion = toward > 0.15f ? "§awarm to you" : (toward < -0.15f ? "§cwary of you" : "§7neutral about you");
        String heard = "";
        // DANGEROUS and IS_KIND are checked independently, so both tags can appear at once.
        if (k.knows(player.method_5667(),
                com.example.startermod.villager.knowledge.KnowledgeSystem.Topic.DANGEROUS))
            heard += " §c[heard you're dangerous]";
        if (k.knows(player.method_5667(),
                com.example.startermod.villager.knowledge.KnowledgeSystem.Topic.IS_KIND))
            heard += " §a[heard you're kind]";
        final String opinionLine = "§7Knows: §f" + k.beliefCount() + " beliefs · " + opinion + heard;
        source.method_9226(() -> class_2561.method_43470(opinionLine), false);
        // Its own reasons, WHY it's doing this and how it feels.
        java.util.List<String> reasoning = brain.getReasoning();
        Emotion domNow = brain.getEmotionState().getDominantEmotion();
        // The feeling bullet is shown only when a dominant emotion exists and its intensity is
        // above 0.4. The whole Thoughts block is left out when there is neither a feeling nor any
        // reasoning.
        boolean hasFeeling = domNow != null && brain.getEmotionState().getIntensity(domNow) > 0.4f;
        if (hasFeeling || (reasoning != null && !reasoning.isEmpty())) {
            source.method_9226(() -> class_2561.method_43470("§7Thoughts:"), false);
            if (hasFeeling) {
                String feel = "I'm feeling " + domNow.adjective();
                source.method_9226(() -> class_2561.method_43470("  §8• §7" + feel), false);
            }
            if (reasoning != null) for (String r : reasoning) {
                source.method_9226(() -> class_2561.method_43470("  §8• §7" + r), false);
            }
        }
        // The last scored goal slate.
        java.util.List<String> scores = brain.getLastGoalScores();
        // The goal scores are joined onto one line and left out when the list is null or empty.
        if (scores != null && !scores.isEmpty()) {
            source.method_9226(() -> class_2561.method_43470(
                    "§7Weighing: §f" + String.join(" §8|§f ", scores)), false);
        }
        // Their recent chronicle entries.
        java.util.List<Chronicle.ChronicleEntry> story =
                Chronicle.forVillager(id, 5);
        // Up to five chronicle entries tied to this villager's UUID, each rendered by the entry
        // itself.
        if (!story.isEmpty()) {
            source.method_9226(() -> class_2561.method_43470("§7Story:"), false);
            for (Chronicle.ChronicleEntry e : story) {
                String sl = "  §8• " + e.render();
                source.method_9226(() -> class_2561.method_43470(sl), false);
            }
        }

        // Pointers to the other readouts.
        source.method_9226(() -> class_2561.method_43470(
                "§7More: §f/sapience stats §8· §f/sapience history"), false);
        return 1;
    }

    /**
     * Prints the village readout: name, population, government, ruler and council size, state
     * religion, age and threats survived, defence status, the executing player's standing, and
     * factions with members. With no active brains it prints a hint and stops. It always returns
     * 1.
     */
    private static int villageStats(class_2168 source) {
        com.example.startermod.villager.society.SocietySystem soc =
                com.example.startermod.villager.society.SocietySystem.getInstance();
        com.example.startermod.villager.village.VillageManager vm =
                com.example.startermod.villager.village.VillageManager.getInstance();
        com.example.startermod.villager.religion.ReligionSystem rel =
                com.example.startermod.villager.religion.ReligionSystem.getInstance();
        int pop = SmartVillagerManager
                .getInstance().getActiveBrainCount();

        if (pop == 0) {
            source.method_9226(() -> class_2561.method_43470(
                    "§7No living villagers are loaded near you yet. Find a village, "
                            + "then §f/villager §7reads any one's mind."), false);
            return 1;
        }

        source.method_9226(() -> class_2561.method_43470("§6§l=== "
                + soc.getVillageName() + " ==="), false);
        source.method_9226(() -> class_2561.method_43470(
                "§7Population: §f" + pop + "  §7Government: §f" + cap(soc.getGovernment().name())), false);
        // A null ruler id prints "(none)". An id with no matching brain, or whose brain has no
        // name, prints "Unknown".
        java.util.UUID ruler = soc.getRulerId();
        String rulerName = "§8(none)";
        if (ruler != null) {
            VillagerBrain rb = byId(ruler);
            rulerName = rb != null && rb.getVillagerName() != null ? rb.getVillagerName() : "Unknown";
        }
        final String rn = rulerName;
        source.method_9226(() -> class_2561.method_43470(
                "§7Ruler: §f" + rn + "  §7Council: §f" + soc.getCouncilMembers().size()), false);
        source.method_9226(() -> class_2561.method_43470(
                "§7State religion: §f" + rel.getVillageBelief().factionName), false);
        source.method_9226(() -> class_2561.method_43470(
                "§7Age: §f" + vm.getDayAge() + " days  §7Threats survived: §f" + vm.getThreatsSurvived()), false);
        source.method_9226(() -> class_2561.method_43470(
                "§7Defense: " + (vm.isUnderAttack() ? "§c⚔ UNDER ATTACK" : "§aat peace")), false);
        // The commanding player's standing with the village.
        if (source.method_9228() instanceof class_3222 p) {
            float rep = vm.getReputation(p.method_5667());
            source.method_9226(() -> class_2561.method_43470(
                    "§7Your standing: " + com.example.startermod.villager.village.VillageManager.reputationTier(rep)), false);
        }
        // Factions with members.
        StringBuilder factions = new StringBuilder();
        int fc = 0;
        // Only factions with at least one member are listed. The trailing space from the last
        // entry is trimmed, and with none the line reads "(still forming)".
        for (com.example.startermod.villager.society.SocietySystem.Faction f : soc.getFactions()) {
            if (!f.members.isEmpty()) {
                factions.append("§f").append(f.name).append("§8(").append(f.members.size()).append(") ");
                fc++;
            }
        }
        String fl = fc == 0 ? "§7Factions: §8(still forming)" : "§7Factions: " + factions.toString().trim();
        source.method_9226(() -> class_2561.method_43470(fl), false);
        return 1;
    }

    // "gather×3, eat×2" - roll up a histogram of counts.
    private static String histogram(java.util.Map<String, Integer> m) {
        // Joins entries in the map's own iteration order, which is alphabetical for the TreeMaps
        // debugDump passes. Example: eat=2 and gather=3 become "eat×2" then "gather×3" with a
        // separator between them. An empty map returns "(none)".
        StringBuilder sb = new StringBuilder();
        for (java.util.Map.Entry<String, Integer> e : m.entrySet()) {
            if (sb.length() > 0) sb.append("§7, §f");
            sb.append(e.getKey()).append("×").append(e.getValue());
        }
        return sb.length() == 0 ? "(none)" : sb.toString();
    }

    // Look up a brain by villager UUID (used to resolve the ruler's name).
    private static VillagerBrain byId(java.util.UUID id) {
        // A linear search over all brains comparing UUIDs with equals; it returns null when no
        // brain matches.
        for (VillagerBrain b : SmartVillagerManager.getInstance().getAllBrains()) {
            if (b.getVillager().method_5667().equals(id)) return b;
        }
        return null;
    }

    // The dominant emotion by name, or "calm" when there is none.
    private static String moodLabel(VillagerBrain brain) {
        // The dominant emotion's enum name is lower-cased, for example JOY becomes "joy"; with no
        // dominant emotion it returns "calm".
        Emotion e = brain.getEmotionState().getDominantEmotion();
        return e == null ? "calm" : e.name().toLowerCase();
    }

    // Renders 0..1 as a 5-step block bar, ▰▰▰▱▱ style.
    private static String bar(float v) {
        // Five segments, with round(v * 5) of them filled. Example: 0.55 gives 2.75, rounded to 3
        // filled and 2 empty. Values of 0.9 and above fill all five; values below 0.1 fill none.
        int filled = Math.round(v * 5);
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < 5; i++) sb.append(i < filled ? "§a▰" : "§8▱");
        return sb.toString();
    }

    /**
     * Rounds a 0..1 fraction to a whole percent. Example: 0.456 becomes "46%".
     */
    private static String pct(float v) { return Math.round(v * 100) + "%"; }
    /**
     * Turns enum-style names into readable words: underscores become spaces, the rest is
     * lower-cased and the first letter upper-cased. Example: "GROUP_HOUSE" becomes "Group house".
     * Null or empty input is returned unchanged.
     */
    private static String cap(String s) {
        if (s == null || s.isEmpty()) return s;
        s = s.replace('_', ' ').toLowerCase();
        return Character.toUpperCase(s.charAt(0)) + s.substring(1);
    }
}
