// Stand-in for Minecraft's net.minecraft.entity.ai.pathing.EntityNavigation (intermediary class_1408).
package net.minecraft;

/**
 * Walks a mob in a straight line toward a point or an entity (the entity's physics does the
 * step-ups and stops at walls). Idle once arrived, stopped, or stuck without progress for 20 ticks.
 */
public class class_1408 {
    private static final int STUCK_LIMIT = 20;

    private final class_1308 mob;
    private boolean moving;
    private double tx, ty, tz;
    private class_1297 targetEntity;
    private double speed;
    private double lastX = Double.NaN, lastZ;
    private int stuckTicks;

    class_1408(class_1308 mob) {
        this.mob = mob;
    }

    /** startMovingTo a point; true when a route was started. */
    public boolean method_6337(double x, double y, double z, double speed) {
        targetEntity = null;
        return start(x, y, z, speed);
    }

    /** startMovingTo an entity, following it as it moves. */
    public boolean method_6335(class_1297 entity, double speed) {
        if (entity == null || entity.method_31481()) return false;
        boolean started = start(entity.method_23317(), entity.method_23318(), entity.method_23321(), speed);
        targetEntity = entity;
        return started;
    }

    /** findPathTo an entity; reaches the target unless it is far above or below, or over 128 blocks away. */
    public class_11 method_6349(class_1297 target, int distance) {
        if (target == null) return null;
        boolean reaches = Math.abs(target.method_23318() - mob.method_23318()) < 2.5 && mob.method_5739(target) < 128;
        return new class_11(target.method_23317(), target.method_23318(), target.method_23321(), reaches);
    }

    /** startMovingAlong a path */
    public boolean method_6334(class_11 path, double speed) {
        if (path == null) return false;
        targetEntity = null;
        return start(path.x, path.y, path.z, speed);
    }

    private boolean start(double x, double y, double z, double speed) {
        if (!mob.method_5805()) return false;
        tx = x;
        ty = y;
        tz = z;
        this.speed = speed;
        moving = true;
        stuckTicks = 0;
        lastX = Double.NaN;
        return true;
    }

    /** stop */
    public void method_6340() {
        moving = false;
        targetEntity = null;
    }

    /** isIdle */
    public boolean method_6357() { return !moving; }

    /** One step: sets the mob's horizontal velocity toward the target and faces it. */
    void tick() {
        if (!moving) return;
        if (targetEntity != null) {
            if (!targetEntity.method_5805() || targetEntity.method_37908() != mob.method_37908()) {
                method_6340();
                return;
            }
            tx = targetEntity.method_23317();
            ty = targetEntity.method_23318();
            tz = targetEntity.method_23321();
        }
        double x = mob.method_23317(), z = mob.method_23321();
        double dx = tx - x, dz = tz - z;
        double dist = Math.sqrt(dx * dx + dz * dz);
        double reach = targetEntity != null ? 1.5 : 0.7;
        if (dist < reach && Math.abs(ty - mob.method_23318()) < 1.5) {
            method_6340();
            return;
        }
        // No progress since the last step (a wall, or the target is above/below): give up after a while.
        if (!Double.isNaN(lastX) && Math.abs(x - lastX) + Math.abs(z - lastZ) < 0.01) {
            if (++stuckTicks >= STUCK_LIMIT) {
                method_6340();
                return;
            }
        } else {
            stuckTicks = 0;
        }
        lastX = x;
        lastZ = z;
        if (dist < 1.0E-4) return;
        double step = Math.min(speed * mob.movementSpeed() * 0.5, dist);
        class_243 v = mob.method_18798();
        mob.method_18800(dx / dist * step, v.field_1351, dz / dist * step);
        float yaw = (float) Math.toDegrees(Math.atan2(dz, dx)) - 90f;
        mob.method_36456(yaw);
        mob.method_5847(yaw);
    }
}
