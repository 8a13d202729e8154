// Stand-in for Minecraft's net.minecraft.entity.ai.control.LookControl (intermediary class_1333).
package net.minecraft;

/** Turns a mob's head and body toward a point at once. */
public class class_1333 {
    private final class_1308 mob;

    class_1333(class_1308 mob) {
        this.mob = mob;
    }

    /** lookAt an entity's eyes */
    public void method_6226(class_1297 entity, float maxYawChange, float maxPitchChange) {
        method_6230(entity.method_23317(), entity.method_33571().field_1351, entity.method_23321(), maxYawChange, maxPitchChange);
    }

    /** lookAt a point */
    public void method_6230(double x, double y, double z, float maxYawChange, float maxPitchChange) {
        double dx = x - mob.method_23317(), dy = y - mob.method_33571().field_1351, dz = z - mob.method_23321();
        double flat = Math.sqrt(dx * dx + dz * dz);
        if (flat < 1.0E-6 && Math.abs(dy) < 1.0E-6) return;
        float yaw = (float) Math.toDegrees(Math.atan2(dz, dx)) - 90f;
        mob.method_36456(yaw);
        mob.method_5847(yaw);
        mob.method_36457((float) -Math.toDegrees(Math.atan2(dy, flat)));
    }
}
