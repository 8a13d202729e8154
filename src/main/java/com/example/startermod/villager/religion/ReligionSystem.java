/*
 * Keeps one shared belief state for the village: a chosen Belief, per-villager devotion scores, a
 * set of converted villagers, an optional temple position and at most one running Ritual. The
 * caller drives everything through tick(), which picks the belief once, then on fixed call
 * intervals starts scheduled rituals, converts receptive villagers, recomputes the high priest and
 * drops ids the villager manager no longer knows. While a ritual runs, each call rewards villagers
 * near the ritual center until the ritual ends after about 300 calls. The getters and restore
 * methods expose and replace the saved state.
 */
package com.example.startermod.villager.religion;

import com.example.startermod.villager.brain.SmartVillagerManager;
import com.example.startermod.villager.brain.VillagerBrain;
import com.example.startermod.villager.emotion.Emotion;
import com.example.startermod.villager.needs.NeedType;
import com.example.startermod.villager.personality.Personality;
import com.example.startermod.villager.village.VillageManager;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;

import net.minecraft.class_1646;
import net.minecraft.class_2338;
import net.minecraft.class_2398;
import net.minecraft.class_2561;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3417;
import net.minecraft.class_3419;

/**
 * Religion & Belief System - villagers develop a shared belief system based on their
 * personalities. Personalities shape faith intensity, and shared rituals reinforce
 * the village social bond.
 *
 * Key features:
 * - Shared beliefs based on group personality
 * - Faith/devotion levels that grow via rituals
 * - High priest emergence (highest devotion villager)
 * - Temple significance (structural location)
 * - Religious rituals (morning prayer, harvest festival, funeral rites)
 * - Faith seeking (distress makes villagers more receptive)
 */
public class ReligionSystem {

	/**
	 * Single shared instance, created on the first getInstance call and never replaced; clear()
	 * resets its state instead.
	 */
	private static ReligionSystem instance;

	public static ReligionSystem getInstance() {
		if (instance == null) {
			instance = new ReligionSystem();
		}
		return instance;
	}

	// ==================== Belief Types ====================

	/**
	 * The type of shared belief the village follows.
	 */
	public enum Belief {
		/** Nature worship - trees and harvest are sacred. */
		NATURE_WORSHIP("Followers of the Green",
			"Nature provides all. Trees are sacred. Harvest festivals honor the earth.",
			new String[]{
				"The forest watches over us.",
				"Every tree has a spirit.",
				"Praise the harvest!",
				"Nature is our mother.",
				"The earth provides."
			}),

		/** Ancestor worship - honor the dead, deceased watch over the living. */
		ANCESTOR_WORSHIP("The Rememberers",
			"The dead guide the living. Shrines honor fallen villagers. Memory is sacred.",
			new String[]{
				"The ancestors speak to me.",
				"We must honor those who came before.",
				"Their wisdom lives on.",
				"The dead watch over us.",
				"Remember the fallen."
			}),

		/** Craft deity - work is worship. */
		CRAFT_DEITY("Children of the Forge",
			"The Great Crafter shaped the world. Work is worship. Every creation is an offering.",
			new String[]{
				"The Forge burns eternal!",
				"My work honors the Crafter.",
				"To build is to pray.",
				"Creation is divine.",
				"The hammer is holy."
			}),

		/** War/strength god - courage, discipline, protection of weak. */
		WAR_GOD("Disciples of Iron",
			"Strength protects the weak. Warriors are saints. Battle is purification.",
			new String[]{
				"Iron protects!",
				"Strength is virtue!",
				"We fight with honor!",
				"The strong shield the weak.",
				"Battle purifies the soul."
			}),

		/** Sun worship - light, life, warmth, dawn prayers. */
		SUN_WORSHIP("Dawn Followers",
			"The sun gives life. Light drives back darkness. Dawn is the holiest moment.",
			new String[]{
				"Praise the dawn!",
				"The sun watches over us.",
				"Light conquers all darkness.",
				"Each sunrise is a blessing.",
				"We are children of light."
			}),

