/*
 * Describes one behaviour a villager can pursue: a type from a fixed catalogue, each tied to a
 * need (or to none) and a base priority, plus mutable run state. A Goal starts inactive, with its
 * type's base priority and a per-type default tick budget. The with... calls adjust priority,
 * context entries and budget in place. After activate, each tick call adds one to ticksActive
 * until complete or abandon clears active, and isExpired compares that count against the budget.
 * Context is a lazily created string-keyed map read back through an unchecked cast.
 */
package com.example.startermod.villager.goals;

import com.example.startermod.villager.needs.NeedType;

import java.util.HashMap;
import java.util.Map;

public class Goal {
    public enum Type {
        EAT(NeedType.HUNGER, 1.0f),
        FIND_FOOD(NeedType.HUNGER, 0.9f),
        SLEEP(NeedType.REST, 0.9f),
        FLEE_DANGER(NeedType.SAFETY, 1.3f),
        SEEK_SHELTER(NeedType.SAFETY, 0.8f),
        DEFEND_VILLAGE(NeedType.SAFETY, 1.1f),
        FIGHT(NeedType.SAFETY, 1.0f),
        FARM(NeedType.PURPOSE, 0.7f),
        MINE(NeedType.PURPOSE, 0.65f),
        CHOP_WOOD(NeedType.PURPOSE, 0.6f),
        BUILD(NeedType.PURPOSE, 0.7f),
        GATHER_RESOURCES(NeedType.PURPOSE, 0.55f),
        TRADE(NeedType.PURPOSE, 0.5f),
        WORK(NeedType.PURPOSE, 0.6f),
        CRAFT(NeedType.PURPOSE, 0.5f),
        PICK_UP_ITEMS(NeedType.PURPOSE, 0.4f),
        STORE_ITEMS(NeedType.PURPOSE, 0.35f),
        SOCIALIZE(NeedType.SOCIAL, 0.6f),
        COURT(NeedType.SOCIAL, 0.55f),
        MARRY(NeedType.SOCIAL, 0.7f),
        CARE_FOR_CHILD(NeedType.SOCIAL, 0.8f),
        HELP_FRIEND(NeedType.SOCIAL, 0.65f),
        CONSOLE(NeedType.SOCIAL, 0.66f),
        FOLLOW_PLAYER(NeedType.SOCIAL, 0.85f),
        SEEK_HELP(NeedType.SOCIAL, 0.75f),
        AVOID_ENEMY(NeedType.SAFETY, 0.7f),
        /**
         * CONFRONT through CELEBRATE carry no associated need, so getAssociatedNeed returns null
         * for them and callers must handle that case.
         */
        CONFRONT(null, 0.7f),
        SEEK_REVENGE(null, 0.9f),
        MOURN(null, 0.5f),
        CELEBRATE(null, 0.4f),
        EXPLORE(NeedType.CURIOSITY, 0.4f),
        INVESTIGATE(NeedType.CURIOSITY, 0.35f),
        LEARN_SKILL(NeedType.CURIOSITY, 0.4f),
        PATROL(NeedType.SAFETY, 0.45f),
        GO_HOME(NeedType.COMFORT, 0.5f),
        RELAX(NeedType.COMFORT, 0.3f),
        WANDER(NeedType.CURIOSITY, 0.15f);

        private final NeedType associatedNeed;
        private final float basePriority;

        Type(NeedType need, float basePriority) {
            this.associatedNeed = need;
            this.basePriority = basePriority;
        }

        public NeedType getAssociatedNeed() {
            return associatedNeed;
        }

        public float getBasePriority() {
            return basePriority;
        }
    }

    private final Type type;
    private float priority;
    private boolean active;
    private boolean completed;
    private int ticksActive;
    private int maxTicks;
    /**
     * Stays null until the first withContext call, so goals without context never allocate a map.
     */
    private Map<String, Object> context;

    public Goal(Type type) {
        this.type = type;
        this.priority = type.getBasePriority();
        this.active = false;
        this.completed = false;
        this.ticksActive = 0;
        // Both the priority and this budget can be overridden afterwards with withPriority and
        // withMaxTicks.
        this.maxTicks = getDefaultMaxTicks(type);
    }

    /**
     * Mutates and returns this same instance rather than a copy, so chained calls all configure
     * one goal.
     */
    public Goal withPriority(float priority) {
        this.priority = priority;
        return this;
    }

    public Goal withContext(String key, Object value) {
        if (context == null) {
            context = new HashMap<>();
        }
        context.put(key, value);
        return this;
    }

    public Goal withMaxTicks(int maxTicks) {
        this.maxTicks = maxTicks;
        return this;
    }

    /**
     * Any type not listed, such as GATHER_RESOURCES or WANDER, gets 300 ticks.
     */
    private int getDefaultMaxTicks(Type type) {
        return switch (type) {
            case EAT, FIND_FOOD -> 200;
            case SLEEP -> 500;
            case FLEE_DANGER, FIGHT -> 300;
            case DEFEND_VILLAGE, PATROL -> 600;
            case FARM -> 800;
            case MINE, CHOP_WOOD -> 600;
            case BUILD -> 2400;
            case TRADE, WORK -> 500;
            case SOCIALIZE, COURT -> 400;
            case MARRY, CELEBRATE -> 200;
            case CARE_FOR_CHILD -> 400;
            case CONSOLE -> 500;
            case FOLLOW_PLAYER -> 600;
            case CONFRONT -> 300;
            case SEEK_REVENGE -> 400;
            case MOURN -> 300;
            case EXPLORE -> 800;
            default -> 300;
        };
    }

    /**
     * Ticks only count while active, so an inactive or abandoned goal never moves toward expiry; a
     * SLEEP goal expires after 500 active ticks.
     */
    public void tick() {
        if (active) {
            ticksActive++;
        }
    }

    /**
     * Does not check active, and ticksActive is never reset, so a reactivated abandoned goal keeps
     * counting from its earlier total.
     */
    public boolean isExpired() {
        return ticksActive >= maxTicks;
    }

    public void activate() {
        this.active = true;
    }

    /**
     * Clearing active here stops later tick calls from counting.
     */
    public void complete() {
        this.completed = true;
        this.active = false;
    }

    /**
     * Leaves completed false, which is what separates an abandoned goal from a finished one.
     */
    public void abandon() {
        this.active = false;
    }

    public Type getType() { return type; }
    public float getPriority() { return priority; }
    public void setPriority(float priority) { this.priority = priority; }
    public int getMaxTicks() { return maxTicks; }
    public boolean isActive() { return active; }
    public boolean isCompleted() { return completed; }
    public int getTicksActive() { return ticksActive; }
    /**
     * Returns null when no context exists or the key is absent; because the cast is unchecked, a
     * mismatched type only fails where the caller uses the result as T.
     */
    @SuppressWarnings("unchecked")
    public <T> T getContextValue(String key) {
        return context == null ? null : (T) context.get(key);
    }
}
