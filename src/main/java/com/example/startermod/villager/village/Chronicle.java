/*
 * Keeps a bounded, in-memory list of village events in insertion order and turns it into display
 * lines, per-villager histories, daily counts and a persistence form. Each record call stamps the
 * entry with the current day from VillageManager, drops it if it matches the last entry exactly,
 * appends it and trims the oldest entries once MAX_ENTRIES is exceeded. encode and decode turn
 * each entry into one string and back; encodedForPersistence and load use them, and decode also
 * accepts free-form lines, with or without a "Day N: " prefix. All state is a single static list,
 * so every caller reads and writes the same log.
 */
package com.example.startermod.villager.village;

import com.example.startermod.StarterMod;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The village chronicle: an append-only log of notable events, bounded to
 * {@code MAX_ENTRIES} and persisted with the civilization state.
 */
public final class Chronicle {

    private Chronicle() {}

    /**
     * Upper bound on kept entries; the 121st record removes the oldest entry at index 0.
     */
    private static final int MAX_ENTRIES = 120;
    private static final List<ChronicleEntry> ENTRIES = new ArrayList<>();
    /**
     * Control character 31 is the field separator in encoded lines, so ids, numbers and category
     * names never contain it.
     */
    private static final char US = (char) 31;

    public enum Category {
        UNKNOWN, BIRTH, DEATH, MARRIAGE, ROMANTIC_REJECTION, ELECTION, COUP,
        PLOT_DISCOVERED, FOUNDING, BATTLE, PERSONALITY_SHIFT, REACTION_DIVERGENCE,
        BOND, DEED
    }

    /**
     * An actor or target id that is absent is stored as an empty string, never as null; a day of
     * -1 marks an entry with no known day.
     */
    public record ChronicleEntry(int day, Category category,
                                 String actorId, String targetId,
                                 int valence, String text) {
        /**
         * A negative day renders the bare text, so a decoded line with no day shows without any
         * "Day" prefix.
         */
        public String render() { return day < 0 ? text : "Day " + day + ": " + text; }
        public boolean involves(String id) {
            return id != null && !id.isEmpty()
                    && (id.equals(actorId) || id.equals(targetId));
        }
    }

    // UUID to id string; null becomes empty.
    private static String uid(UUID u) { return u == null ? "" : u.toString(); }

    /**
     * Free-form record with no category, no actor or target, and zero valence.
     */
    public static void record(String text) {
        record(Category.UNKNOWN, "", "", 0, text);
    }

    /**
     * The name of a villager taken from the most recent DEATH entry about them:
     * the text before the first known death phrase. Null if there is no such
     * entry or no phrase matches.
     */
    public static String diedName(UUID deadId) {
        // Scans from the newest entry back, so the latest matching DEATH entry wins; only the
        // actor id is checked, not the target.
        if (deadId == null) return null;
        String id = deadId.toString();
        for (int i = ENTRIES.size() - 1; i >= 0; i--) {
            ChronicleEntry e = ENTRIES.get(i);
            if (e.category() != Category.DEATH || !id.equals(e.actorId())) continue;
            // Removes each § and the character after it, so colour codes don't end up in the
            // returned name.
            String text = e.text()
                    .replaceAll("§.", "").trim();
            int first = -1;
            // For "Bob was slain by a zombie" the earliest cut is " was " at index 3, giving
            // "Bob".
            for (String cut : new String[]{" was ", " burned ", " drowned",
                    " fell ", " starved", " froze ", " has died"}) {
                int at = text.indexOf(cut);
                // Requiring at > 0 rejects a phrase at the very start, which would leave an empty
                // name.
                if (at > 0 && (first < 0 || at < first)) first = at;
            }
            // Only the newest DEATH entry for this id is examined; if it has no matching phrase,
            // older entries are not tried.
            return first > 0 ? text.substring(0, first).trim() : null;
        }
        return null;
    }

    /** How many entries of this category were recorded today. */
    public static int countToday(Category category) {
        // Compares against the day the VillageManager reports now, so the count resets when that
        // day advances.
        int day = VillageManager.getInstance().getDayAge();
        int n = 0;
        for (ChronicleEntry e : ENTRIES) {
            if (e.day() == day && e.category() == category) n++;
        }
        return n;
    }

    public static void record(Category category, UUID actor, UUID target, int valence, String text) {
        record(category, uid(actor), uid(target), valence, text);
    }

    public static void record(Category category, String actorId, String targetId, int valence, String text) {
        // Null or empty text records nothing, and no day lookup happens.
        if (text == null || text.isEmpty()) return;
        int day = VillageManager.getInstance().getDayAge();
        // Null category becomes UNKNOWN and null ids become empty strings, so encode never writes
        // "null".
        ChronicleEntry entry = new ChronicleEntry(
            day,
            category == null ? Category.UNKNOWN : category,
            actorId == null ? "" : actorId,
            targetId == null ? "" : targetId,
            valence,
            text);
        // Drop an entry identical to the previous one.
        if (!ENTRIES.isEmpty() && encode(ENTRIES.get(ENTRIES.size() - 1)).equals(encode(entry))) return;
        // Consecutive duplicates are dropped only when day, category, ids, valence and text all
        // match; the same text on a later day is kept.
        ENTRIES.add(entry);
        while (ENTRIES.size() > MAX_ENTRIES) ENTRIES.remove(0);
        StarterMod.LOGGER.info("[Chronicle] {}", text);
    }