		/** Mystic knowledge - truth beyond appearances, seeking wisdom as worship. */
		MYSTICISM("The Seekers",
			"Truth lies beyond what we see. Knowledge is the highest calling. Question everything.",
			new String[]{
				"There is more than meets the eye.",
				"Knowledge is the true treasure.",
				"I seek the hidden truth.",
				"The universe whispers secrets.",
				"Enlightenment awaits."
			});

		public final String factionName;
		public final String description;
		/**
		 * Phrases handed out by getRandomPrayer; each constant has five, so the index drawn there
		 * is 0 to 4.
		 */
		public final String[] prayers;

		Belief(String factionName, String description, String[] prayers) {
			this.factionName = factionName;
			this.description = description;
			this.prayers = prayers;
		}
	}

	// ==================== Ritual Types ====================

	/**
	 * A religious ritual performed periodically by the faithful.
	 */
	public enum Ritual {
		/** Morning prayer at the start of the day. */
		MORNING_PRAYER(0, 1000, "Morning Prayer"),

		/** Harvest festival at midday. */
		HARVEST_FESTIVAL(6000, 7000, "Harvest Festival"),

		/** Funeral rites for the fallen - started on demand, never scheduled. */
		FUNERAL_RITES(-1, -1, "Funeral Rites"),

		/** Nightly moon ceremony. */
		FULL_MOON_CEREMONY(18000, 19000, "Moon Ceremony"),

		/** Daily dawn gathering. */
		DAWN_GATHERING(23000, 23500, "Dawn Gathering"),

		/** Blessing of tools in the morning. */
		BLESSING_OF_TOOLS(2000, 2500, "Tool Blessing");

		/**
		 * Window within a 24000-tick day, tested as startTime <= dayTime < endTime. A negative
		 * start, used only by FUNERAL_RITES, keeps the scheduler from picking it, so it starts
		 * only through startFuneral.
		 */
		public final int startTime;
		public final int endTime;
		public final String name;

		Ritual(int startTime, int endTime, String name) {
			this.startTime = startTime;
			this.endTime = endTime;
			this.name = name;
		}
	}

	// ==================== Fields ====================

	private final Map<UUID, Float> devotion = new HashMap<>();
	/**
	 * Both this set and the devotion map are keyed by villager UUID and pruned against the
	 * manager's known ids every 1200 calls. Entries for villagers that vanish remain until the
	 * next prune.
	 */
	private final Set<UUID> converted = new HashSet<>();
	/**
	 * Stays NATURE_WORSHIP until establishBelief or setVillageBelief picks one; clear() restores
	 * this default.
	 */
	private Belief villageBelief;
	private class_2338 templeLocation;
	private Ritual activeRitual;
	private int ritualTicks;
	private int tickCounter;
	private boolean templeBuilt;
	private boolean beliefEstablished;
	private UUID highPriestId;
	/**
	 * The fixed seed makes the sequence from getRandomPrayer repeat the same way for each run;
	 * clear() does not reseed it.
	 */
	private final Random random = new Random(1517413582L);
	/**
	 * Day index on which each scheduled ritual last started, so each one starts at most once per
	 * day.
	 */
	private final EnumMap<Ritual, Long> lastRitualDay = new EnumMap<>(Ritual.class);
	/**
	 * The far-negative start makes the first startFuneral always pass the 1200-tick cooldown.
	 */
	private long lastFuneralTick = -100000L;

	/** Minimum number of active villagers required for a ritual to occur. */
	private static final int MIN_CONGREGATION = 3;

	private ReligionSystem() {
		this.villageBelief = Belief.NATURE_WORSHIP;
	}

	// ==================== Main Tick ====================

