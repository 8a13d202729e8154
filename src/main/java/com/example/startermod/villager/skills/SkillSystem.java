package com.example.startermod.villager.skills;

import com.example.startermod.villager.math.ResponseCurve;
import com.example.startermod.villager.personality.Personality;

import java.util.Collections;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.Set;

import net.minecraft.class_2487;

/**
 * Per-villager skill levels. Skill acquisition is practice-based:
 * performing skill-relevant activities gradually increases proficiency.
 *
 * <p>Personality gates how fast a villager learns each skill and what
 * their natural starting aptitude is (trait-skill correlations): a
 * brave villager starts as a better fighter and grows faster, a
 * creative villager starts as a better builder, etc.
 */
public class SkillSystem {
	/**
	 * Every SkillType has an entry from the constructor on, so the get calls below never unbox
	 * null.
	 */
	private final EnumMap<SkillType, Float> levels = new EnumMap<>(SkillType.class);
	private final EnumMap<SkillType, Integer> practiceCount = new EnumMap<>(SkillType.class);
	private final Personality personality;

	/** Skill level at which we consider a skill mastered. */
	public static final float MASTERY = 0.85f;

	public SkillSystem(Personality personality) {
		this.personality = personality;
		for (SkillType type : SkillType.values()) {
			// For traits in [0, 1], starting levels run from 0.05 to 0.20.
			levels.put(type, 0.05f + startingAptitude(type) * 0.15f);
			practiceCount.put(type, 0);
		}
	}

	/**
	 * Innate aptitude for a skill, driven by personality. Example
	 * correlations:
	 *
	 * <ul>
	 *   <li>bravery -> combat</li>
	 *   <li>creativity -> building</li>
	 *   <li>sociability -> trading</li>
	 *   <li>work ethic -> farming</li>
	 * </ul>
	 */
	private float startingAptitude(SkillType type) {
		return switch (type) {
			case COMBAT, ARCHERY -> personality.getBravery();
			case FARMING, COOKING -> personality.getWorkEthic();
			case MINING -> 0.8f * personality.getWorkEthic()
				+ 0.2f * (1.0f - personality.getNeuroticism());
			// The weights sum to 1, as they do for MINING, so aptitude stays in [0, 1] when the
			// traits do.
			case WOODCUTTING -> 0.8f * personality.getWorkEthic()
				+ 0.15f * (1.0f - personality.getNeuroticism())
				+ 0.05f * personality.getOpenness();
			case BUILDING, CRAFTING -> personality.getCreativity();
			case SOCIAL, TRADING -> personality.getSociability();
			case HEALING -> personality.getAgreeableness();
			case FISHING -> 1.0f - personality.getImpulsiveness();
		};
	}

	// Skills whose level crossed MASTERY since the last consumeJustMastered() call.
	private final EnumSet<SkillType> justMastered = EnumSet.noneOf(SkillType.class);

	public void practice(SkillType type) {
		float current = levels.get(type);
		if (current >= 1.0f) {
			return;
		}
		float gainRate = type.getBaseGainRate() * getLearningModifier(type);
		// Diminishing returns: gains slow as skill rises
		float diminishing = 1.0f - (current * 0.8f);
		float gain = gainRate * diminishing;
		float next = Math.min(1.0f, current + gain);
		levels.put(type, next);
		practiceCount.put(type, practiceCount.get(type) + 1);
		// A skill is flagged only when practice carries it across MASTERY. Bonuses from
		// inheritAptitude or loadFromNbt never flag it.
		if (current < MASTERY && next >= MASTERY) {
			justMastered.add(type);
		}
	}

	/** Return + clear mastered skills since last call. */
	public Set<SkillType> consumeJustMastered() {
		// This empty set is immutable, so callers must not modify the result.
		if (justMastered.isEmpty()) return Collections.emptySet();
		// The copy is returned, so clearing the field does not empty what the caller holds.
		EnumSet<SkillType> out = EnumSet.copyOf(justMastered);
		justMastered.clear();
		return out;
	}

	/**
	 * Apply parent aptitude: 15% of the parent's level becomes a starting bonus.
	 */
	public void inheritAptitude(SkillType type, float parentLevel) {
		if (type == null) return;
		// A negative parent level adds nothing. Example: parent level 0.8 adds 0.12.
		float bonus = Math.max(0.0f, parentLevel) * 0.15f;
		levels.put(type, Math.min(1.0f, levels.get(type) + bonus));
	}

	/**
	 * @return multiplier (~0.6-1.3) applied to base skill gain from
	 *         personality.
	 */
	private float getLearningModifier(SkillType type) {
		// For traits in [0, 1], the multipliers range from 0.6–1.2 (SOCIAL) to 0.7–1.3 (BUILDING,
		// CRAFTING).
		return switch (type) {
			case COMBAT, ARCHERY -> 0.7f + personality.getBravery() * 0.5f;
			case FARMING, COOKING -> 0.8f + personality.getConscientiousness() * 0.4f;
			case MINING, WOODCUTTING -> 0.8f + personality.getWorkEthic() * 0.4f;
			case BUILDING -> 0.7f + personality.getCreativity() * 0.3f
				+ personality.getConscientiousness() * 0.3f;
			case CRAFTING -> 0.7f + personality.getOpenness() * 0.3f
				+ personality.getConscientiousness() * 0.3f;
			case SOCIAL, TRADING -> 0.6f + personality.getSociability() * 0.6f;
			case HEALING -> 0.7f + personality.getAgreeableness() * 0.5f;
			case FISHING -> 0.9f + (1.0f - personality.getImpulsiveness()) * 0.3f;
		};
	}

	/** Skill levels are in [0, 1]. */
	public float getLevel(SkillType type) {
		return levels.get(type);
	}

	/** Efficiency in [0.3, 1.0] - how well the skill performs. */
	public float getEfficiency(SkillType type) {
		return 0.3f + getLevel(type) * 0.7f;
	}

	/** Speed in [0.5, 1.0]. */
	public float getSpeed(SkillType type) {
		return 0.5f + getLevel(type) * 0.5f;
	}

	/** Quality in [0, 1]. */
	public float getQuality(SkillType type) {
		return getLevel(type);
	}

	/** @return the skill type with the highest level. */
	public SkillType getBestSkill() {
		SkillType best = SkillType.FARMING;
		float highest = 0.0f;
		for (SkillType type : SkillType.values()) {
			// The strict comparison sends ties to the constant declared earliest. FARMING is
			// returned if every level is 0.
			if (levels.get(type) > highest) {
				highest = levels.get(type);
				best = type;
			}
		}
		return best;
	}

	/** Total practice count across all skills. */
	public int getTotalPractice() {
		return practiceCount.values().stream().mapToInt(Integer::intValue).sum();
	}

	public class_2487 toNbt() {
		class_2487 nbt = new class_2487();
		for (SkillType type : SkillType.values()) {
			// Keys are the enum constant names, so renaming a SkillType drops its saved level and
			// count.
			nbt.method_10548(type.name(), levels.get(type));
			nbt.method_10569(type.name() + "_p", practiceCount.get(type));
		}
		return nbt;
	}

	public void loadFromNbt(class_2487 nbt) {
		for (SkillType type : SkillType.values()) {
			// Skills without a saved level keep their constructor values. Loaded levels are
			// clamped to [0, 1] and counts floored at 0.
			if (nbt.method_10545(type.name())) {
				levels.put(type, ResponseCurve.clamp01(nbt.method_10583(type.name())));
				practiceCount.put(type, Math.max(0, nbt.method_10550(type.name() + "_p")));
			}
		}
	}
}
