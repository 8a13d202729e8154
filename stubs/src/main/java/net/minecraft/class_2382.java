// Stand-in for Minecraft's net.minecraft.util.math.Vec3i (intermediary class_2382).
package net.minecraft;

/** Integer 3-vector with value semantics; the base of BlockPos. */
public class class_2382 {
    // package-private so BlockPos.Mutable can move in place
    int x, y, z;

    public class_2382(int x, int y, int z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public int method_10263() { return x; }

    public int method_10264() { return y; }

    public int method_10260() { return z; }

    /** getSquaredDistance: between the two integer corners, as vanilla (no centre offset). */
    public double method_10262(class_2382 v) {
        double dx = (double) x - v.x, dy = (double) y - v.y, dz = (double) z - v.z;
        return dx * dx + dy * dy + dz * dz;
    }

    /** isWithinDistance: strictly closer than distance. */
    public boolean method_19771(class_2382 v, double distance) {
        return method_10262(v) < distance * distance;
    }

    /** toShortString: "x, y, z". */
    public String method_23854() {
        return x + ", " + y + ", " + z;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof class_2382 v && x == v.x && y == v.y && z == v.z;
    }

    @Override
    public int hashCode() {
        return (y + z * 31) * 31 + x;
    }

    @Override
    public String toString() {
        return "{x=" + x + ", y=" + y + ", z=" + z + "}";
    }
}
