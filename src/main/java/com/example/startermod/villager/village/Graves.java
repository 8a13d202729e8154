/*
 * Places a grave for a dead villager and writes the text carved on it. place picks a target, which
 * is the village's graveyard slot when the villager has a village center and its own position
 * otherwise. It searches around that target with findSpot and isLegal, then sets the grave blocks
 * and fills four sign lines from graveLines. graveLines takes an epitaph from epitaphLine and a
 * cause word from causePhrase, and deathSentence reuses causePhrase for a headline. place returns
 * null when terrain modification is disabled or no legal spot is found.
 */
package com.example.startermod.villager.village;

import com.example.startermod.config.SapienceConfig;
import com.example.startermod.villager.brain.SmartVillagerManager;
import com.example.startermod.villager.brain.VillagerBrain;

import java.util.Locale;
import java.util.UUID;

import net.minecraft.class_1282;
import net.minecraft.class_1646;
import net.minecraft.class_2246;
import net.minecraft.class_2338;
import net.minecraft.class_2561;
import net.minecraft.class_2625;
import net.minecraft.class_2680;
import net.minecraft.class_3218;
import net.minecraft.class_8242;

public final class Graves {

    private Graves() {}

    public static class_2338 place(class_3218 world, class_1646 dead, class_1282 cause) {
        if (!SapienceConfig.get().allowTerrainModification) return null;
        VillageManager vm = VillageManager.getInstance();
        class_2338 center = vm.getVillageCenter(dead.method_5667());
        class_2338 target = center != null
                ? vm.graveyardSlot(world, dead.method_24515(), center)
                : dead.method_24515();
        class_2338 spot = findSpot(world, target);
        // The fallback search around the villager's own position runs only when it differs from
        // the target, so the same 25 positions are never scanned twice.
        if (spot == null && !target.equals(dead.method_24515())) spot = findSpot(world, dead.method_24515());
        if (spot == null) return null;  // cramped — just skip a fancy grave

        // mark the soft ground under the grave
        class_2338 ground = spot.method_10074();
        class_2680 gs = world.method_8320(ground);
        // Only these three ground block kinds are replaced; any other ground is left as it is.
        if (gs.method_27852(class_2246.field_10219) || gs.method_27852(class_2246.field_10566)
                || gs.method_27852(class_2246.field_10520)) {
            world.method_8501(ground, class_2246.field_10253.method_9564());
        }

        world.method_8501(spot, class_2246.field_10121.method_9564());
        // When the position holds no sign block entity, no text or flower is added, but the spot
        // is still returned.
        if (world.method_8321(spot) instanceof class_2625 sign) {
            String name = dead.method_5797() != null ? dead.method_5797().getString() : "A villager";
            int day = VillageManager.getInstance().getDayAge();
            // A null cause passes null through, which causePhrase turns into an empty fourth line.
            String[] lines = graveLines(name, day,
                    cause != null ? cause.method_5525() : null,
                    epitaphLine(dead));
            class_8242 text = sign.method_49853()
                    .method_49857(0, class_2561.method_43470(lines[0]))
                    .method_49857(1, class_2561.method_43470(lines[1]))
                    .method_49857(2, class_2561.method_43470(lines[2]))
                    .method_49857(3, class_2561.method_43470(lines[3]));
            sign.method_49840(text, true);
            // Marks the sign as changed after its new text is set.
            sign.method_5431();
            // plant a flower beside some of the graves
            if (Math.floorMod(spot.method_10263() + spot.method_10260(), 3) == 0) {
                class_2338 fl = spot.method_10078();
                // The flower is placed only if all three checks on fl and the position below it
                // pass.
                if (world.method_8320(fl).method_26215()
                        && world.method_8320(fl.method_10074()).method_27852(class_2246.field_10219)
                        && class_2246.field_10449.method_9564().method_26184(world, fl)) {
                    world.method_8501(fl, class_2246.field_10449.method_9564());
                }
            }
        }
        return spot;
    }

    /**
     * Prefers "Beloved of" plus the partner's first name when the villager is married and the
     * partner's brain has a non-blank name. If not, it falls back to a role phrase, and returns
     * null when neither applies.
     */
    private static String epitaphLine(class_1646 dead) {
        VillagerBrain brain = SmartVillagerManager.getInstance().getBrain(dead);
        if (brain != null && brain.getFamilySystem() != null
                && brain.getFamilySystem().isMarried()) {
            UUID partner = brain.getFamilySystem().getPartnerId();
            VillagerBrain pb = partner != null
                    ? SmartVillagerManager.getInstance().getBrain(partner) : null;
            String pn = pb != null ? pb.getVillagerName() : null;
            if (pn != null && !pn.isBlank()) {
                // Trimming before the split means a partner named "Anna Smith" yields "Beloved of
                // Anna".
                String first = pn.trim().split(" ")[0];
                return "Beloved of " + first;
            }
        }
        VillageManager.VillageRole role = VillageManager.getInstance().getRole(dead.method_5667());
        if (role != null) {
            switch (role) {
                case FARMER: return "A farmer";
                case BUILDER: return "A builder";
                case WARRIOR: return "A defender";
                case MINER: return "A miner";
                case WOODCUTTER: return "A woodcutter";
                case TRADER: return "A trader";
                case LEADER: return "Led the village";
                // Any role not listed falls through and gives no epitaph.
                default: break;
            }
        }
        return null;
    }

