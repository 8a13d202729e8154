/*
 * Produces villager dialogue and sends it to nearby players as speech bubbles, with emotion
 * particles and a pitched voice sound. There are two routes. The say family of methods voices a
 * line the caller names or draws from a fixed pool. speak() rolls a chance, then builds its own
 * line: through childUtterance for children, otherwise through generateUtterance.
 * generateUtterance first matches a SpeechQuery snapshot against the specificity-ordered RULES
 * with %slot% templates, then falls back to emotion, goal, need, skill, family and personality
 * pools. Both routes share one instance's cooldown counters and last line, plus a static
 * RECENT_LINES ledger that stops any villager from echoing a line another villager said within
 * ECHO_WINDOW. tick() must keep being called for the cooldowns to run down.
 */
package com.example.startermod.villager.communication;

import com.example.startermod.config.SapienceConfig;
import com.example.startermod.villager.diagnostics.Diagnostics;
import com.example.startermod.villager.emotion.Emotion;
import com.example.startermod.villager.emotion.EmotionState;
import com.example.startermod.villager.family.FamilySystem;
import com.example.startermod.villager.goals.Goal;
import com.example.startermod.villager.needs.NeedSystem;
import com.example.startermod.villager.needs.NeedType;
import com.example.startermod.villager.personality.Personality;
import com.example.startermod.villager.psychology.PsychologySystem;
import com.example.startermod.villager.skills.SkillSystem;
import com.example.startermod.villager.skills.SkillType;
import com.example.startermod.villager.social.Relationship;
import com.example.startermod.villager.society.SocietySystem;
import com.example.startermod.villager.village.VillageManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;

import net.minecraft.class_1646;
import net.minecraft.class_1937;
import net.minecraft.class_2394;
import net.minecraft.class_2398;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3414;
import net.minecraft.class_3417;
import net.minecraft.class_3419;

/**
 * VillagerSpeech generates contextual dialogue based on state.
 * 
 * Speech is influenced by:
 * - Current emotions
 * - Active goals
 * - Personality traits
 * - Needs, skills and family
 * - Relationships
 */
public class VillagerSpeech {

    /**
     * Each regular line sets cooldownTicks to SPEECH_COOLDOWN_MIN + random.nextInt(MAX - MIN).
     * nextInt excludes its bound, so the cooldown runs from 80 to 299 ticks and never reaches MAX.
     */
    private static final int SPEECH_COOLDOWN_MIN = 80; // ~4 seconds
    private static final int SPEECH_COOLDOWN_MAX = 300; // ~15 seconds
    /**
     * After an important line, importantCooldownTicks is set to this value. The next important
     * line is then blocked for 30 tick() calls, whatever the regular cooldown is.
     */
    private static final int IMPORTANT_COOLDOWN = 30; // Important moments can bypass regular speech cadence briefly

    /**
     * tick() counts this down. While it is above zero, speak() returns at once and say() refuses
     * any line that is not important.
     */
    private int cooldownTicks = 0;
    /**
     * Halving the minimum keeps bnow - lastBabySuppressLog from overflowing. With Long.MIN_VALUE
     * itself, 0 - MIN_VALUE wraps to a negative number and the first event would never pass the
     * 200-tick test.
     */
    private long lastBabySuppressLog = Long.MIN_VALUE / 2; // rate-limits the child-suppression diag event (200 ticks)
    private int importantCooldownTicks = 0;
    /**
     * The per-villager echo guard: lineIsFresh rejects an exact match with this text at any time.
     * Starting empty means any first line passes this check.
     */
    private String lastUtterance = "";
    /**
     * Every random choice in this class draws from this generator, so two instances built with the
     * same seed make the same sequence of choices.
     */
    private final Random random;
    /**
     * Static, so all VillagerSpeech instances share it. It maps line text to the world time
     * (method_8510) when any villager last voiced that line.
     */
    private static final Map<String, Long> RECENT_LINES = new ConcurrentHashMap<>();
    private static final long ECHO_WINDOW = 300L; // 15s: same line won't pop twice in the window, anywhere

    /**
     * Goal types without an entry here make sayIntent return false and isNarratable report false.
     * CRAFT is one of them, although GOAL_NOUN names it. The MOURN pool is also the grieving pool
     * of sayDeathReaction.
     */
    private static final Map<Goal.Type, String[]> ACTIVITY_PHRASES = new EnumMap<>(Goal.Type.class);
    static {
        ACTIVITY_PHRASES.put(Goal.Type.FARM, new String[] {"Time to tend the crops!", "These plants won't water themselves.", "Let's get these fields in shape.", "Farming is honest work.", "I love the smell of fresh soil.", "Let's see how the wheat is doing.", "A good farmer knows patience.", "Mother nature provides.", "Back to the fields!"});
        ACTIVITY_PHRASES.put(Goal.Type.MINE, new String[] {"There's ore down here, I can feel it!", "Mining away!", "Watch out for caves!", "A good pickaxe makes all the difference.", "Into the depths we go!", "Coal first, then we go deeper.", "Mind the ceiling.", "Every stone tells a story.", "Strike the earth!"});
        ACTIVITY_PHRASES.put(Goal.Type.CHOP_WOOD, new String[] {"These trees won't chop themselves!", "Good wood builds good homes.", "The sound of chopping is music to my ears.", "We need lumber for building.", "Oak or birch? I prefer oak.", "Careful around the saplings!"});
        ACTIVITY_PHRASES.put(Goal.Type.BUILD, new String[] {"Building is an art!", "One block at a time.", "This is going to be a fine structure.", "The village grows!", "I can see the blueprint in my mind.", "Careful measurements, steady hands.", "We're making something beautiful here.", "A roof over every head!", "The foundation is the most important part.", "Stand back, I'm building!"});
        ACTIVITY_PHRASES.put(Goal.Type.FIGHT, new String[] {"For the village!", "Stand your ground!", "I won't let them hurt anyone!", "Come at me, monster!", "Defend the walls!", "No creature threatens MY home!", "Together we fight!", "This is what I trained for!", "Stay behind me!", "You picked the wrong village!"});
        ACTIVITY_PHRASES.put(Goal.Type.COURT, new String[] {"*blushes*", "I wonder if they notice me...", "My heart races whenever they're near.", "Should I say something?", "Maybe I should bring them flowers...", "They have the most beautiful eyes.", "*nervously fixes hair*", "Act natural, act natural...", "I think I'm in love...", "Every moment together is precious."});
        ACTIVITY_PHRASES.put(Goal.Type.EAT, new String[] {"I'm so hungry!", "Time for a meal!", "My stomach won't stop growling.", "Food first, everything else second.", "A well-fed villager is a happy villager.", "Let's see what we have to eat.", "I could eat a whole cow right now."});
        ACTIVITY_PHRASES.put(Goal.Type.SLEEP, new String[] {"*yawns widely*", "I can barely keep my eyes open...", "Time for bed.", "Sleep is a blessing.", "Good night, world.", "Tomorrow is another day.", "I need my rest.", "The bed is calling my name.", "I can't wait to lie down."});
        ACTIVITY_PHRASES.put(Goal.Type.EXPLORE, new String[] {"I wonder what's over that hill?", "Adventure calls!", "The world is so vast and mysterious.", "I've never been this way before!", "Every path leads somewhere interesting.", "Let's discover something new!", "The unknown doesn't scare me... much.", "Explorers make the best stories!"});
        ACTIVITY_PHRASES.put(Goal.Type.SOCIALIZE, new String[] {"Time I found some company.", "It's been too quiet around here.", "I could use a good chat.", "I love a good conversation.", "Company makes everything better.", "I wonder what the others are up to.", "Nothing like good friends."});
        ACTIVITY_PHRASES.put(Goal.Type.TRADE, new String[] {"Deals to be made today.", "Fair trade benefits everyone.", "Supply and demand, that's the trick.", "Off to strike a bargain.", "I've got quality goods!", "A fair price for fair work.", "Business is business.", "There's always a deal to be found."});
        ACTIVITY_PHRASES.put(Goal.Type.GATHER_RESOURCES, new String[] {"We need more supplies.", "Resources won't gather themselves!", "A little of this, a little of that.", "Stockpiling for the future.", "You can never have too much material.", "Every bit counts!"});
        ACTIVITY_PHRASES.put(Goal.Type.FLEE_DANGER, new String[] {"RUN! RUN!", "GET TO SAFETY!", "HELP! SOMEONE HELP!", "MONSTERS!", "EVERYONE INSIDE, NOW!", "WE HAVE TO GO!", "DON'T LOOK BACK!"});
        ACTIVITY_PHRASES.put(Goal.Type.MOURN, new String[] {"They were taken too soon...", "I'll never forget them.", "Rest in peace, dear friend.", "*weeps quietly*", "The village feels emptier now.", "Why do the good ones leave first?", "I wish I could have said goodbye.", "Their memory lives on in us all."});
        ACTIVITY_PHRASES.put(Goal.Type.DEFEND_VILLAGE, new String[] {"To arms!", "The village must be protected!", "I'll guard this entrance!", "Nothing gets past me!", "Stay alert, everyone!", "Patrol the perimeter!", "Our village, our rules!", "We will not fall!"});
    }