	public void tick(class_3218 world) {
		// Counts calls to this method, not world time, so the 100, 600, 1200 and 2400 intervals
		// are in calls; clear() restarts it at 0.
		tickCounter++;

		// Establish belief once enough villagers are known
		if (!beliefEstablished) {
			class_2338 villageCenter = VillageManager.getInstance().getVillageCenter();
			// Needs a village center and at least two active brains; establishBelief sets the flag
			// itself, so this runs only once.
			if (villageCenter != null && SmartVillagerManager.getInstance().getActiveBrainCount() >= 2) {
				establishBelief(world, villageCenter);
			}
		}

		// Check for scheduled rituals
		if (tickCounter % 100 == 0) {
			checkForRitualTime(world);
		}

		// Update high priest candidacy
		if (tickCounter % 2400 == 0) {
			updateHighPriest();
		}

		// Evolve faith streams
		if (tickCounter % 600 == 0) {
			spreadFaith();
		}

		// Prune dead villagers from devotion/converted sets
		if (tickCounter % 1200 == 0) {
			Set<UUID> knownIds = SmartVillagerManager.getInstance().getKnownIds();
			devotion.keySet().retainAll(knownIds);
			converted.retainAll(knownIds);
			if (highPriestId != null && !knownIds.contains(highPriestId)) {
				highPriestId = null;
			}
		}

		// Tick active ritual
		if (activeRitual != null) {
			// Runs after the scheduler check, so a ritual started during this call also gets its
			// first ritual tick now.
			tickRitual(world);
		}
	}

	// ==================== Ritual Scheduling ====================

	private void checkForRitualTime(class_3218 world) {
		// Only one ritual runs at a time; a running one blocks scheduling until it ends.
		if (activeRitual != null) {
			return;
		}

		// Example: a time value of 30500 gives day 1 and dayTime 6500, which falls inside
		// HARVEST_FESTIVAL's 6000 to 7000 window.
		long day = world.method_8532() / 24000L;
		long dayTime = world.method_8532() % 24000L;

		for (Ritual ritual : Ritual.values()) {
			if (ritual.startTime < 0) {
				continue;
			}
			if (dayTime >= ritual.startTime && dayTime < ritual.endTime) {
				Long lastDay = lastRitualDay.get(ritual);
				if (lastDay == null || lastDay != day) {
					if (hasCongregation()) {
						// The day is recorded before starting, and the method returns after the
						// first match in enum order, so overlapping windows never start two
						// rituals.
						lastRitualDay.put(ritual, day);
						startRitual(ritual, world);
						return;
					}
				}
			}
		}
	}

	/**
	 * Counts every brain the manager returns and stops early at MIN_CONGREGATION; with fewer than
	 * three, scheduled rituals never start.
	 */
	private boolean hasCongregation() {
		int count = 0;
		for (VillagerBrain brain : SmartVillagerManager.getInstance().getAllBrains()) {
			count++;
			if (count >= MIN_CONGREGATION) {
				return true;
			}
		}
		return false;
	}

	// ==================== Ritual Execution ====================

	public void startRitual(Ritual ritual, class_3218 world) {
		// The temple, when set, wins over the village center; with neither, nothing starts and no
		// state changes.
		class_2338 ritualCenter = (templeLocation != null) ? templeLocation
			: VillageManager.getInstance().getVillageCenter();
		if (ritualCenter == null) {
			return;
		}

		// Overwrites any running ritual and restarts its run from zero.
		this.activeRitual = ritual;
		this.ritualTicks = 0;

		// Announce to players near village
		announceNearVillage(world, class_2561.method_43470(
			"\u00a75\u00a7l[" + villageBelief.factionName + "] \u00a7dThe " + ritual.name + " begins..."
		));
	}

	private void announceNearVillage(class_3218 world, class_2561 msg) {
		class_2338 center = VillageManager.getInstance().getVillageCenter();
		for (class_3222 player : world.method_18456()) {
			// With no village center every player gets the message; otherwise only players passing
			// the distance check of 80 against the center get it.
			if (center == null || player.method_24515().method_19771(center, 80.0)) {
				player.method_7353(msg, false);
			}
		}
	}