    /** Most recent N lines, oldest first. */
    public static List<String> recent(int n) {
        // When n is zero or larger than the log, the result is empty or the whole log
        // respectively.
        int from = Math.max(0, ENTRIES.size() - n);
        List<String> out = new ArrayList<>();
        for (int i = from; i < ENTRIES.size(); i++) out.add(ENTRIES.get(i).render());
        return out;
    }

    /**
     * Matches entries whose actor or target equals this id, then keeps only the last max of them,
     * oldest first; max of zero gives an empty list.
     */
    public static List<ChronicleEntry> forVillager(UUID id, int max) {
        if (id == null) return new ArrayList<>();
        String s = id.toString();
        List<ChronicleEntry> matches = new ArrayList<>();
        for (ChronicleEntry e : ENTRIES) if (e.involves(s)) matches.add(e);
        int from = Math.max(0, matches.size() - max);
        return new ArrayList<>(matches.subList(from, matches.size()));
    }

    public static int size() { return ENTRIES.size(); }

    /** Every recorded line, oldest first. */
    public static List<String> all() {
        List<String> out = new ArrayList<>();
        for (ChronicleEntry e : ENTRIES) out.add(e.render());
        return out;
    }

    public static List<String> encodedForPersistence() {
        List<String> out = new ArrayList<>();
        for (ChronicleEntry e : ENTRIES) out.add(encode(e));
        return out;
    }

    /**
     * Clears first, so a null list leaves the log empty; lines that decode to null are skipped.
     */
    public static void load(List<String> lines) {
        ENTRIES.clear();
        if (lines == null) return;
        for (String line : lines) {
            ChronicleEntry e = decode(line);
            if (e != null) ENTRIES.add(e);
        }
    }

    public static void clear() { ENTRIES.clear(); }

    /** Encodes a structured Chronicle line as day, category, ids, valence, and text. */
    public static String encode(ChronicleEntry e) {
        // Text goes last so that any separator inside it survives decoding, since decode splits
        // into at most six parts.
        return STRUCT_HEAD + e.day() + STRUCT_SEP +
            e.category().name() + STRUCT_SEP +
            e.actorId() + STRUCT_SEP +
            e.targetId() + STRUCT_SEP +
            e.valence() + STRUCT_SEP +
            e.text();
    }

    /**
     * Decodes a Chronicle line. Structured records start with
     * {@code STRUCT_HEAD}; legacy free-form text maps to
     * {@link Category#UNKNOWN} so old worlds still deserialize.
     */
    public static ChronicleEntry decode(String line) {
        if (line == null) return null;
        // Lines without the structured header are taken as free text; "Day 12: Rain fell" becomes
        // day 12 with text "Rain fell", and anything else gets day -1.
        if (!line.startsWith(STRUCT_HEAD)) {
            // Legacy line: take the day from LEGACY_DAY when it matches.
            Matcher m = LEGACY_DAY.matcher(line);
            if (m.find()) {
                return new ChronicleEntry(parseInt(m.group(1), 0),
                    Category.UNKNOWN, "", "", 0, line.substring(m.end()));
            }
            return new ChronicleEntry(-1, Category.UNKNOWN, "", "", 0, line);
        }
        String body = line.substring(STRUCT_HEAD.length());
        // The limit of 6 keeps everything after the fifth separator as text; fewer than six parts
        // means the whole line, header included, becomes the text with day -1.
        String[] parts = body.split(STRUCT_SEP, 6);
        if (parts.length < 6) return new ChronicleEntry(-1, Category.UNKNOWN, "", "", 0, line);
        int day = parseInt(parts[0], 0);
        Category cat;
        // An unknown category name falls back to UNKNOWN instead of rejecting the line.
        try { cat = Category.valueOf(parts[1]); } catch (Exception ignored) { cat = Category.UNKNOWN; }
        String actor = parts[2];
        String target = parts[3];
        int valence = parseInt(parts[4], 0);
        String text = parts[5];
        return new ChronicleEntry(day, cat, actor, target, valence, text);
    }

    /**
     * "S" followed by the separator marks a structured line; a plain legacy line would begin with
     * a printable character.
     */
    private static final String STRUCT_HEAD = "S" + US;
    private static final String STRUCT_SEP = String.valueOf(US);
    private static final Pattern LEGACY_DAY = Pattern.compile("^Day (\\d+): ");

    /**
     * Surrounding whitespace is trimmed; null or non-numeric input returns def.
     */
    private static int parseInt(String s, int def) {
        try { return Integer.parseInt(s.trim()); } catch (Exception e) { return def; }
    }
}