    /**
     * Every instance built this way uses seed 0, so all of them draw the same random sequence.
     */
    public VillagerSpeech() {
        this(0L);
    }

    public VillagerSpeech(long seed) {
        this.random = new Random(seed);
    }

    /**
     * Reset the cross-villager echo ledger. Idempotent; safe from any state.
     */
    public static void clear() {
        // Only the shared ledger is emptied. Each instance's lastUtterance stays, so a villager
        // still cannot repeat its own last line straight after a clear.
        RECENT_LINES.clear();
    }

    // Echo prevention has TWO scopes because they police different failures:
    //   per-villager (lastUtterance) — one NPC must not repeat itself;
    //   GLOBAL (RECENT_LINES, short window) — villagers ECHOING each other.

    private boolean lineIsFresh(String text, long now) {
        // Self-repetition is rejected with no time limit. The same villager can never say one line
        // twice in a row, through say() or speak().
        if (text.equals(lastUtterance)) return false;
        Long last = RECENT_LINES.get(text);
        // Worked example: another villager said the line at time 1000. At now = 1200 the gap is
        // 200, under 300, so the line is stale. At 1300 the gap equals ECHO_WINDOW and the line is
        // fresh again. A line never logged (null) is always fresh.
        return last == null || now - last >= ECHO_WINDOW;
    }

    private void markLine(String text, long now) {
        // Both echo scopes are updated together, so any line that counts as spoken blocks this
        // villager's immediate repeat and every villager's echo.
        lastUtterance = text;
        // put overwrites an older timestamp, which restarts the window for that line. Pruning runs
        // only once the map holds more than 256 entries. It removes entries strictly older than
        // ECHO_WINDOW. An entry exactly 300 old survives, but lineIsFresh already treats it as
        // fresh.
        RECENT_LINES.put(text, now);
        // Prune expired entries once the ledger grows
        if (RECENT_LINES.size() > 256) RECENT_LINES.entrySet().removeIf(e -> now - e.getValue() > ECHO_WINDOW);
    }

    /**
     * Consulted only by generateUtterance, once no rule has produced a line, and then only on a
     * 50% roll while a compound emotion is present. A compound emotion with no entry here falls
     * through to the next stage.
     */
    private static final Map<Emotion.CompoundEmotion, String[]> COMPOUND_PHRASES = new EnumMap<>(Emotion.CompoundEmotion.class);
    static {
        COMPOUND_PHRASES.put(Emotion.CompoundEmotion.LOVE, new String[] {"My heart is so full...", "I feel such warmth today.", "*sighs contentedly*", "Everything feels dear to me."});
        COMPOUND_PHRASES.put(Emotion.CompoundEmotion.SUBMISSION, new String[] {"I'd rather not make waves.", "I'll go along with things.", "Best not to rock the boat."});
        COMPOUND_PHRASES.put(Emotion.CompoundEmotion.AWE, new String[] {"I can hardly believe my eyes...", "This is beyond anything I've seen!", "*stares in wonder*"});
        COMPOUND_PHRASES.put(Emotion.CompoundEmotion.DISAPPROVAL, new String[] {"This isn't right...", "I don't approve of this at all.", "Something feels deeply wrong."});
        COMPOUND_PHRASES.put(Emotion.CompoundEmotion.REMORSE, new String[] {"What have I done...", "I regret this so much.", "I wish I could take it back."});
        COMPOUND_PHRASES.put(Emotion.CompoundEmotion.CONTEMPT, new String[] {"It's all beneath me.", "Pathetic, the whole lot.", "*sneers in disdain*"});
        COMPOUND_PHRASES.put(Emotion.CompoundEmotion.AGGRESSIVENESS, new String[] {"I'm ready for a fight!", "Let them try me.", "I'm spoiling for a scrap."});
        COMPOUND_PHRASES.put(Emotion.CompoundEmotion.OPTIMISM, new String[] {"Tomorrow will be even better!", "Good things are coming, I can feel it!", "The future is bright!"});
    }

    /**
     * Used when the dominant emotion's intensity is above 0.5, on a further 70% roll. An emotion
     * with no entry here skips that stage.
     */
    private static final Map<Emotion, String[]> EMOTION_PHRASES = new EnumMap<>(Emotion.class);
    static {
        EMOTION_PHRASES.put(Emotion.JOY, new String[] {"What a wonderful day!", "Life is beautiful!", "I feel so alive today!", "*hums a cheerful tune*", "Everything is going well!", "I love this village!", "Today feels special somehow.", "*whistles happily*", "Can't stop smiling today.", "I couldn't be happier!", "Days like these make it all worth it.", "I feel so grateful."});
        EMOTION_PHRASES.put(Emotion.SADNESS, new String[] {"*sighs deeply*", "I miss the way things were...", "Why does it hurt so much?", "If only things were different...", "*stares at the ground*", "Some days are harder than others.", "I feel so empty inside.", "*wipes a tear away*", "The world feels grey today.", "I just need some time alone.", "It's hard to keep going sometimes.", "I remember happier times..."});
        EMOTION_PHRASES.put(Emotion.FEAR, new String[] {"Did you hear that?!", "I don't feel safe...", "I should get inside.", "Something's not right...", "*trembles*", "Something's out there...", "I have a terrible feeling about this.", "I need to be careful.", "Every shadow seems dangerous.", "My heart is pounding...", "I can't stop looking over my shoulder.", "I don't like being out here."});
        EMOTION_PHRASES.put(Emotion.ANGER, new String[] {"This is unacceptable!", "I've had enough!", "Someone needs to answer for this!", "*clenches fists*", "How dare they!", "I won't stand for this!", "My blood is boiling!", "This injustice cannot continue!", "I swear, one more thing...", "Why does nobody listen?!", "I'm going to do something about this!", "Enough is ENOUGH!"});
        EMOTION_PHRASES.put(Emotion.TRUST, new String[] {"I believe in us.", "We're stronger together.", "I have faith in our village.", "Together we can overcome anything.", "I feel safe here."});
        EMOTION_PHRASES.put(Emotion.SURPRISE, new String[] {"Oh!", "Well, I never!", "How unexpected!", "What in the world?!", "I did NOT see that coming!", "Full of surprises, today.", "My goodness!", "That caught me off guard!", "Wait, what just happened?", "I can't believe my eyes!"});
        EMOTION_PHRASES.put(Emotion.DISGUST, new String[] {"How revolting.", "I can't stand this.", "Ugh...", "That's terrible.", "Keep that away from me.", "This is beneath us.", "Absolutely disgusting.", "I refuse to accept this.", "Have some standards!", "No, just... no."});
        EMOTION_PHRASES.put(Emotion.ANTICIPATION, new String[] {"Something is about to change, I can feel it.", "I wonder what tomorrow brings.", "I'm ready for whatever comes next.", "The future is full of possibility.", "I have a good feeling about this.", "Let's see what happens!", "Change is in the air.", "I can barely contain my excitement!", "Big things are coming, I know it.", "Today feels like the start of something new."});
    }