	/**
	 * Start a funeral rite for a fallen villager.
	 */
	public void startFuneral(class_3218 world, UUID deceasedId) {
		long now = world.method_8510();
		// A funeral request while one runs is ignored, as is one within 1200 ticks of the last
		// accepted one. Example: after a start at 5000, a request at 6100 (difference 1100) is
		// dropped and one at 6200 starts.
		if (activeRitual == Ritual.FUNERAL_RITES) {
			return;
		}
		if (now - lastFuneralTick < 1200L) {
			return;
		}

		// The cooldown stamp is set before startRitual, which can still return early when no
		// center exists.
		lastFuneralTick = now;
		startRitual(Ritual.FUNERAL_RITES, world);

		// All villagers trigger sadness and trust (tighter bonds from shared grief)
		for (VillagerBrain brain : SmartVillagerManager.getInstance().getAllBrains()) {
			// Reaches every brain regardless of distance, unlike the per-tick rewards in
			// tickRitual.
			brain.getEmotionState().trigger(Emotion.SADNESS, 0.4f);
			brain.getEmotionState().trigger(Emotion.TRUST, 0.2f);
		}
	}

	private void tickRitual(class_3218 world) {
		ritualTicks++;

		class_2338 ritualCenter = (templeLocation != null) ? templeLocation
			: VillageManager.getInstance().getVillageCenter();
		// If the center vanishes mid-ritual, the ritual ends at once without the closing sound.
		if (ritualCenter == null) {
			activeRitual = null;
			return;
		}

		// Every 40 ritual ticks the world call fires above the center, with an extra call for
		// HARVEST_FESTIVAL and DAWN_GATHERING and another for FUNERAL_RITES.
		if (ritualTicks % 40 == 0) {
			world.method_65096(class_2398.field_11215,
				ritualCenter.method_10263() + 0.5, ritualCenter.method_10264() + 2, ritualCenter.method_10260() + 0.5,
				20, 2.0, 2.0, 2.0, 0.1);

			if (activeRitual == Ritual.HARVEST_FESTIVAL || activeRitual == Ritual.DAWN_GATHERING) {
				world.method_65096(class_2398.field_11211,
					ritualCenter.method_10263() + 0.5, ritualCenter.method_10264() + 3, ritualCenter.method_10260() + 0.5,
					10, 3.0, 1.0, 3.0, 0.0);
			}

			if (activeRitual == Ritual.FUNERAL_RITES) {
				world.method_65096(class_2398.field_23114,
					ritualCenter.method_10263() + 0.5, ritualCenter.method_10264() + 2, ritualCenter.method_10260() + 0.5,
					5, 1.0, 1.0, 1.0, 0.02);
			}
		}

		// Villagers at ritual site gain devotion and satisfy needs
		for (VillagerBrain brain : SmartVillagerManager.getInstance().getAllBrains()) {
			class_1646 v = brain.getVillager();
			// Only villagers within 15 of the ritual center are rewarded, on every ritual tick.
			if (v.method_24515().method_19771(ritualCenter, 15.0)) {
				brain.getNeedSystem().satisfy(NeedType.SOCIAL, 0.005f);
				brain.getNeedSystem().satisfy(NeedType.PURPOSE, 0.003f);
				brain.getEmotionState().trigger(Emotion.TRUST, 0.02f);

				// An unseen villager starts from 0.1 here and gains 0.005 per tick, so 180 ticks
				// in range take it from 0.1 to the 1.0 cap.
				float dev = devotion.getOrDefault(v.method_5667(), 0.1f);
				devotion.put(v.method_5667(), Math.min(1.0f, dev + 0.005f));
			}
		}

		// The test is strictly greater, so a ritual lasts 301 ritual ticks; then the closing sound
		// plays at the center and activeRitual clears.
		if (ritualTicks > 300) {
			world.method_8396(null, ritualCenter, class_3417.field_17265,
				class_3419.field_15245, 1.0f, 1.0f);
			activeRitual = null;
		}
	}

	// ==================== Belief Establishment ====================

