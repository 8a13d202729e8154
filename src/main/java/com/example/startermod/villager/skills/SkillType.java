package com.example.startermod.villager.skills;

/**
 * The specific skills villagers develop through practice. Each defines
 * a base gain rate (how quickly it is learned), a display name and an
 * agent noun.
 */
public enum SkillType {
	/**
	 * Rates run from 0.001 (BUILDING, ARCHERY, HEALING) to 0.003 (SOCIAL). Constant names double
	 * as save keys, so renaming one loses saved progress.
	 */
	FARMING(0.002f, "farming", "Farmer"),
	MINING(0.0015f, "mining", "Miner"),
	WOODCUTTING(0.0018f, "woodcutting", "Woodcutter"),
	BUILDING(0.001f, "building", "Builder"),
	COMBAT(0.0012f, "combat", "Warrior"),
	SOCIAL(0.003f, "social", "Diplomat"),
	TRADING(0.002f, "trading", "Trader"),
	CRAFTING(0.0015f, "crafting", "Craftsman"),
	COOKING(0.002f, "cooking", "Cook"),
	ARCHERY(0.001f, "archery", "Archer"),
	FISHING(0.002f, "fishing", "Angler"),
	HEALING(0.001f, "healing", "Healer");

	private final float baseGainRate;
	private final String displayName;
	private final String agentNoun;

	SkillType(float baseGainRate, String displayName, String agentNoun) {
		this.baseGainRate = baseGainRate;
		this.displayName = displayName;
		this.agentNoun = agentNoun;
	}

	public float getBaseGainRate() {
		return baseGainRate;
	}

	/** Display name ("farming"). */
	public String getDisplayName() {
		return displayName;
	}

	/** Agent noun form ("Farmer", "Warrior", "Trader"). */
	public String getAgentNoun() {
		return agentNoun;
	}
}
