// Stand-in for Minecraft's net.minecraft.util.math.Vec3d (intermediary class_243).
package net.minecraft;

/** Immutable double 3-vector. */
public class class_243 {
    public static final class_243 field_1353 = new class_243(0, 0, 0);
    public final double field_1352, field_1351, field_1350;

    public class_243(double x, double y, double z) {
        field_1352 = x;
        field_1351 = y;
        field_1350 = z;
    }

    /** ofCenter: the middle of a block. */
    public static class_243 method_24953(class_2382 v) {
        return new class_243(v.x + 0.5, v.y + 0.5, v.z + 0.5);
    }

    /** subtract */
    public class_243 method_1020(class_243 v) {
        return new class_243(field_1352 - v.field_1352, field_1351 - v.field_1351, field_1350 - v.field_1350);
    }

    /** multiply */
    public class_243 method_1021(double f) {
        return new class_243(field_1352 * f, field_1351 * f, field_1350 * f);
    }

    /** dotProduct */
    public double method_1026(class_243 v) {
        return field_1352 * v.field_1352 + field_1351 * v.field_1351 + field_1350 * v.field_1350;
    }

    /** length */
    public double method_1033() { return Math.sqrt(method_1026(this)); }

    /** horizontalLengthSquared */
    public double method_37268() { return field_1352 * field_1352 + field_1350 * field_1350; }

    /** normalize: ZERO for (near) zero vectors, as vanilla. */
    public class_243 method_1029() {
        double d = method_1033();
        return d < 1.0E-5 ? field_1353 : method_1021(1 / d);
    }

    /** squaredDistanceTo */
    public double method_1025(class_243 v) { return method_1020(v).method_1026(method_1020(v)); }

    /** distanceTo */
    public double method_1022(class_243 v) { return Math.sqrt(method_1025(v)); }

    @Override
    public boolean equals(Object o) {
        // Compares with ==, unlike vanilla's Double.compare: 0.0 equals -0.0 here, and NaN never
        // equals itself.
        return o instanceof class_243 v && field_1352 == v.field_1352 && field_1351 == v.field_1351 && field_1350 == v.field_1350;
    }

    @Override
    public int hashCode() {
        return Double.hashCode(field_1352) * 961 + Double.hashCode(field_1351) * 31 + Double.hashCode(field_1350);
    }

    @Override
    public String toString() {
        return "(" + field_1352 + ", " + field_1351 + ", " + field_1350 + ")";
    }
}