    /**
     * Scans square rings of radius 0, 1 and 2 at the target's own height, up to 25 positions, and
     * returns the first legal one. Within each ring the scan runs by dx, then dz, in ascending
     * order.
     */
    private static class_2338 findSpot(class_3218 world, class_2338 at) {
        for (int r = 0; r <= 2; r++) {
            for (int dx = -r; dx <= r; dx++) {
                for (int dz = -r; dz <= r; dz++) {
                    // Keeps only the ring's border, so radius 1 skips the center already tried at
                    // radius 0.
                    if (Math.max(Math.abs(dx), Math.abs(dz)) != r) continue;
                    class_2338 p = new class_2338(at.method_10263() + dx, at.method_10264(), at.method_10260() + dz);
                    if (isLegal(world, p)) return p;
                }
            }
        }
        return null;
    }

    /**
     * A position is legal only if its block state passes one of two checks, its fluid state passes
     * a check, the block below passes a check, and the position is not in or under a village
     * structure.
     */
    private static boolean isLegal(class_3218 world, class_2338 p) {
        if (!world.method_8320(p).method_26215() && !world.method_8320(p).method_45474()) return false;
        if (!world.method_8316(p).method_15769()) return false;
        if (!world.method_8320(p.method_10074()).method_26212(world, p.method_10074())) return false;
        return !VillageManager.getInstance().isInOrUnderStructure(p, 1);
    }

    /**
     * Turn a villager's name into the four lines of a tombstone. Names carrying an
     * epithet ("Name the Brave") split so the epithet gets its own line; otherwise that
     * line holds the epitaph, or "rests here" without one. Falls back sanely on blank input.
     */
    public static String[] graveLines(String rawName, int day, String causeName, String epitaph) {
        String name = (rawName == null || rawName.isBlank()) ? "A villager" : rawName.trim();
        String base = name;
        String epithet = "";
        // "Bob the Brave" gives idx 3, so base becomes "Bob" and epithet becomes "the Brave",
        // which takes the second line in place of any epitaph.
        int idx = name.indexOf(" the ");
        if (idx > 0) {
            base = name.substring(0, idx).trim();
            epithet = name.substring(idx + 1).trim();
        }
        String line1 = !epithet.isBlank()
                ? epithet
                : (epitaph != null && !epitaph.isBlank() ? epitaph.trim() : "rests here");
        // Negative days are clamped, so a day of -5 is carved as "Day 0".
        return new String[] { base, line1, "Day " + Math.max(0, day), causePhrase(causeName) };
    }

    /** Overload without an epitaph line. */
    public static String[] graveLines(String rawName, int day, String causeName) {
        return graveLines(rawName, day, causeName, null);
    }

    /** Turn a damage-type id into a short carved cause ("fell", "burned", ...). */
    public static String causePhrase(String causeName) {
        if (causeName == null) return "";
        // Locale.ROOT keeps lowercasing independent of the system locale.
        String n = causeName.toLowerCase(Locale.ROOT);
        // The first match wins, so the order of checks matters. For example "fallingAnvil" becomes
        // "fell" and a name with both "fire" and "explos" becomes "burned".
        if (n.contains("fire") || n.contains("lava") || n.contains("burn")) return "burned";
        if (n.contains("drown")) return "drowned";
        if (n.contains("fall") || n.contains("outofworld") || n.contains("out_of_world")) return "fell";
        if (n.contains("explos") || n.contains("blast")) return "blasted";
        if (n.contains("starv")) return "starved";
        if (n.contains("freez") || n.contains("frost") || n.contains("cold")) return "froze";
        // "mob" must match exactly, while the other words may appear anywhere. For example
        // "sweetBerryBush" lowercases to "sweetberrybush" and gives "slain".
        if (n.equals("mob") || n.contains("attack") || n.contains("player")
                || n.contains("arrow") || n.contains("sting") || n.contains("thorn")
                || n.contains("sweetberry") || n.contains("cactus")) return "slain";
        // An unrecognised cause gives an empty line rather than a guess.
        return "";
    }

    /**
     * The headline sentence that announces a death. The killer is only named for a
     * "slain" cause and only when a non-blank killer name is given.
     */
    public static String deathSentence(String rawName, String causeName, String killerName) {
        String name = (rawName == null || rawName.isBlank()) ? "A villager" : rawName.trim();
        String cause = causePhrase(causeName);
        // The default case covers the empty phrase, so a null or unknown cause reads "has died."
        switch (cause) {
            case "slain":
                return (killerName != null && !killerName.isBlank())
                        ? name + " was slain by " + killerName.trim() + "."
                        : name + " was slain.";
            case "burned": return name + " burned to death.";
            case "drowned": return name + " drowned.";
            case "fell": return name + " fell to their death.";
            case "blasted": return name + " was caught in a blast.";
            case "starved": return name + " starved.";
            case "froze": return name + " froze to death.";
            default: return name + " has died.";
        }
    }
}
