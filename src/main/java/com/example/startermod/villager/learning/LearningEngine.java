package com.example.startermod.villager.learning;

import com.example.startermod.villager.math.ResponseCurve;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.class_2487;

/**
 * Lightweight tabular Q-learning over opaque string states and actions, with per-action success
 * rates and attempt counts, persisted to NBT.
 *
 * <p>The engine is clock-agnostic — callers pass opaque string states — so the algorithm is
 * independent of state-space design.</p>
 */
public class LearningEngine {

    // Q-Learning parameters
    private static final float LEARNING_RATE = 0.1f;
    private static final float DISCOUNT_FACTOR = 0.9f;

    // State representation
    private final Map<String, Map<String, Float>> qTable;  // state -> action -> value
    private final Map<String, Float> actionSuccessRate;
    private final Map<String, Integer> actionAttempts;

    private String lastState;
    private String lastAction;

    public LearningEngine() {
        this.qTable = new HashMap<>();
        this.actionSuccessRate = new HashMap<>();
        this.actionAttempts = new HashMap<>();
    }

    /**
     * Choose an action: the least-tried one while the state is unknown or weakly valued,
     * otherwise the one with the highest Q-value.
     */
    public String chooseAction(String state, List<String> availableActions) {
        if (availableActions.isEmpty()) return null;

        // If this state is unknown or its best Q-value is low, explore instead of exploiting
        Map<String, Float> stateQ = qTable.get(state);
        float bestKnown = Float.NEGATIVE_INFINITY;
        if (stateQ != null) {
            for (String a : availableActions) bestKnown = Math.max(bestKnown, stateQ.getOrDefault(a, 0f));
        }
        // A state that is stored but lacks all the offered actions reads them as 0, so it is still
        // treated as ignorant.
        boolean ignorant = stateQ == null || bestKnown < 0.2f;
        if (ignorant) {
            // Pick the action tried fewest times to force exploration coverage
            String leastTried = null;
            int fewest = Integer.MAX_VALUE;
            for (String a : availableActions) {
                int tries = actionAttempts.getOrDefault(a, 0);
                // Strict less-than keeps the earliest action on a tie. Attempts are counted per
                // action across all states, not per state.
                if (tries < fewest) { fewest = tries; leastTried = a; }
            }
            // Recorded so the next learn call credits this state and action.
            lastState = state;
            lastAction = leastTried;
            return leastTried;
        }

        // Exploitation: choose best known action
        String bestAction = availableActions.get(0);
        float bestValue = Float.NEGATIVE_INFINITY;
        for (String action : availableActions) {
            float value = stateQ.getOrDefault(action, 0f);
            if (value > bestValue) { bestValue = value; bestAction = action; }
        }

        lastState = state;
        lastAction = bestAction;
        return lastAction;
    }

    /**
     * Update Q-values based on outcome
     */
    public void learn(String newState, float reward) {
        // Nothing is learned before the first choice. lastState and lastAction are not cleared
        // here, so repeated calls credit the same pair again.
        if (lastState == null || lastAction == null) return;

        // Q-Learning update rule: Q(s,a) = Q(s,a) + α * (r + γ * maxQ(s') - Q(s,a))
        float currentQ = getQ(lastState, lastAction);
        // The maximum covers every action stored for newState, not only those that will be offered
        // there.
        float maxNextQ = getMaxQ(newState);

        // With Q 0, reward 1 and maxNextQ 0.5: 0 + 0.1 * (1 + 0.45 - 0) = 0.145.
        float newQ = currentQ + LEARNING_RATE * (reward + DISCOUNT_FACTOR * maxNextQ - currentQ);
        setQ(lastState, lastAction, newQ);

        // Update success rate
        int attempts = actionAttempts.getOrDefault(lastAction, 0) + 1;
        actionAttempts.put(lastAction, attempts);

        float oldRate = actionSuccessRate.getOrDefault(lastAction, 0.5f);
        float successSignal = reward > 0 ? 1.0f : 0f;
        // Running mean of successes, where a reward of zero or less counts as failure. The first
        // attempt replaces the 0.5 prior outright: 0.5 + (1 - 0.5) / 1 = 1.0.
        actionSuccessRate.put(lastAction, oldRate + (successSignal - oldRate) / attempts);
    }

    /**
     * Learn from observation without reward from self
     */
    public void learnFromObservation(String state, String action, float observedReward) {
        float currentQ = getQ(state, action);
        float adjustedReward = observedReward * 0.5f;  // Observations weighted lower than direct experience
        // Observation has no next-state term and uses half the reward at half the rate; reward 1
        // from Q 0 gives 0.025. Attempts and success rates are left untouched.
        float newQ = currentQ + (LEARNING_RATE * 0.5f) * (adjustedReward - currentQ);
        setQ(state, action, newQ);
    }