    /**
     * generateGreeting picks one of the four relationship tiers. At night greet() merges that
     * tier's night pool into the day pool instead of replacing it.
     */
    private static final String[] GREETINGS_FRIEND = {"My dear friend! So good to see you!", "Welcome back! I've missed you!", "Ah, my favorite visitor!", "You always brighten my day!", "I was just thinking about you!", "Friend! Come, come!", "The village is better with you here!", "What a wonderful surprise!"};
    private static final String[] GREETINGS_NEUTRAL = {"Hello there.", "Passing through?", "Hmm? Can I help you?", "Welcome to our village.", "Good day.", "What brings you here?", "Hello.", "Nice to meet you."};
    private static final String[] GREETINGS_HOSTILE = {"You again? Stay away from me.", "I haven't forgotten what you did.", "Don't come any closer.", "You're not welcome here.", "I have nothing to say to you.", "Leave. Now.", "The village would be better without you.", "I don't trust you one bit."};
    private static final String[] GREETINGS_ROMANTIC = {"My love! You came to see me!", "There you are! I was looking everywhere!", "Darling! My heart sings!", "*blushes and waves*", "Every moment apart felt like an eternity.", "You look wonderful today, as always."};
    private static final String[] GREETINGS_FRIEND_NIGHT = {"Out so late, friend? Mind yourself.", "Glad to see you, though it's a dark hour to be about.", "Past sundown already? The day runs off.", "Careful out here after dark, friend."};
    private static final String[] GREETINGS_NEUTRAL_NIGHT = {"Late to be wandering. Safe travels.", "Evening. Mind the dark.", "Out after sundown? Take care."};
    private static final String[] GREETINGS_HOSTILE_NIGHT = {"Skulking about after dark, are you?", "Night's no hour for the likes of you here."};
    private static final String[] GREETINGS_ROMANTIC_NIGHT = {"You came, even at this hour...", "Out under the dark, just to see me?"};
    /**
     * generatePersonalityChat reads these pools. The high-neuroticism pool is the only personality
     * pool also used at night.
     */
    private static final String[] INTROVERT_IDLE = {"I prefer my own company.", "Peace and quiet... perfect.", "Sometimes silence says more than words.", "I'll be in my corner if you need me.", "The best conversations are with yourself."};
    private static final String[] EXTROVERT_IDLE = {"Hey! HEY! Come talk to me!", "Is anyone around? HELLO?", "I need PEOPLE!", "Where IS everyone today?", "The more the merrier!", "Let's get everyone together!"};
    private static final String[] HIGH_OPENNESS_IDLE = {"I had the strangest dream last night...", "What if we tried something completely different?", "There's a whole world out there to explore!", "I love learning new things!", "Creativity is the spice of life!", "Let's think outside the box!"};
    private static final String[] HIGH_NEUROTICISM_IDLE = {"I just have this feeling something bad will happen...", "Did I leave the furnace on?", "What if the crops fail?", "I worry too much, I know...", "Are the walls thick enough?", "I can't shake this anxiety..."};
    private static final String[] COLD_DEATH = {"I won't pretend to grieve.", "They got what was coming to them.", "The village won't miss them. Nor will I.", "", "Some debts get settled in the end.", "I feel nothing for them."};
    /**
     * HEARTBREAK and BITTER_REJECTION are chosen by sayRejection's bitter flag.
     */
    private static final String[] HEARTBREAK = {"I thought they cared for me...", "So that's how it is, then.", "*looks away, crestfallen*", "I had hoped for more than this.", "Maybe I was a fool to dream.", "My heart's heavier than it was this morning."};
    private static final String[] BITTER_REJECTION = {"Their loss, not mine.", "Fine. I never needed them anyway.", "*scoffs* I'm better off without them.", "Let them find someone else, then.", "I won't waste another thought on them."};
    /**
     * sayMeetGreeting chooses between MEET_WARM and MEET_NEUTRAL on its warm flag.
     */
    private static final String[] MEET_WARM = {"Good to see you.", "There you are.", "Just who I was hoping to see."};
    private static final String[] MEET_NEUTRAL = {"Hello.", "Oh, hello there.", "Mind if I join you?"};
    /**
     * These beats name no subject, so sayChatBeat can use them mid-conversation whatever the pair
     * is discussing.
     */
    private static final String[] CHAT_BEATS = {"Is that so?", "Ha! True enough.", "You don't say.", "Mm, fair point.", "That's what I keep saying!", "Go on.", "Well, I'll be.", "Can't argue with that."};
    /**
     * sayThreatNoticed voices these as important lines, so only the 30-tick important cooldown can
     * block them.
     */
    private static final String[] THREAT_ALERT = {"Something's out there!", "Did you see that?", "Stay sharp. Trouble.", "We're not alone...", "Something's coming.", "On your guard!"};
    /**
     * Child pools are reached only through childUtterance from speak(). say() refuses every child
     * line it is given.
     */
    private static final String[] CHILD_ANYTIME = {"I'm bored...", "Watch me!", "Wheee!", "What's that?", "When I grow up, I'll be the best!", "I found a neat rock!", "Look how high I can jump!", "Race you to the fence!", "Why do bees hum?", "Mud is the best."};
    private static final String[] CHILD_HUNGRY = {"I'm hungry...", "Is it dinnertime?", "My tummy's growling."};
    private static final String[] CHILD_NIGHT = {"I don't wanna sleep yet.", "Five more minutes?", "I'm not even tired."};

    /**
     * Backs the %goal% slot. A goal type not listed here resolves to null, which drops any
     * template that uses %goal%. This is how rule 60 stays silent when the current goal is, for
     * example, EXPLORE.
     */
    private static final Map<Goal.Type, String> GOAL_NOUN = new EnumMap<>(Goal.Type.class);
    static {
        GOAL_NOUN.put(Goal.Type.BUILD, "building");
        GOAL_NOUN.put(Goal.Type.FARM, "field work");
        GOAL_NOUN.put(Goal.Type.MINE, "mining");
        GOAL_NOUN.put(Goal.Type.CHOP_WOOD, "woodcutting");
        GOAL_NOUN.put(Goal.Type.GATHER_RESOURCES, "gathering");
        GOAL_NOUN.put(Goal.Type.CRAFT, "crafting");
    }

    /**
     * Backs the %role% slot. WARRIOR is spoken as "guard". Rule 52 checks containsKey so that
     * unlisted roles never match it.
     */
    private static final Map<VillageManager.VillageRole, String> ROLE_NOUN = new EnumMap<>(VillageManager.VillageRole.class);
    static {
        ROLE_NOUN.put(VillageManager.VillageRole.FARMER, "farmer");
        ROLE_NOUN.put(VillageManager.VillageRole.MINER, "miner");
        ROLE_NOUN.put(VillageManager.VillageRole.WOODCUTTER, "woodcutter");
        ROLE_NOUN.put(VillageManager.VillageRole.BUILDER, "builder");
        ROLE_NOUN.put(VillageManager.VillageRole.WARRIOR, "guard");
        ROLE_NOUN.put(VillageManager.VillageRole.TRADER, "trader");
        ROLE_NOUN.put(VillageManager.VillageRole.LEADER, "leader");
    }

    // Template slots: "%key%" in a rule line is replaced by the resolved value; a null value drops the line.
    private static final Map<String, Slot> SLOTS = Map.ofEntries(
            Map.entry("goal", (Slot) q -> q.goalType != null ? GOAL_NOUN.get(q.goalType) : null),
            Map.entry("skill", (Slot) q -> q.bestSkill != null ? q.bestSkill.getDisplayName() : null),
            Map.entry("crafter", (Slot) q -> q.bestSkill != null ? q.bestSkill.getAgentNoun().toLowerCase(Locale.ROOT) : null),
            Map.entry("tier", (Slot) q -> q.bestSkillLevel > 0.0f
                    ? (q.bestSkillLevel > 0.8f ? "master" : q.bestSkillLevel > 0.6f ? "expert" : "skilled") : null),
            Map.entry("title", (Slot) q -> q.masterTitle != null && !q.masterTitle.isBlank() ? q.masterTitle : null),
            Map.entry("class", (Slot) q -> q.socialClassTitle != null && !q.socialClassTitle.isBlank()
                    ? q.socialClassTitle.toLowerCase(Locale.ROOT) : null),
            Map.entry("motto", (Slot) q -> q.ideologyMotto != null && !q.ideologyMotto.isBlank() ? q.ideologyMotto : null),
            Map.entry("role", (Slot) q -> q.role != null ? ROLE_NOUN.get(q.role) : null),
            Map.entry("deadName", (Slot) q -> q.deadName != null && !q.deadName.isBlank() ? q.deadName : null));

