package com.example.startermod.villager.schedule;

import com.example.startermod.villager.personality.Personality;

/**
 * Tracks a villager's personal daily schedule.
 * Each villager has different sleep times based on personality:
 * - Conscientious villagers wake early and sleep early
 * - Extraverted villagers stay up later socializing
 * - A villager's wake offset is derived from conscientiousness,
 *   and its sleep offset from extraversion.
 */
        public class DailySchedule {
	private final Personality personality;

	// Time phases (in Minecraft ticks, 24000 = 20 minutes real time)
	public enum Phase {
		/**
		 * Each phase covers the half-open range [start, end); the ranges tile 0..24000 with no
		 * gaps, which getPhaseForTime relies on.
		 */
		MORNING_WAKE(0, 1000), // 0-50 seconds
		MORNING_EAT(1000, 2000), // 50-100 seconds
		WORK_MORNING(2000, 6000), // 100-300 seconds
		MIDDAY_BREAK(6000, 7000), // 300-350 seconds
		WORK_AFTERNOON(7000, 10000), // 350-500 seconds
		EVENING_SOCIAL(10000, 12000), // 500-600 seconds
		EVENING_EAT(12000, 12500), // 600-625 seconds
		WIND_DOWN(12500, 13000), // 625-650 seconds
		SLEEP(13000, 23500), // 650-1175 seconds
		EARLY_MORNING(23500, 24000); // 1175-1200 seconds

		private final int startTick;
		private final int endTick;

		Phase(int start, int end) {
			this.startTick = start;
			this.endTick = end;
		}

		public int getStartTick() {
			return startTick;
		}

		public int getEndTick() {
			return endTick;
		}
	}

	private Phase currentPhase;
	// Wake/sleep offsets are derived from personality (see constructor).
	// Negative wakeOffset = wakes earlier (conscientious); positive sleepOffset =
	// stays up later (extraverted / social).
	private int wakeOffset;
	private int sleepOffset;

	public DailySchedule(Personality personality) {
		this(personality, 0);
	}

	/**
	 * Construct a schedule. The {@code phaseSeed} (typically a per-villager hash)
	 * is turned into a ±300 tick phase jitter applied to phase boundaries, so
	 * villagers don't all flip phases on the same server tick. Seed 0 produces
	 * a -300 tick jitter.
	 */
	public DailySchedule(Personality personality, int phaseSeed) {
		this.personality = personality;
		this.currentPhase = Phase.MORNING_WAKE;

		// Personality-dependent wake/sleep times (derived from existing traits).
		// Conscientious -> negative wakeOffset (earlier wake); extraverted -> positive
		// sleepOffset (later sleep).
		wakeOffset = (int) ((1.0f - personality.getConscientiousness()) * 1000 - 500); // -500 to +500
		sleepOffset = (int) (personality.getExtraversion() * 500 - 250); // -250 to +250

		// Phase jitter from the seed: stable per-villager offset of ±300 ticks
		// applied to all phase boundaries. Keeps clustered villagers desynced.
		this.phaseJitter = Math.floorMod(phaseSeed, 601) - 300; // -300..300
	}

	/**
	 * Shifts only the interior phase boundaries. Wake and sleep times use wakeOffset and
	 * sleepOffset alone, so the jitter never moves when a villager sleeps.
	 */
	private final int phaseJitter;

	/**
	 * Updates the current phase from the world time.
	 */
	public void update(long worldTime) {
		int timeOfDay = (int) (worldTime % 24000);
		this.currentPhase = getPhaseForTime(timeOfDay);
	}

	private Phase getPhaseForTime(int timeOfDay) {
		int effectiveWakeTime = Phase.MORNING_WAKE.startTick + wakeOffset;
		// Sleep can start no later than tick 23500. Before that cap, every time from the offset
		// sleep start to 24000 counts as SLEEP.
		int effectiveSleepTime = Math.min(23500, Phase.SLEEP.startTick + sleepOffset);
		// An early riser wakes before tick 0: the day's last ticks count as that morning.
		if (timeOfDay >= 24000 + effectiveWakeTime) timeOfDay -= 24000;

		// Example: wakeOffset -400 gives a wake time of -400. Tick 23700 becomes -300 after the
		// wrap, so it falls in MORNING_WAKE rather than SLEEP.
		if (timeOfDay >= effectiveSleepTime || timeOfDay < effectiveWakeTime) {
			return Phase.SLEEP;
		}

		// The first 1000 ticks after waking are always spent waking up
		if (timeOfDay < effectiveWakeTime + 1000) {
			return Phase.MORNING_WAKE;
		}

		// Adjust timeOfDay for phase comparison based on wake offset
		int adjustedTime = timeOfDay - wakeOffset - phaseJitter;

		for (Phase phase : Phase.values()) {
			// Sleep has already been decided above, so this method never returns EARLY_MORNING.
			if (phase == Phase.SLEEP || phase == Phase.EARLY_MORNING) {
				continue;
			}
			if (adjustedTime >= phase.getStartTick() && adjustedTime < phase.getEndTick()) {
				return phase;
			}
		}
		// Any adjusted time of 13000 or more stays WIND_DOWN until effectiveSleepTime is reached.
		return Phase.WIND_DOWN;
	}

	public Phase getCurrentPhase() {
		return currentPhase;
	}

	/** Next phase in the schedule relative to the current phase. */
	public Phase getNextPhase() {
		Phase[] order = {
			Phase.MORNING_WAKE, Phase.MORNING_EAT, Phase.WORK_MORNING,
			Phase.MIDDAY_BREAK, Phase.WORK_AFTERNOON, Phase.EVENING_SOCIAL,
			Phase.EVENING_EAT, Phase.WIND_DOWN, Phase.SLEEP
		};
		for (int i = 0; i < order.length; i++) {
			if (order[i] == currentPhase) {
				// SLEEP wraps to MORNING_WAKE. EARLY_MORNING is not in this order, so it falls
				// through to the MORNING_WAKE return.
				return order[(i + 1) % order.length];
			}
		}
		return Phase.MORNING_WAKE;
	}

	/**
	 * Ticks (within a day = 24000) until the current phase ends, starting from
	 * {@code worldTime}.
	 */
	public int remainingTicksInPhase(long worldTime) {
		int timeOfDay = (int) (worldTime % 24000);
		Phase current = getPhaseForTime(timeOfDay);
		// Walk forward in coarse steps to the next phase boundary.
		int t = 0;
		// Phases last at least 500 ticks, so a 30-tick step cannot skip over a whole phase. A full
		// scan costs at most about 800 coarse checks plus 30 fine ones.
		int step = 30; // 1.5 second resolution
		while (t < 24000 && getPhaseForTime((timeOfDay + t) % 24000) == current) {
			t += step;
		}
		// Refine to step = 1
		if (t >= 24000) {
			// No boundary was found within a whole day; callers get one full day.
			return 24000;
		}
		// The phase still matched at t - step and differs at t, so the first change lies in this
		// window and the loop always returns.
		for (int s = t - step + 1; s <= t; s++) {
			if (getPhaseForTime((timeOfDay + s) % 24000) != current) {
				return s;
			}
		}
		return t;
	}

	/**
	 * Returns true if villager should be sleeping.
	 */
	public boolean shouldSleep() {
		return currentPhase == Phase.SLEEP || currentPhase == Phase.EARLY_MORNING;
	}

	/**
	 * Returns true if villager should be eating.
	 */
	public boolean shouldEat() {
		return currentPhase == Phase.MORNING_EAT || currentPhase == Phase.EVENING_EAT;
	}

	/**
	 * Returns true if villager should be working.
	 */
	public boolean shouldWork() {
		return currentPhase == Phase.WORK_MORNING || currentPhase == Phase.WORK_AFTERNOON;
	}

	/**
	 * Returns true if villager should be socializing/free time.
	 */
	public boolean shouldSocialize() {
		return currentPhase == Phase.EVENING_SOCIAL || currentPhase == Phase.MIDDAY_BREAK;
	}

	/**
	 * Returns activity modifier: 0 = inactive, 1 = fully active.
	 */
	public float getActivityModifier() {
		// A switch expression must cover every constant, so adding a Phase needs a case here.
		return switch (currentPhase) {
			case MORNING_WAKE -> 0.6f; // Waking up
			case MORNING_EAT -> 0.4f; // Eating
			case WORK_MORNING, WORK_AFTERNOON -> 1.0f; // Hard work
			case MIDDAY_BREAK -> 0.7f; // Socializing
			case EVENING_SOCIAL -> 0.8f; // Free time
			case EVENING_EAT -> 0.4f; // Eating
			case WIND_DOWN -> 0.5f; // Slowing down
			case SLEEP, EARLY_MORNING -> 0.1f; // Sleeping
		};
	}

	/**
	 * Returns true if this is a "free time" phase (midday break, wind down, or evening social).
	 */
	public boolean isFreeTime() {
		return currentPhase == Phase.MIDDAY_BREAK ||
			   currentPhase == Phase.WIND_DOWN ||
			   currentPhase == Phase.EVENING_SOCIAL;
	}
}