    /**
     * Get Q-value for state-action pair
     */
    private float getQ(String state, String action) {
        Map<String, Float> stateQ = qTable.get(state);
        if (stateQ == null) return 0f;
        return stateQ.getOrDefault(action, 0f);
    }

    private void setQ(String state, String action, float value) {
        qTable.computeIfAbsent(state, k -> new HashMap<>()).put(action, value);
    }

    private float getMaxQ(String state) {
        Map<String, Float> stateQ = qTable.get(state);
        if (stateQ == null || stateQ.isEmpty()) return 0f;
        return stateQ.values().stream().max(Float::compare).orElse(0f);
    }

    /**
     * Get confidence for a specific action based on Q-value and success rate
     */
    public float getActionConfidence(String state, String action) {
        float qValue = getQ(state, action);
        float successRate = actionSuccessRate.getOrDefault(action, 0.5f);
        int attempts = actionAttempts.getOrDefault(action, 0);

        // Combine Q-value with success rate, weight by experience
        float experienceFactor = Math.min(1.0f, attempts / 20.0f);
        // With Q 0.4, rate 0.75 and 10 attempts: 0.2 + 0.225 + 0.1 = 0.525. The result is floored
        // at 0 but has no upper bound.
        return Math.max(0, qValue * 0.5f + successRate * 0.3f + experienceFactor * 0.2f);
    }

    /**
     * Get success rate for an action
     */
    public float getSuccessRate(String action) {
        return actionSuccessRate.getOrDefault(action, 0.5f);
    }

    /**
     * Get total experiences recorded
     */
    public int getTotalExperiences() {
        // Counts learn calls only; observations add nothing.
        return actionAttempts.values().stream().mapToInt(Integer::intValue).sum();
    }

    // ===================== PERSISTENCE =====================

    public class_2487 toNbt() {
        class_2487 nbt = new class_2487();

        // Save Q-table
        class_2487 qNbt = new class_2487();
        for (Map.Entry<String, Map<String, Float>> stateEntry : qTable.entrySet()) {
            class_2487 actionNbt = new class_2487();
            for (Map.Entry<String, Float> actionEntry : stateEntry.getValue().entrySet()) {
                // State and action strings become NBT keys as they are.
                actionNbt.method_10548(actionEntry.getKey(), actionEntry.getValue());
            }
            qNbt.method_10566(stateEntry.getKey(), actionNbt);
        }
        nbt.method_10566("qTable", qNbt);

        // Save success rates
        class_2487 successNbt = new class_2487();
        for (Map.Entry<String, Float> entry : actionSuccessRate.entrySet()) {
            successNbt.method_10548(entry.getKey(), entry.getValue());
        }
        nbt.method_10566("successRate", successNbt);

        // Save attempts
        class_2487 attemptsNbt = new class_2487();
        for (Map.Entry<String, Integer> entry : actionAttempts.entrySet()) {
            attemptsNbt.method_10569(entry.getKey(), entry.getValue());
        }
        nbt.method_10566("attempts", attemptsNbt);

        return nbt;
    }

    public static LearningEngine fromNbt(class_2487 nbt) {
        LearningEngine engine = new LearningEngine();
        engine.loadFromNbt(nbt);
        return engine;
    }

    public void loadFromNbt(class_2487 nbt) {
        // Load replaces all learned data rather than merging into it.
        qTable.clear();
        actionSuccessRate.clear();
        actionAttempts.clear();

        // Load Q-table
        class_2487 qNbt = nbt.method_10562("qTable");
        for (String state : qNbt.method_10541()) {
            class_2487 actionNbt = qNbt.method_10562(state);
            Map<String, Float> actions = new HashMap<>();
            for (String action : actionNbt.method_10541()) {
                float qv = actionNbt.method_10583(action);
                // NaN in a hand-edited or corrupt save would poison Q-value arithmetic
                // for that action forever — sanitize at the boundary.
                actions.put(action, Float.isNaN(qv) ? 0f : qv);
            }
            qTable.put(state, actions);
        }

        // Load success rates
        class_2487 successNbt = nbt.method_10562("successRate");
        for (String action : successNbt.method_10541()) {
            actionSuccessRate.put(action, ResponseCurve.clamp01(successNbt.method_10583(action)));
        }

        // Load attempts
        class_2487 attemptsNbt = nbt.method_10562("attempts");
        for (String action : attemptsNbt.method_10541()) {
            // Negative stored counts are read as 0, which keeps the division in learn positive.
            actionAttempts.put(action, Math.max(0, attemptsNbt.method_10550(action)));
        }
    }
}
