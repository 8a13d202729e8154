package com.example.startermod.villager.communication;

import com.example.startermod.villager.brain.SmartVillagerManager;
import com.example.startermod.villager.brain.VillagerBrain;
import com.example.startermod.villager.emotion.Emotion;
import com.example.startermod.villager.needs.NeedSystem;
import com.example.startermod.villager.needs.NeedType;
import com.example.startermod.villager.psychology.PsychologySystem;
import com.example.startermod.villager.skills.SkillType;
import com.example.startermod.villager.village.VillageManager;

import java.util.List;
import java.util.UUID;

import net.minecraft.class_1646;
import net.minecraft.class_2561;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.server.MinecraftServer;

/**
 * Admin/debug visibility for villager brains. Two independent tools:
 *
 * <h3>The overlay</h3>
 * When enabled, every smart villager with a player within 48 blocks shows a
 * brain summary — role, current state, needs (food/rest/social percentages),
 * village, mood, morale and stress, carried food, armed state, best skill and
 * the top utility reason. It is refreshed every 10 ticks.
 *
 * <h3>The watch HUD</h3>
 * Watch one villager and the ticker sends a compact status line to every
 * player's action bar every 10 ticks: name, role, state, the three needs,
 * block position and the top utility reason.
 */
public final class DebugOverlay {

    private DebugOverlay() {}

    /**
     * This state is static, so one overlay switch and one watched villager are shared by every
     * caller on the server.
     */
    private static boolean overlay = false;
    private static UUID watched = null;

    private static final double RANGE = 48.0;

    public static boolean isEnabled() {
        return overlay;
    }

    /** @return the new overlay state after toggling. */
    public static boolean toggleOverlay() {
        overlay = !overlay;
        return overlay;
    }

    /** Watch {@code id}; passing the already-watched id stops watching. @return true if now watching someone. */
    public static boolean toggleWatch(UUID id) {
        // The same id again stops watching. Any other id replaces the current target, and null
        // clears it and returns false.
        if (id != null && id.equals(watched)) {
            watched = null;
            return false;
        }
        watched = id;
        return watched != null;
    }

    /** Turn everything off. */
    public static void clear() {
        overlay = false;
        watched = null;
    }

    /** Refreshes the overlay labels and the watch HUD every 10 ticks. */
    public static void tick(MinecraftServer server) {
        class_3218 overworld = server.method_30002();
        // Overworld time sets the cadence for villagers in every dimension. A tick is due when it
        // is a multiple of 10: 1230 is due, 1235 is not.
        long time = overworld.method_8510();
        boolean refreshDue = time % 10L == 0L;

        if (overlay && refreshDue) {
            for (VillagerBrain brain : SmartVillagerManager.getInstance().getAllBrains()) {
                class_1646 villager = brain.getVillager();
                if (villager == null || !villager.method_5805()) continue;
                // Labels need a server world; villagers in any other kind of world are skipped.
                if (!(villager.method_37908() instanceof class_3218 sw)) continue;
                if (sw.method_18460(villager, RANGE) == null) continue; // nobody to read it
                SpeechBubbles.showDebug(sw, villager, overlayLabel(brain), 20);
            }
        }

        if (watched != null && refreshDue) {
            VillagerBrain wb = SmartVillagerManager.getInstance().getBrain(watched);
            // A missing brain or a dead villager ends watching. The early return skips nothing
            // else, because this is the last step of tick.
            if (wb == null || wb.getVillager() == null || !wb.getVillager().method_5805()) {
                watched = null; // target forgotten — stop quietly
                return;
            }
            class_2561 hud = class_2561.method_43470(watchHud(wb));
            // The HUD goes to every online player, not only the one who picked the target; the
            // action-bar flag keeps it out of chat.
            for (class_3222 player : server.method_3760().method_14571()) {
                player.method_7353(hud, true);
            }
        }
    }

    /** Three or four compact lines for the overlay label. */
    private static String overlayLabel(VillagerBrain brain) {
        UUID id = brain.getVillager().method_5667();
        NeedSystem needs = brain.getNeedSystem();
        PsychologySystem psy = brain.getPsychologySystem();
        Emotion dom = brain.getEmotionState().getDominantEmotion();
        // No dominant emotion reads as "calm".
        String mood = dom == null ? "calm" : dom.name().toLowerCase();
        SkillType best = brain.getSkillSystem().getBestSkill();

        // An empty best-weapon stack counts as unarmed.
        boolean armed = !brain.getInventory().getBestWeapon().method_7960();
        String reason = topReason(brain);

        // Each § code sets the colour of the text after it, so every segment restates its colour.
        return "§b" + cap(VillageManager.getInstance().getRole(id).name())
                + " §7· §f" + brain.getCurrentState()
                + "\n§7food §f" + pct(needs.getSatisfaction(NeedType.HUNGER))
                + "% §7rest §f" + pct(needs.getSatisfaction(NeedType.REST))
                + "% §7soc §f" + pct(needs.getSatisfaction(NeedType.SOCIAL))
                + "%\n§7" + VillageManager.getInstance().getVillageLabel(id)
                + " §7mood §f" + mood + " §7m" + pct(psy.getMorale()) + " s" + pct(psy.getStress())
                + "\n§7carry §ffood" + brain.getInventory().countFood()
                + (armed ? " §c[armed]" : "§8 [unarmed]")
                + " §7" + cap(best.name()) + " §f" + pct(brain.getSkillSystem().getLevel(best)) + "%"
                + (reason != null ? "\n§8" + reason : "");
    }

    /** Single action-bar line for the watch HUD. */
    private static String watchHud(VillagerBrain brain) {
        UUID id = brain.getVillager().method_5667();
        NeedSystem needs = brain.getNeedSystem();
        String name = brain.getVillagerName() != null ? brain.getVillagerName() : "?";
        class_1646 villager = brain.getVillager();
        return "§e" + name
                + " §7" + cap(VillageManager.getInstance().getRole(id).name())
                + " §f" + brain.getCurrentState()
                + " §7| f§f" + pct(needs.getSatisfaction(NeedType.HUNGER))
                + " §7r§f" + pct(needs.getSatisfaction(NeedType.REST))
                + " §7s§f" + pct(needs.getSatisfaction(NeedType.SOCIAL))
                + " §7| @" + villager.method_31477() + "," + villager.method_31478() + "," + villager.method_31479()
                + (topReason(brain) != null ? " §8" + topReason(brain) : "");
    }

    /**
     * Only the first reasoning entry is shown. A null or empty list gives null, and the callers
     * then omit that part.
     */
    private static String topReason(VillagerBrain brain) {
        List<String> reasons = brain.getReasoning();
        return reasons == null || reasons.isEmpty() ? null : reasons.get(0);
    }

    private static int pct(float value) {
        // This rounds half up, so 0.735 becomes 74. Nothing is clamped, so values outside 0..1
        // print below 0 or above 100.
        return Math.round(value * 100f);
    }

    private static String cap(String s) {
        // "FARMER" becomes "Farmer"; null and "" come back unchanged.
        if (s == null || s.isEmpty()) return s;
        s = s.toLowerCase();
        return Character.toUpperCase(s.charAt(0)) + s.substring(1);
    }
}