    /**
     * The first two rules have the same hunger test, and only rule 100 also needs engaged. The
     * sort leaves them next to each other. An engaged, starving villager who fails rule 100's 0.7
     * roll gets a second 0.7 roll from rule 99, a combined chance of 1 - 0.3 * 0.3 = 0.91.
     */
    private static final SpeechRule[] CORE_RULES = {
            new SpeechRule(100, 0.7f, q -> q.urgentNeed == NeedType.HUNGER && q.urgentUrgency01 > 0.85f && q.engaged,
                    new String[] {"I can't keep working, I have to eat.", "My hands are shaking from hunger..."}),
            new SpeechRule(99, 0.7f, q -> q.urgentNeed == NeedType.HUNGER && q.urgentUrgency01 > 0.85f,
                    new String[] {"My hands are shaking from hunger...", "I need to find food, and soon."}),
            new SpeechRule(90, 0.6f, q -> q.goalType == Goal.Type.BUILD && q.engaged && q.dominant == Emotion.JOY
                    && q.dominantIntensity > 0.5f,
                    new String[] {"There's real satisfaction in this %goal%.", "This %goal% is good, honest work."}),
            new SpeechRule(80, 0.6f, q -> q.engaged && q.bestSkillLevel > 0.8f && goalMatchesSkill(q.goalType, q.bestSkill),
                    new String[] {"A %tier% %crafter% never tires of this.", "Years at this, and my hands still like the work.", "Not many left who can do this properly."}),
            new SpeechRule(70, 0.6f, q -> q.engaged && q.urgentNeed == NeedType.SOCIAL && q.urgentUrgency01 > 0.4f,
                    new String[] {"Working alone again... wish someone would stop by.", "Quiet work. I miss the company."}),
            new SpeechRule(60, 0.5f, q -> q.marriage == FamilySystem.MarriageState.MARRIED && !q.hasChildren && q.dominant == Emotion.JOY,
                    new String[] {"Even a hard day's %goal% feels light, married as I am."}),
            new SpeechRule(50, 0.5f, q -> !q.engaged && q.neuroticism > 0.7f && q.dominant == Emotion.FEAR,
                    new String[] {"I should be doing something... why can't I settle?", "My thoughts won't sit still today."})
    };

    /**
     * Each rule needs a dead name. The three stage-specific rules (78 to 76) sort ahead of the
     * generic 75. The generic rule is therefore reached only when the grief stage is one they do
     * not name, when the stage is null, or when their rolls fail.
     */
    private static final SpeechRule[] MEMORY_RULES = {
            new SpeechRule(78, 0.6f, q -> q.deadName != null && (q.griefStage == PsychologySystem.GriefStage.DENIAL
                    || q.griefStage == PsychologySystem.GriefStage.BARGAINING),
                    new String[] {"I keep expecting %deadName% to walk in.", "It still doesn't feel real that %deadName% is gone."}),
            new SpeechRule(77, 0.6f, q -> q.deadName != null && q.griefStage == PsychologySystem.GriefStage.DEPRESSION,
                    new String[] {"The quiet without %deadName% is the hardest part.", "I miss %deadName% more than I can say."}),
            new SpeechRule(76, 0.5f, q -> q.deadName != null && q.griefStage == PsychologySystem.GriefStage.ACCEPTANCE,
                    new String[] {"I think of %deadName% kindly these days.", "%deadName% would have loved a day like this."}),
            new SpeechRule(75, 0.4f, q -> q.deadName != null,
                    new String[] {"I still catch myself looking for %deadName%.", "Funny, the small things that bring %deadName% to mind."})
    };

    /**
     * Pride, class, motto, paranoia and contentment lines. Specificities 40 to 52 place them
     * between the core rules 50 and 60 once RULES is sorted.
     */
    private static final SpeechRule[] IDENTITY_RULES = {
            new SpeechRule(52, 0.45f, q -> q.role != null && q.pride > 0.5f && ROLE_NOUN.containsKey(q.role),
                    new String[] {"Proud to be this village's %role%.", "A good %role% is worth their weight."}),
            new SpeechRule(48, 0.4f, q -> q.socialClassTitle != null && !q.socialClassTitle.isBlank() && q.pride > 0.4f,
                    new String[] {"An honest %class%, that's me.", "I know my place: %class%, and content with it."}),
            new SpeechRule(44, 0.35f, q -> q.ideologyMotto != null && !q.engaged && q.stress < 0.5f,
                    new String[] {"%motto%", "Mark my words. %motto%", "I stand by this: %motto%"}),
            new SpeechRule(42, 0.4f, q -> q.paranoia > 0.6f && !q.engaged,
                    new String[] {"Can't shake the feeling I'm being watched.", "Something's off today. I can feel it."}),
            new SpeechRule(40, 0.3f, q -> !q.engaged && q.morale > 0.6f && q.loneliness < 0.35f,
                    new String[] {"Good people around here. I'm lucky in that.", "A body could do worse than settle here.", "Quiet life, good neighbours. I'll take it."})
    };

    /**
     * The lowest specificities, so a weather or daylight line is tried only after every higher
     * rule has failed to match, failed to fill or failed its roll.
     */
    private static final SpeechRule[] WORLD_RULES = {
            new SpeechRule(32, 0.5f, q -> q.thundering,
                    new String[] {"That thunder rattles me.", "Best stay clear of the open in this."}),
            new SpeechRule(30, 0.45f, q -> q.raining && q.exposedToSky,
                    new String[] {"This rain chills me to the bone.", "Soaked through again.", "Rain's set in for the day."}),
            new SpeechRule(28, 0.4f, q -> !q.isDay && q.exposedToSky,
                    new String[] {"I don't like being caught out past dark.", "The night puts me on edge."}),
            new SpeechRule(26, 0.3f, q -> q.isDay && !q.raining && q.stress < 0.5f,
                    new String[] {"Fine weather for it.", "A good day to be out and about."})
    };

    // All rules, most specific first; evaluateRules takes the first one that matches and fires.
    private static final List<SpeechRule> RULES;
    static {
        // The four rule groups are merged into one list, then reordered, so the order of the
        // arrays above does not matter.
        List<SpeechRule> all = new ArrayList<>();
        Collections.addAll(all, CORE_RULES);
        Collections.addAll(all, MEMORY_RULES);
        Collections.addAll(all, IDENTITY_RULES);
        Collections.addAll(all, WORLD_RULES);
        // The reversed comparator sorts highest specificity first. List.sort is stable, so equal
        // specificities would keep their merge order. Every current value is distinct, giving the
        // order 100, 99, 90, 80, 78, 77, 76, 75, 70, 60, 52, 50, 48, 44, 42, 40, 32, 30, 28, 26.
        all.sort(Comparator.comparingInt(SpeechRule::specificity).reversed());
        // RULES is an immutable copy, so evaluateRules always walks the order checked below.
        RULES = List.copyOf(all);
        // Verifies that the order never rises. A throw here happens during static initialisation,
        // which makes the class fail to load instead of running with misordered rules.
        for (int i = 1; i < RULES.size(); i++) {
            if (RULES.get(i).specificity() > RULES.get(i - 1).specificity()) {
                throw new IllegalStateException("VillagerSpeech.RULES sort failed");
            }
        }
    }

    /**
     * Each call lowers each positive counter by one and stops at zero, so a cooldown of N takes N
     * calls to clear.
     */
    public void tick() {
        if (cooldownTicks > 0) cooldownTicks--;
        if (importantCooldownTicks > 0) importantCooldownTicks--;
    }

    /**
     * Reports only the regular cooldown. An important say() can still succeed while this is false,
     * if importantCooldownTicks is zero.
     */
    public boolean readyToSpeak() {
        return cooldownTicks <= 0;
    }

