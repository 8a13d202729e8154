// Stand-in for Minecraft's net.minecraft.util.math.Direction (intermediary class_2350).
package net.minecraft;

/** The six axis directions, in vanilla order (opposites are neighbours: down/up, north/south, west/east). */
public enum class_2350 {
    field_11033("down", 0, -1, 0),
    field_11036("up", 0, 1, 0),
    field_11043("north", 0, 0, -1),
    field_11035("south", 0, 0, 1),
    field_11039("west", -1, 0, 0),
    field_11034("east", 1, 0, 0);

    private final String name;
    private final int dx, dy, dz;

    class_2350(String name, int dx, int dy, int dz) {
        this.name = name;
        this.dx = dx;
        this.dy = dy;
        this.dz = dz;
    }

    /** getOpposite */
    public class_2350 method_10153() { return values()[ordinal() ^ 1]; }

    /** getOffsetX */
    public int method_10148() { return dx; }

    /** getOffsetY */
    public int method_10164() { return dy; }

    /** getOffsetZ */
    public int method_10165() { return dz; }

    @Override
    public String toString() { return name; }
}