	private void establishBelief(class_3218 world, class_2338 center) {
		// Set first, so the choice is made once even when no brains are found.
		beliefEstablished = true;

		float avgBravery = 0;
		float avgOpenness = 0;
		float avgConscientiousness = 0;
		float avgAgreeableness = 0;
		int count = 0;

		List<VillagerBrain> sorted = new ArrayList<>(SmartVillagerManager.getInstance().getAllBrains());
		// Sorting by UUID fixes the order of the float sums, so the same villagers always give the
		// same averages.
		sorted.sort((a, b) -> a.getVillager().method_5667().compareTo(b.getVillager().method_5667()));
		for (VillagerBrain b : sorted) {
			Personality p = b.getPersonality();
			avgBravery += p.getBravery();
			avgOpenness += p.getOpenness();
			avgConscientiousness += p.getConscientiousness();
			avgAgreeableness += p.getAgreeableness();
			count++;
		}
		// With zero brains the averages stay 0, which skips the trait tests and, in an unmatched
		// biome, gives ANCESTOR_WORSHIP.
		if (count > 0) {
			avgBravery /= count;
			avgOpenness /= count;
			avgConscientiousness /= count;
			avgAgreeableness /= count;
		}

		// Trait tests run in priority order; example: bravery 0.7 with agreeableness 0.4 gives
		// WAR_GOD even when openness is also above 0.65.
		if (avgBravery > 0.65f && avgAgreeableness < 0.45f) {
			villageBelief = Belief.WAR_GOD;
		} else if (avgOpenness > 0.65f) {
			villageBelief = Belief.MYSTICISM;
		} else if (avgConscientiousness > 0.65f) {
			villageBelief = Belief.CRAFT_DEITY;
		} else {
			// Uses the id string of the biome at the center, with "plains" when absent, and
			// matches substrings in order; "snowy_taiga" contains both "taiga" and "snow" but gets
			// NATURE_WORSHIP because the forest test comes first.
			String biomeId = world.method_23753(center).method_40230()
				.map(key -> key.method_29177().method_12832()).orElse("plains");
			if (biomeId.contains("desert") || biomeId.contains("badlands") || biomeId.contains("savanna")) {
				villageBelief = Belief.SUN_WORSHIP;
			} else if (biomeId.contains("forest") || biomeId.contains("jungle") || biomeId.contains("taiga") || biomeId.contains("grove")) {
				villageBelief = Belief.NATURE_WORSHIP;
			} else if (biomeId.contains("snow") || biomeId.contains("frozen") || biomeId.contains("ice")) {
				villageBelief = Belief.ANCESTOR_WORSHIP;
			} else {
				// The "plains" fallback lands here.
				villageBelief = avgAgreeableness > 0.5f ? Belief.NATURE_WORSHIP : Belief.ANCESTOR_WORSHIP;
			}
		}
	}

	// ==================== Faith Stream Evolution ====================

	private void spreadFaith() {
		for (VillagerBrain brain : SmartVillagerManager.getInstance().getAllBrains()) {
			UUID id = brain.getVillager().method_5667();
			// Converted villagers are skipped; conversion lasts until pruning, restoreConverted or
			// clear.
			if (converted.contains(id)) {
				continue;
			}

			// Open, agreeable or distressed villagers convert more readily
			Personality p = brain.getPersonality();
			float distress = brain.getEmotionState().getIntensity(Emotion.FEAR) + brain.getEmotionState().getIntensity(Emotion.SADNESS);
			// Distress adds at most 0.3, reached when FEAR plus SADNESS is 1.0 or more. Example:
			// openness 0.8 and agreeableness 0.6 give 0.32 + 0.18 = 0.50, below the bar; distress
			// 0.5 adds 0.15 for 0.65, which converts.
			float receptiveness = p.getOpenness() * 0.4f + p.getAgreeableness() * 0.3f + Math.min(0.3f, distress * 0.3f);

			if (receptiveness > 0.55f) {
				converted.add(id);
				devotion.merge(id, 0.3f, Math::max); // keep devotion already earned at rituals
			}
		}
	}