    /**
     * Pure cooldown-gate decision: important lines are gated only by the short
     * important cooldown, everything else by the regular speech cooldown.
     */
    static boolean speechBlocked(boolean important, int idleCooldown, int importantCooldown) {
        // Example: important with importantCooldown 0 and idleCooldown 200 is not blocked. The
        // same call made non-important is blocked.
        return important ? importantCooldown > 0 : idleCooldown > 0;
    }

    /**
     * Whether {@code goalType} maps to an activity-chatter quip.
     */
    public static boolean isNarratable(Goal.Type type) {
        // Reports true exactly when sayIntent has a pool for the type. CRAFT reports false.
        return ACTIVITY_PHRASES.containsKey(type);
    }

    /**
     * Public entry point for external speech requests. Subject to the
     * cooldown, freshness and audience gates.
     */
    public boolean say(class_1646 villager, String text, EmotionState emotions) {
        // Delegates with important = false, so the regular cooldown applies.
        return say(villager, text, emotions, false);
    }

    public boolean say(class_1646 villager, String text, EmotionState emotions, boolean important) {
        // Checks run cheapest first. Every rejection before markLine returns false and leaves
        // cooldowns and echo ledgers untouched, so the caller may retry.
        if (speechBlocked(important, cooldownTicks, importantCooldownTicks)) return false;
        if (text == null || text.isEmpty()) return false;
        // Children may not speak adult dialogue; they speak only via their
        // own childUtterance() path in speak().
        if (villager.method_6109()) {
            // With no world, bnow is 0. The halved initial lastBabySuppressLog still lets the
            // first event through.
            long bnow = villager.method_37908() != null ? villager.method_37908().method_8510() : 0L;
            if (bnow - lastBabySuppressLog > 200L) {
                lastBabySuppressLog = bnow;
                Diagnostics.get().event("BABY_SPEECH_SUPPRESSED", villager,
                    "child did not voice an adult line at " + villager.method_24515().method_23854());
            }
            return false;
        }
        // Speech is produced only on a class_3218 world. Any other world reaches the final return
        // false.
        if (villager.method_37908() instanceof class_3218 serverWorld) {
            // When method_6113() reports true, the villager stays silent without using up the line
            // or a cooldown.
            if (villager.method_6113()) return false;
            long now = serverWorld.method_8510();
            // Drop stale / repeated lines BEFORE the audience check.
            if (!lineIsFresh(text, now)) return false;
            // The stale check comes first and the audience check second. Neither changes any
            // state, so an unheard line stays available for a later call.
            if (!hasNearbyListener(serverWorld, villager)) return false;
            // Important lines go out as DRAMA through showSceneBeat. All others go out at SOCIAL
            // priority.
            boolean shown = broadcastSpeech(serverWorld, villager, text,
                    important ? SpeechBubbles.Priority.DRAMA : SpeechBubbles.Priority.SOCIAL);
            // Particles and the voice sound follow only a bubble that was actually shown.
            if (shown) {
                showEmotionParticles(serverWorld, villager, emotions);
                playVoice(serverWorld, villager, emotions);
            }
            // Recording the line and setting the cooldowns run even when the bubble was refused. A
            // heard but unshown line still uses up its text and the cooldown.
            markLine(text, now);
            if (important) {
                // The short important gate rearms to 30 ticks.
                importantCooldownTicks = IMPORTANT_COOLDOWN;
                // Never shorten an established conversation cooldown.
                cooldownTicks = Math.max(cooldownTicks, SPEECH_COOLDOWN_MIN);
            } else {
                // A regular line resets the cooldown to a random 80 to 299 ticks, even if a longer
                // one was running.
                cooldownTicks = SPEECH_COOLDOWN_MIN + random.nextInt(SPEECH_COOLDOWN_MAX - SPEECH_COOLDOWN_MIN);
            }
            return true;
        }
        return false;
    }

    /**
     * Speak a quip about the given activity. Cooldown and gates live inside
     * say(). Returns false when blocked or when the activity has no phrases.
     */
    public boolean sayIntent(class_1646 villager, Goal.Type goalType, EmotionState emotions) {
        // A goal type with no pool returns false before say() is reached, so nothing is logged or
        // cooled down.
        String[] phrases = ACTIVITY_PHRASES.get(goalType);
        if (phrases == null || phrases.length == 0) return false;
        return say(villager, phrases[random.nextInt(phrases.length)], emotions);
    }

    /**
     * Death reaction line: grieving villagers use the mourning phrases, the
     * others a cold line. Routed through say() as an important line.
     */
    public boolean sayDeathReaction(class_1646 villager, boolean grieving, EmotionState emotions) {
        // Grieving villagers draw from the MOURN activity pool and the rest from COLD_DEATH.
        String[] pool = grieving
            ? ACTIVITY_PHRASES.get(Goal.Type.MOURN) : COLD_DEATH;
        if (pool == null || pool.length == 0) return false;
        // Sent as important, so a death reaction is blocked only by the 30-tick important
        // cooldown.
        return say(villager, pool[random.nextInt(pool.length)], emotions, true);
    }

    /**
     * Rejection line when a courtship fails: hurt or bitter. Routed through
     * say() (cooldown + gates), not forced.
     */
    public boolean sayRejection(class_1646 villager, boolean bitter, EmotionState emotions) {
        // Goes through the regular cooldown, so a rejection during cooldown stays silent and
        // returns false.
        String[] pool = bitter ? BITTER_REJECTION : HEARTBREAK;
        return say(villager, pool[random.nextInt(pool.length)], emotions);
    }

    /**
     * Opening line for a walked-over conversation, warm or neutral.
     */
    public boolean sayMeetGreeting(class_1646 villager, boolean warm, EmotionState emotions) {
        // A regular say(), subject to every gate.
        String[] pool = warm ? MEET_WARM : MEET_NEUTRAL;
        return say(villager, pool[random.nextInt(pool.length)], emotions);
    }

    /**
     * A non-greeting conversation beat. Generic by design, so it fits any
     * subject the pair is on without naming one.
     */
    public boolean sayChatBeat(class_1646 villager, EmotionState emotions) {
        // One uniform pick from CHAT_BEATS, sent as a regular line.
        return say(villager, CHAT_BEATS[random.nextInt(CHAT_BEATS.length)], emotions);
    }

    /**
     * Threat callout. Routed through say() with important=true to bypass
     * the conversation cooldown.
     */
    public boolean sayThreatNoticed(class_1646 villager, EmotionState emotions) {
        // Important, so a callout can follow ordinary chatter without waiting out the regular
        // cooldown.
        return say(villager, THREAT_ALERT[random.nextInt(THREAT_ALERT.length)], emotions, true);
    }

    // Picks uniformly from the child pools that currently apply.
    private String childUtterance(NeedSystem needs, boolean night) {
        // Hunger counts above 0.35 urgency. Null needs means not hungry, so only the anytime lines
        // and night lines remain.
        boolean hungry = needs != null && needs.getUrgency01(NeedType.HUNGER) > 0.35f;
        // The pools are laid end to end as one index space. Example: hungry at night gives n = 10
        // + 3 + 3 = 16.
        int n = CHILD_ANYTIME.length + (hungry ? CHILD_HUNGRY.length : 0) + (night ? CHILD_NIGHT.length : 0);
        // Continuing the example: i = 12 becomes 2 after subtracting the anytime length and
        // selects CHILD_HUNGRY[2].
        int i = random.nextInt(n);
        if (i < CHILD_ANYTIME.length) return CHILD_ANYTIME[i];
        i -= CHILD_ANYTIME.length;
        if (hungry && i < CHILD_HUNGRY.length) return CHILD_HUNGRY[i];
        // The hungry block is skipped only if it was counted. With i = 14, hungry and night: 14 -
        // 10 = 4, which is not below 3, then 4 - 3 = 1 selects CHILD_NIGHT[1]. Without night, n
        // leaves no index able to reach this line.
        if (hungry) i -= CHILD_HUNGRY.length;
        return CHILD_NIGHT[i];
    }

