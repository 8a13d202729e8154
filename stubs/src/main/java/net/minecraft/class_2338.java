// Stand-in for Minecraft's net.minecraft.util.math.BlockPos (intermediary class_2338).
package net.minecraft;

/** Block coordinates; immutable except for the nested Mutable. */
public class class_2338 extends class_2382 {
    public static final class_2338 field_10980 = new class_2338(0, 0, 0);

    public class_2338(int x, int y, int z) {
        super(x, y, z);
    }

    /** ofFloored */
    public static class_2338 method_49637(double x, double y, double z) {
        return new class_2338((int) Math.floor(x), (int) Math.floor(y), (int) Math.floor(z));
    }

    /** add */
    public class_2338 method_10069(int dx, int dy, int dz) {
        return new class_2338(x + dx, y + dy, z + dz);
    }

    /** up */
    public class_2338 method_10084() { return method_10069(0, 1, 0); }

    /** up(distance) */
    public class_2338 method_10086(int distance) { return method_10069(0, distance, 0); }

    /** down */
    public class_2338 method_10074() { return method_10069(0, -1, 0); }

    /** east */
    public class_2338 method_10078() { return method_10069(1, 0, 0); }

    /** offset(direction) */
    public class_2338 method_10093(class_2350 d) {
        return method_10069(d.method_10148(), d.method_10164(), d.method_10165());
    }

    /** toImmutable */
    public class_2338 method_10062() { return this; }

    /** asLong: 26 bits x, 26 bits z, 12 bits y, as vanilla packs them. */
    public long method_10063() {
        return ((long) x & 0x3FFFFFF) << 38 | ((long) z & 0x3FFFFFF) << 12 | (y & 0xFFFL);
    }

    /** fromLong: inverse of asLong (sign-extending each field). */
    public static class_2338 method_10092(long packed) {
        return new class_2338((int) (packed >> 38), (int) (packed << 52 >> 52), (int) (packed << 26 >> 38));
    }

    @Override
    public String toString() {
        return "BlockPos" + super.toString();
    }

    /** BlockPos.Mutable: a position that can be moved in place. */
    public static class class_2339 extends class_2338 {
        public class_2339() {
            super(0, 0, 0);
        }

        /** set */
        public class_2339 method_10103(int x, int y, int z) {
            this.x = x;
            this.y = y;
            this.z = z;
            return this;
        }

        @Override
        public class_2338 method_10062() { return new class_2338(x, y, z); }
    }
}