	private void updateHighPriest() {
		UUID bestPriest = null;
		// Starting at 0 means only positive scores count; equal scores go to the smaller UUID, so
		// the result does not depend on map order.
		float bestDevotion = 0;
		for (var entry : devotion.entrySet()) {
			float v = entry.getValue();
			if (v > bestDevotion || (v == bestDevotion && bestPriest != null && entry.getKey().compareTo(bestPriest) < 0)) {
				bestDevotion = v;
				bestPriest = entry.getKey();
			}
		}
		// At 0.5 or below the current high priest is kept, not cleared.
		if (bestDevotion > 0.5f) {
			highPriestId = bestPriest;
		}
	}

	// ==================== Getters ====================

	public float getDevotion(UUID uuid) {
		// Returns 0 for unknown ids, while tickRitual starts unknown ids at 0.1.
		return devotion.getOrDefault(uuid, 0f);
	}

	public boolean isConverted(UUID uuid) {
		return converted.contains(uuid);
	}

	public boolean isRitualActive() {
		return activeRitual != null;
	}

	public Ritual getActiveRitual() {
		return activeRitual;
	}

	public Belief getVillageBelief() {
		return villageBelief;
	}

	public boolean isBeliefEstablished() {
		return beliefEstablished;
	}

	public void setVillageBelief(Belief belief) {
		// Null is ignored; a non-null belief also marks the belief established, so tick never
		// recomputes it.
		if (belief != null) {
			this.villageBelief = belief;
			this.beliefEstablished = true;
		}
	}

	public UUID getHighPriestId() {
		return highPriestId;
	}

	public String getRandomPrayer() {
		return villageBelief.prayers[random.nextInt(villageBelief.prayers.length)];
	}

	public class_2338 getTempleLocation() {
		return templeLocation;
	}

	/**
	 * Marks templeBuilt even for a null position; rituals use the position only when it is
	 * non-null.
	 */
	public void setTempleLocation(class_2338 pos) {
		this.templeLocation = pos;
		this.templeBuilt = true;
	}

	public boolean isTempleBuilt() {
		return templeBuilt;
	}

	/**
	 * Returns the live map, so changes by the caller alter devotion directly; getConvertedSet and
	 * getLastRitualDayMap behave the same way.
	 */
	public Map<UUID, Float> getDevotionMap() {
		return devotion;
	}

	public void restoreDevotion(Map<UUID, Float> m) {
		// Replaces the contents, not the map, so a map obtained earlier stays live; null leaves it
		// empty.
		this.devotion.clear();
		if (m != null) {
			this.devotion.putAll(m);
		}
	}

	public Set<UUID> getConvertedSet() {
		return converted;
	}

	public void restoreConverted(Set<UUID> s) {
		// Null leaves the set empty.
		this.converted.clear();
		if (s != null) {
			this.converted.addAll(s);
		}
	}

	public void setHighPriestId(UUID id) {
		this.highPriestId = id;
	}

	public long getLastFuneralTick() {
		return lastFuneralTick;
	}

	public void setLastFuneralTick(long t) {
		this.lastFuneralTick = t;
	}

	public Map<Ritual, Long> getLastRitualDayMap() {
		return lastRitualDay;
	}

	public void restoreLastRitualDay(Map<Ritual, Long> m) {
		// Null leaves the map empty, so every scheduled ritual becomes eligible again on its next
		// window.
		this.lastRitualDay.clear();
		if (m != null) {
			this.lastRitualDay.putAll(m);
		}
	}

	/**
	 * Returns to the constructor's state, except the random sequence, which continues.
	 */
	public void clear() {
		devotion.clear();
		converted.clear();
		highPriestId = null;
		activeRitual = null;
		beliefEstablished = false;
		lastRitualDay.clear();
		lastFuneralTick = -100000L;
		templeLocation = null;
		templeBuilt = false;
		ritualTicks = 0;
		tickCounter = 0;
		villageBelief = Belief.NATURE_WORSHIP;
	}
}