    public void speak(class_1646 villager, EmotionState emotions, Goal currentGoal, NeedSystem needs,
                       Personality personality, SkillSystem skills, FamilySystem family,
                       boolean engaged, String groundedState, PsychologySystem psychology,
                       String deadName, String masterTitle) {
        // Only the regular cooldown gates ambient speech. importantCooldownTicks is never
        // consulted here.
        if (cooldownTicks > 0) return;
        // When method_6113() is true, no roll is made and no state changes.
        if (villager.method_6113()) return;
        if (!(villager.method_37908() instanceof class_3218 serverWorld)) return;
        // Example: extraversion 0.5 and speechFrequency 1.0 give 0.0018 + 0.003 = 0.0048 per call.
        float speechChance = (0.0018f + personality.getExtraversion() * 0.006f) * (float) SapienceConfig.get().speechFrequency;
        // Continuing the example: intensity above 0.5 raises it to 0.012, and a distressed state
        // multiplies again by 3 to 0.036. The two boosts stack.
        if (emotions.getOverallIntensity() > 0.5f) speechChance *= 2.5f;
        if (emotions.isDistressed()) speechChance *= 3.0f;
        // A roll above the chance ends the call with no state change.
        if (random.nextFloat() > speechChance) return;
        // A line nobody can hear is never generated.
        if (!hasNearbyListener(serverWorld, villager)) return;

        // Children go to childUtterance with night = !method_8530() and bypass say(), so the child
        // suppression in say() never applies to this route.
        String utterance = villager.method_6109()
            ? childUtterance(needs, !serverWorld.method_8530())
            : generateUtterance(villager, emotions, currentGoal, needs, personality, skills, family, engaged,
                groundedState, psychology, deadName, masterTitle);
        // Null comes only from generation (for example, every stage failing to produce a line).
        // The call then ends with the cooldown unchanged.
        if (utterance == null) return;

        long now = serverWorld.method_8510();
        // A stale line ends the call without a cooldown, so the villager may roll again on the
        // very next call.
        if (!lineIsFresh(utterance, now)) {
            return;
        }
        // Ambient priority. As in say(), particles and voice follow only a shown bubble.
        boolean shown = broadcastSpeech(serverWorld, villager, utterance, SpeechBubbles.Priority.AMBIENT);
        if (shown) {
            showEmotionParticles(serverWorld, villager, emotions);
            playVoice(serverWorld, villager, emotions);
        }
        // The line is recorded and the cooldown reset even when the bubble was refused.
        markLine(utterance, now);

        // Regular 80 to 299 tick cooldown, as after a non-important say().
        cooldownTicks = SPEECH_COOLDOWN_MIN + random.nextInt(SPEECH_COOLDOWN_MAX - SPEECH_COOLDOWN_MIN);
    }

    // Snapshot of the villager's state that speech rules are matched against.
    static final class SpeechQuery {
        /**
         * The dominant emotion, or null, with its intensity (0 when null).
         */
        Emotion dominant;
        float dominantIntensity;
        Goal.Type goalType;
        boolean engaged;
        /**
         * The most urgent need from getMostUrgent and its getUrgency01 value. The value is 0 when
         * no need is urgent.
         */
        NeedType urgentNeed;
        float urgentUrgency01;
        SkillType bestSkill;
        /**
         * 0 when there is no best skill, which makes the %tier% slot resolve to null.
         */
        float bestSkillLevel;
        FamilySystem.MarriageState marriage;
        /**
         * True only when a family exists with at least one child.
         */
        boolean hasChildren;
        float neuroticism;
        /**
         * Blank titles and names are stored as null, so slot checks and rule predicates only need
         * a null test.
         */
        String masterTitle;
        String socialClassTitle;
        String ideologyMotto;
        VillageManager.VillageRole role;
        /**
         * The psychology fields keep their defaults (null, or 0) when no PsychologySystem is
         * given. Rules that need morale or pride above a threshold then never match.
         */
        PsychologySystem.GriefStage griefStage;
        String deadName;
        float loneliness;
        float stress;
        float morale;
        float pride;
        float paranoia;
        /**
         * World flags are read from the villager's own world when the snapshot is built.
         */
        boolean isDay;
        boolean raining;
        boolean thundering;
        boolean exposedToSky;
        String biomePath;
        /**
         * Holds the least significant bits of the villager's method_5667 id.
         */
        long voiceSeed;
    }

    /**
     * specificity orders RULES. emitChance is the probability that a matched and filled line is
     * returned. lines holds the %slot% templates.
     */
    private record SpeechRule(int specificity, float emitChance, Predicate<SpeechQuery> when, String[] lines) {}

    /**
     * Returns the text that replaces one %key%. Null or blank means the template cannot be
     * completed.
     */
    private interface Slot {
        String resolve(SpeechQuery query);
    }

    /**
     * Returns a new mutable list in RULES order. Duplicates are kept, so a line shared by two
     * rules appears twice.
     */
    static List<String> allRuleLines() {
        List<String> out = new ArrayList<>();
        for (SpeechRule r : RULES) {
            Collections.addAll(out, r.lines());
        }
        return out;
    }

    /**
     * Returns the key set of an immutable map, so callers cannot add or remove slots through it.
     */
    static Set<String> slotKeys() {
        return SLOTS.keySet();
    }

    /**
     * Pairs the five work goals with their matching skills. Any other goal, or a null argument, is
     * false, which keeps rule 80 from praising unrelated work.
     */
    private static boolean goalMatchesSkill(Goal.Type g, SkillType s) {
        if (g == null || s == null) return false;
        return switch (g) {
            case FARM -> s == SkillType.FARMING;
            case MINE -> s == SkillType.MINING;
            case CHOP_WOOD -> s == SkillType.WOODCUTTING;
            case BUILD -> s == SkillType.BUILDING;
            case CRAFT -> s == SkillType.CRAFTING;
            default -> false;
        };
    }

    /**
     * emotions, needs, personality, skills and the villager's world are dereferenced directly and
     * must not be null. family and psychology may be null.
     */
    private SpeechQuery buildQuery(class_1646 villager, EmotionState emotions, Goal currentGoal, NeedSystem needs,
                                   Personality personality, SkillSystem skills, FamilySystem family, boolean engaged,
                                   PsychologySystem psychology, String deadName, String masterTitle) {
        SpeechQuery q = new SpeechQuery();
        q.dominant = emotions.getDominantEmotion();
        // Intensity is read only for a non-null dominant emotion, otherwise it is 0.
        q.dominantIntensity = q.dominant != null ? emotions.getIntensity(q.dominant) : 0f;
        q.goalType = currentGoal != null ? currentGoal.getType() : null;
        q.engaged = engaged;
        q.urgentNeed = needs.getMostUrgent();
        q.urgentUrgency01 = q.urgentNeed != null ? needs.getUrgency01(q.urgentNeed) : 0f;
        q.bestSkill = skills.getBestSkill();
        q.bestSkillLevel = q.bestSkill != null ? skills.getLevel(q.bestSkill) : 0f;
        q.marriage = family != null ? family.getMarriageState() : null;
        // Married with no children is the state rule 60 checks.
        q.hasChildren = family != null && !family.getChildren().isEmpty();
        q.neuroticism = personality.getNeuroticism();
        q.deadName = deadName != null && !deadName.isBlank() ? deadName : null;
        q.masterTitle = masterTitle != null && !masterTitle.isBlank() ? masterTitle : null;
        if (psychology != null) {
            q.griefStage = psychology.getGriefStage();
            q.loneliness = psychology.getLoneliness();
            q.stress = psychology.getStress();
            q.morale = psychology.getMorale();
            q.pride = psychology.getPride();
            q.paranoia = psychology.getParanoia();
            PsychologySystem.Ideology ideo = psychology.getIdeology();
            q.ideologyMotto = ideo != null ? ideo.motto : null;
        }
        // Role and social class come from the VillageManager and SocietySystem singletons, looked
        // up by the villager's method_5667 id.
        q.role = VillageManager.getInstance().getRole(villager.method_5667());
        SocietySystem.SocialClass sc = SocietySystem.getInstance().getSocialClass(villager.method_5667());
        q.socialClassTitle = sc != null ? sc.title : null;
        // Weather, daylight and sky exposure are read live, so WORLD_RULES react to the current
        // world state.
        class_1937 w = villager.method_37908();
        q.isDay = w.method_8530();
        q.raining = w.method_8419();
        q.thundering = w.method_8546();
        // Sky exposure is tested at the villager's block position (method_24515).
        q.exposedToSky = w.method_8311(villager.method_24515());
        q.voiceSeed = villager.method_5667().getLeastSignificantBits();
        return q;
    }

