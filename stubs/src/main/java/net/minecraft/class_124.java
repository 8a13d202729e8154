// Stand-in for Minecraft's net.minecraft.util.Formatting (intermediary class_124).
package net.minecraft;

/** Chat colours, with their vanilla names and section-sign codes. */
public enum class_124 {
    field_1074("black", '0'),
    field_1058("dark_blue", '1'),
    field_1077("dark_green", '2'),
    field_1062("dark_aqua", '3'),
    field_1079("dark_red", '4'),
    field_1064("dark_purple", '5'),
    field_1065("gold", '6'),
    field_1080("gray", '7'),
    field_1063("dark_gray", '8'),
    field_1078("blue", '9'),
    field_1060("green", 'a'),
    field_1075("aqua", 'b'),
    field_1061("red", 'c'),
    field_1076("light_purple", 'd'),
    field_1054("yellow", 'e'),
    field_1068("white", 'f');

    private final String name;
    private final char code;

    class_124(String name, char code) {
        this.name = name;
        this.code = code;
    }

    /** getName: lower-case name, e.g. "gray". */
    public String method_537() { return name; }

    /** The formatting code, e.g. "§7", as vanilla's toString. */
    @Override
    public String toString() { return "\u00a7" + code; }
}
