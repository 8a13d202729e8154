/*
 * Builds a random name by joining one entry from a first-name pool and one from a surname pool
 * with a single space.
 */
package com.example.startermod.villager;

import java.util.Random;

/** A small fantasy name pool for smart villagers. */
public final class VillagerNames {
    /**
     * The private constructor blocks instantiation, so the class is used only through its static
     * method.
     */
    private VillagerNames() {}

    /**
     * Holds 65 first names, and any entry is as likely as any other.
     */
    private static final String[] FIRST = {
            "Aldric", "Bram", "Cedric", "Dorin", "Edmund", "Falk", "Gareth", "Hale", "Ivo",
            "Joss", "Kell", "Loras", "Merek", "Nolan", "Osric", "Perrin", "Quill", "Roran",
            "Soren", "Tobin", "Ulric", "Varic", "Wystan", "Yorath", "Zane",
            "Aria", "Brynn", "Cora", "Della", "Elsa", "Fern", "Greta", "Hilda", "Isolde",
            "Juna", "Kira", "Lena", "Mira", "Nessa", "Orla", "Petra", "Rosa", "Senna",
            "Thea", "Una", "Vera", "Wrenna", "Yara", "Zelda",
            "Astrid", "Bea", "Clara", "Edda", "Freya", "Gwen", "Hodge", "Magnus", "Otto",
            "Rurik", "Taric", "Wendel", "Alfwin", "Burchard", "Conrad", "Dunstan"
    };

    /**
     * Holds 35 surnames.
     */
    private static final String[] LAST = {
            "Stonebrook", "Thatcher", "Fielding", "Ironhand", "Mossfoot", "Hollowell",
            "Greengrove", "Ashford", "Bramblewood", "Coldwater", "Deepdale", "Emberly",
            "Fairwind", "Goodbarrow", "Hartwell", "Ridgeway", "Underhill", "Westmore",
            "Highmeadow", "Oakenshield", "Riverstone", "Millward", "Brightwater",
            "Thornbury", "Whitlock", "Calloway", "Harrow", "Pennyworth", "Quicksilver",
            "Strongbarrow", "Veil", "Windborn", "Yarrow", "Blackmoor", "Cobblestone"
    };

    /**
     * Picks the two parts independently, giving 65 × 35 = 2275 possible names, so repeats can
     * occur. A Random seeded the same way yields the same name.
     */
    public static String random(Random rng) {
        // nextInt(length) returns a value from 0 to length-1, so entries can be added to either
        // array with no other change.
        return FIRST[rng.nextInt(FIRST.length)] + " " + LAST[rng.nextInt(LAST.length)];
    }
}