    /**
     * Walks RULES highest specificity first. Example: an engaged villager with hunger urgency 0.9
     * matches rule 100. If its 0.7 roll fails, the loop goes on to 99, then to lower rules, and
     * returns null only if none emits.
     */
    String evaluateRules(SpeechQuery q) {
        for (SpeechRule rule : RULES) {
            if (!rule.when().test(q)) continue;
            // The template is chosen and filled before the roll, so each matching rule uses random
            // draws even when it ends up silent.
            String line = fill(rule.lines()[random.nextInt(rule.lines().length)], q);
            // A failed fill and a failed roll both skip to the next rule. Neither one stops the
            // search.
            if (line == null || !(random.nextFloat() < rule.emitChance())) continue;
            return line;
        }
        return null;
    }

    // Replaces %slot% tokens; returns null if a slot is unknown or has no value.
    private String fill(String template, SpeechQuery q) {
        // Templates without any '%' are returned unchanged, without building a string.
        if (template.indexOf('%') < 0) return template;
        StringBuilder out = new StringBuilder(template.length() + 16);
        int i = 0;
        while (i < template.length()) {
            char c = template.charAt(i);
            if (c != '%') {
                out.append(c);
                i++;
                continue;
            }
            // A '%' with no closing partner is copied literally along with the rest of the text,
            // and no slot is looked up.
            int end = template.indexOf('%', i + 1);
            if (end < 0) {
                out.append(template, i, template.length());
                break;
            }
            String token = template.substring(i + 1, end);
            Slot slot = SLOTS.get(token);
            // An unknown key drops the whole line instead of leaving a raw %token%.
            if (slot == null) return null;
            String v = slot.resolve(q);
            // Example: "A %tier% %crafter% ..." with bestSkillLevel 0 makes %tier% null, so rule
            // 80's line is dropped and evaluateRules moves on.
            if (v == null || v.isBlank()) return null;
            out.append(v);
            // Resolved text is appended and never rescanned, so a '%' inside a motto or name
            // cannot start a new token.
            i = end + 1;
        }
        return out.toString();
    }

    private String generateUtterance(class_1646 villager, EmotionState emotions, Goal currentGoal, NeedSystem needs,
                                     Personality personality, SkillSystem skills, FamilySystem family, boolean engaged,
                                     String groundedState, PsychologySystem psychology, String deadName,
                                     String masterTitle) {
        // Rules take precedence. The later stages run only when no rule emitted a line.
        String ruled = evaluateRules(buildQuery(villager, emotions, currentGoal, needs, personality, skills, family,
                engaged, psychology, deadName, masterTitle));
        if (ruled != null) return ruled;

        Emotion.CompoundEmotion compound = emotions.getCompoundEmotion();
        // Only half the calls with a compound emotion use it. The other half skip straight to the
        // plain dominant-emotion stage.
        if (compound != null && random.nextFloat() < 0.5f) {
            String[] phrases = COMPOUND_PHRASES.get(compound);
            if (phrases != null) return phrases[random.nextInt(phrases.length)];
        }
        Emotion dominant = emotions.getDominantEmotion();
        // The intensity must exceed 0.5, and then a separate 70% roll decides whether an emotion
        // line is used.
        if (dominant != null && emotions.getIntensity(dominant) > 0.5f) {
            String[] phrases = EMOTION_PHRASES.get(dominant);
            if (phrases != null && random.nextFloat() < 0.7f) return phrases[random.nextInt(phrases.length)];
        }
        // Activity chatter needs the engaged flag, a current goal and a 60% roll. Goals without a
        // pool fall through.
        if (engaged && currentGoal != null && random.nextFloat() < 0.6f) {
            String[] phrases = ACTIVITY_PHRASES.get(currentGoal.getType());
            if (phrases != null) return phrases[random.nextInt(phrases.length)];
        }
        // This stage reads getUrgency, not the getUrgency01 used elsewhere, against a threshold of
        // 0.6.
        NeedType urgent = needs.getMostUrgent();
        if (urgent != null && needs.getUrgency(urgent) > 0.6f) {
            return generateNeedSpeech(urgent);
        }
        // Skill pride is a 12% roll, then needs a best-skill level above 0.5.
        if (random.nextFloat() < 0.12f) {
            SkillType best = skills.getBestSkill();
            if (skills.getLevel(best) > 0.5f) {
                return generateSkillPride(best, skills.getLevel(best));
            }
        }
        // Family talk needs a FamilySystem and an 18% roll. Personality chat is the last resort
        // and always returns a line.
        if (family != null && random.nextFloat() < 0.18f) {
            return generateFamilySpeech(family);
        }
        return generatePersonalityChat(personality, villager.method_37908().method_8530());
    }

    private String generateNeedSpeech(NeedType need) {
        // This switch expression has no default, so it compiles only while it covers every
        // NeedType constant. Adding a need means adding a case here.
        return switch (need) {
            case HUNGER -> pick("I'm starving!", "Need food... now.", "My stomach is eating itself.",
                    "When was the last time I ate?", "Food... please...");
            case REST -> pick("I can't... keep... eyes... open...", "I desperately need sleep.", "Running on empty here.",
                    "Is it bedtime yet?");
            case SAFETY -> pick("This place isn't safe.", "We need better defenses.", "I keep looking over my shoulder.",
                    "Someone help, I'm scared.");
            case SOCIAL -> pick("It's so lonely...", "Does anyone want to talk?", "I miss having friends around.",
                    "Hello? Anyone out there?");
            case PURPOSE -> pick("I need something meaningful to do.", "What's my purpose?", "I feel so useless right now.",
                    "Give me a task, anything!");
            case COMFORT -> pick("I wish I had a warm bed.", "This place is uncomfortable.",
                    "Home sweet home... if only I had one.", "I need shelter.");
            case CURIOSITY -> pick("There MUST be more to discover!", "I'm bored out of my mind.",
                    "The same routine every day...", "I need an adventure!");
        };
    }

    private String generateSkillPride(SkillType skill, float level) {
        // The same tier bands as the %tier% slot. Example: 0.85 gives "master", 0.7 gives
        // "expert", 0.55 gives "skilled".
        String tier = level > 0.8f ? "master" : level > 0.6f ? "expert" : "skilled";
        return switch (skill) {
            case FARMING -> "I'm quite the " + tier + " farmer, if I do say so myself!";
            case MINING -> "These mines hold no secrets from a " + tier + " miner like me!";
            case COMBAT -> "I've become a " + tier + " warrior through many battles.";
            case BUILDING -> "As a " + tier + " builder, I take pride in every structure.";
            case WOODCUTTING -> "Nobody chops wood like this " + tier + " lumberjack!";
            case TRADING -> "As a " + tier + " trader, I always get the best deals.";
            case COOKING -> "My cooking has reached " + tier + " level! Taste for yourself!";
            // Skills without their own line, such as CRAFTING, share this generic boast.
            default -> "I've been practicing hard and it shows!";
        };
    }

    private String generateFamilySpeech(FamilySystem family) {
        // Any marriage state other than courting, engaged or married uses the single-villager
        // lines.
        return switch (family.getMarriageState()) {
            case COURTING -> pick("I think I'm falling in love...", "They're so wonderful.",
                    "*daydreams about someone special*", "My heart belongs to another.");
            case ENGAGED -> pick("We're getting married!", "I can't wait for the wedding!",
                    "I'm the happiest villager alive!", "Have you heard? I'm engaged!");
            case MARRIED -> family.getChildren().isEmpty()
                    ? pick("Married life is wonderful.", "I love coming home to my partner.",
                        "We're thinking about starting a family.", "My spouse is my everything.")
                    : pick("The children are growing so fast!", "Being a parent is exhausting but worth it.",
                        "I'd do anything for my family.", "My kids make me so proud!", "Family is everything.",
                        "Home is where my family is.");
            default -> pick("Maybe someday I'll find someone special.", "Love will find me when the time is right.",
                    "I see couples and wonder...");
        };
    }

