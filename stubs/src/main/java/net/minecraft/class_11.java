// Stand-in for Minecraft's net.minecraft.entity.ai.pathing.Path (intermediary class_11).
package net.minecraft;

/** A planned route; here just its end point and whether it reaches the target. */
public class class_11 {
    final double x, y, z;
    private final boolean reaches;

    class_11(double x, double y, double z, boolean reaches) {
        this.x = x;
        this.y = y;
        this.z = z;
        this.reaches = reaches;
    }

    /** reachesTarget */
    public boolean method_21655() { return reaches; }
}
