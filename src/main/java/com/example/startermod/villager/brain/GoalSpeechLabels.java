package com.example.startermod.villager.brain;

import com.example.startermod.villager.goals.Goal;

/**
 * Plain, non-poetic speech labels for planner {@link Goal.Type}s. Two parallel surfaces:
 * {@link #intentLabel} describes what the villager is doing without leaking a raw enum
 * name; {@link #goalVerb} phrases the goal as a verb. Pure.
 */
public final class GoalSpeechLabels {
    private GoalSpeechLabels() {}

    /** Natural phrase for what the villager is doing — never emits a raw type name. */
    public static String intentLabel(Goal.Type t) {
        // A null type throws NullPointerException at the switch, as it does in goalVerb.
        switch (t) {
            case EAT: case FIND_FOOD:                 return "looking for food";
            case SLEEP:                               return "settling down to sleep";
            case GO_HOME: case SEEK_SHELTER:
            // Seeking shelter and storing items also read as heading home.
            case STORE_ITEMS:                         return "heading home";
            // TRADE is presented as seeking company, not as a trade.
            case SOCIALIZE: case TRADE:               return "looking for company";
            case COURT: case MARRY:                   return "courting";
            case EXPLORE: case INVESTIGATE:           return "exploring";
            case PATROL:                              return "patrolling";
            case DEFEND_VILLAGE: case FIGHT:          return "on alert";
            case FARM:                                return "looking for crops";
            case MINE:                                return "searching for ore";
            case CHOP_WOOD:                           return "searching for timber";
            case BUILD: case WORK:
            case GATHER_RESOURCES:                    return "looking for work";
            case HELP_FRIEND: case CARE_FOR_CHILD:    return "tending to family";
            case CONSOLE:                            return "comforting a friend";
            case SEEK_HELP:                          return "asking for help";
            case AVOID_ENEMY:                         return "keeping their distance";
            case CONFRONT:                            return "confronting someone";
            case SEEK_REVENGE:                        return "out for revenge";
            case MOURN:                               return "mourning";
            case CELEBRATE:                           return "celebrating";
            case LEARN_SKILL:                         return "training";
            case RELAX:                               return "resting";
            case WANDER:                              return "wandering";
            // Any type not listed here, including CRAFT, falls through to "thinking".
            default:                                  return "thinking";
        }
    }

    /** Concrete verb phrase for a goal; unlisted types fall back to the lowercased type name. */
    public static String goalVerb(Goal.Type t) {
        switch (t) {
            case FARM:            return "tend the crops";
            case MINE:            return "mine some stone";
            case CHOP_WOOD:       return "gather wood";
            case BUILD:           return "build";
            case WORK:
            case GATHER_RESOURCES:return "gather supplies";
            case CRAFT:           return "make this";
            // Example: SEEK_SHELTER becomes "seek shelter".
            default:              return t.name().toLowerCase().replace('_', ' ');
        }
    }

    /** Bare lowercase key for planner weigh-lines — identical to the literal intent.name().toLowerCase(). */
    public static String weighLabel(Goal.Type t) {
        // Unlike goalVerb, underscores are kept: DEFEND_VILLAGE gives "defend_village".
        return t.name().toLowerCase();
    }
}