    private String generatePersonalityChat(Personality p, boolean day) {
        // At night only neuroticism above 0.7 changes the pool. Extraversion and openness are not
        // consulted.
        if (!day) {
            if (p.getNeuroticism() > 0.7f) return pick(HIGH_NEUROTICISM_IDLE);
            return pick("...", "Hmm.", "It's late.", "Quiet, tonight.", "I should turn in soon.",
                    "The day got away from me.");
        }
        // By day the checks run in order and the first threshold met wins. Example: extraversion
        // 0.5 with openness 0.8 reaches the openness pool.
        if (p.getExtraversion() > 0.7f) return pick(EXTROVERT_IDLE);
        if (p.getExtraversion() < 0.3f) return pick(INTROVERT_IDLE);
        if (p.getOpenness() > 0.7f) return pick(HIGH_OPENNESS_IDLE);
        if (p.getNeuroticism() > 0.7f) return pick(HIGH_NEUROTICISM_IDLE);
        return pick("...", "Hmm.", "Nice weather.", "Another day in the village.", "I wonder what's for dinner.",
                "Life goes on.", "Things could be worse.", "Things could be better, too.");
    }

    public String generateGreeting(Relationship relationship, Personality personality, boolean atNight) {
        // Strangers and barely-known faces get the neutral greeting.
        if (relationship == null || relationship.getFamiliarity() < 0.1f) {
            return greet(GREETINGS_NEUTRAL, GREETINGS_NEUTRAL_NIGHT, atNight);
        }
        // Partner status outranks disposition, so a partner with negative disposition still gets a
        // romantic greeting.
        if (relationship.getType() == Relationship.Type.ROMANTIC_PARTNER) {
            return greet(GREETINGS_ROMANTIC, GREETINGS_ROMANTIC_NIGHT, atNight);
        }
        if (relationship.getOverallDisposition() > 0.4f) {
            return greet(GREETINGS_FRIEND, GREETINGS_FRIEND_NIGHT, atNight);
        }
        // A disposition from -0.2 to 0.4 inclusive falls through to the neutral greeting.
        if (relationship.getOverallDisposition() < -0.2f) {
            return greet(GREETINGS_HOSTILE, GREETINGS_HOSTILE_NIGHT, atNight);
        }
        return greet(GREETINGS_NEUTRAL, GREETINGS_NEUTRAL_NIGHT, atNight);
    }

    // At night the night lines join the base pool.
    private String greet(String[] base, String[] nightExtra, boolean atNight) {
        // Example: 8 friend lines plus 4 night lines give indices 0 to 11, and i = 9 selects
        // nightExtra[1]. A null or empty night pool gives a plain day pick.
        if (atNight && nightExtra != null && nightExtra.length != 0) {
            int i = random.nextInt(base.length + nightExtra.length);
            return i < base.length ? base[i] : nightExtra[i - base.length];
        }
        return pick(base);
    }

    public String generateRecognition(Relationship relationship, Personality personality, String playerName,
                                      boolean atNight) {
        // relationship is dereferenced here and must not be null. The thresholds match
        // generateGreeting's friend and hostile bands.
        float d = relationship.getOverallDisposition();
        if (d > 0.4f) {
            return atNight
                    ? pick(playerName + "! Out so late?", "Even at this hour, good to see you, " + playerName + ".",
                        "It's been too long, " + playerName + ". Mind the dark out there.")
                    : pick(playerName + "! You came back!", "It's been too long, " + playerName + ".",
                        "There you are. I'd started to wonder where you'd gone.",
                        "Welcome back, friend. Good to see you again.");
        }
        if (d < -0.2f) {
            // Hostile recognition lines never use playerName, unlike the friendly and neutral
            // ones.
            return pick("You're back. I haven't forgotten.", "Didn't expect to see you again.",
                    "So you've returned. Keep your distance.");
        }
        return pick(playerName + ", wasn't it? It's been a while.", "I remember you. It's been some time.",
                "Back again, after all this time.");
    }

    /**
     * Shows the line as a speech bubble; display time scales with text length.
     * Returns whether the bubble was shown.
     */
    private boolean broadcastSpeech(class_3218 world, class_1646 villager, String text, SpeechBubbles.Priority priority) {
        // Duration is 45 + 3 ticks per character, clamped to 60 to 170. Examples: 5 characters
        // gives 60, 20 gives 105, and 50 would give 195, which is capped at 170.
        int duration = Math.max(60, Math.min(170, 45 + text.length() * 3));
        return priority == SpeechBubbles.Priority.DRAMA
                ? SpeechBubbles.showSceneBeat(world, villager, text, duration)
                : SpeechBubbles.show(world, villager, text, duration, priority);
    }

    /** Whether any player is within the configured speech radius. */
    private boolean hasNearbyListener(class_3218 world, class_1646 villager) {
        // The radius is read from config on every call, so a config change applies to the next
        // line.
        double radius = SapienceConfig.get().speechRadius;
        for (class_3222 p : world.method_18456()) {
            // The first player whose method_5739 value is strictly below the radius ends the scan.
            // A player exactly at the radius does not count.
            if (p.method_5739(villager) < radius) return true;
        }
        return false;
    }

    public void showEmotionParticles(class_3218 world, class_1646 villager, EmotionState emotions) {
        Emotion dominant = emotions.getDominantEmotion();
        // No particles below 0.55 intensity, or with no dominant emotion.
        if (dominant == null || emotions.getIntensity(dominant) < 0.55f) return;

        double x = villager.method_23317();
        // The particles spawn 0.3 above the villager's height (method_17682) measured from its
        // base.
        double y = villager.method_23318() + villager.method_17682() + 0.3;
        double z = villager.method_23321();

        class_2394 visualParticle;
        switch (dominant) {
            case JOY -> visualParticle = class_2398.field_11211;
            case TRUST -> visualParticle = class_2398.field_11201;
            case ANGER, DISGUST -> visualParticle = class_2398.field_11231;
            case SADNESS -> visualParticle = class_2398.field_18306;
            // Emotions other than the five mapped ones return without particles.
            default -> { return; }
        }

        // One particle, or two above 0.8 intensity.
        int count = emotions.getIntensity(dominant) > 0.8f ? 2 : 1;
        world.method_65096(visualParticle, x, y, z, count, 0.2, 0.2, 0.2, 0.0);
    }

    /**
     * options must not be empty, because Random.nextInt(0) throws IllegalArgumentException.
     */
    private String pick(String... options) {
        return options[random.nextInt(options.length)];
    }

    public void playVoice(class_3218 world, class_1646 villager, EmotionState emotions) {
        Emotion dominant = emotions.getDominantEmotion();
        float intensity = dominant != null ? emotions.getIntensity(dominant) : 0f;
        class_3414 sound = class_3417.field_15175; // neutral ambient "hm"
        float shift = 0f;
        // At or below 0.45 intensity, or with no dominant emotion, the neutral sound plays with no
        // shift. Emotions missing from the switch keep those defaults as well.
        if (dominant != null && intensity > 0.45f) {
            float s = intensity; // scale the shift with how strongly they feel it
            switch (dominant) {
                case JOY, TRUST, ANTICIPATION -> { sound = class_3417.field_14815; shift = 0.22f * s; } // bright, up
                case ANGER, DISGUST            -> { sound = class_3417.field_15008; shift = -0.20f * s; } // guttural, down
                case SADNESS, FEAR             -> { sound = class_3417.field_15008; shift = -0.28f * s; } // low mute
                case SURPRISE                  -> { sound = class_3417.field_14815; shift = 0.30f * s; } // high yelp
            }
        }
        // a stable per-villager timbre so the voices differ, not just the affect.
        float timbre = ((villager.method_5667().hashCode() & 0xFF) / 255f - 0.5f) * 0.20f;
        // Example: JOY at 0.9 gives shift 0.198. With timbre 0.05 the pitch is 1.248, which lies
        // inside the 0.6 to 1.6 clamp.
        float pitch = Math.max(0.6f, Math.min(1.6f, 1.0f + shift + timbre));
        world.method_43128(null, villager.method_23317(), villager.method_23318(), villager.method_23321(),
                sound, class_3419.field_15254, 0.9f, pitch);
    }
}
