// Stand-in for Minecraft's net.minecraft.entity.Entity (intermediary class_1297).
package net.minecraft;

import java.util.LinkedHashSet;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

/** Base entity: identity, position, simple physics, name, tags, tracked data, fire/water state and NBT. */
public abstract class class_1297 {
    private static final AtomicInteger NEXT_ID = new AtomicInteger(1);
    static final double GRAVITY = 0.08;

    private final class_1299<?> type;
    protected class_1937 world;
    private final int id = NEXT_ID.getAndIncrement();
    private UUID uuid = UUID.randomUUID();
    private final class_2945 dataTracker;
    /** Ticks lived. */
    public int field_6012;
    private double x, y, z;
    private float yaw, pitch;
    private class_243 velocity = class_243.field_1353;
    protected boolean onGround;
    protected float fallDistance;
    private boolean removed;
    private boolean sneaking, sprinting;
    private class_2561 customName;
    private boolean customNameVisible;
    private class_4050 pose = class_4050.field_18076;
    private final Set<String> commandTags = new LinkedHashSet<>();
    private int fireTicks;
    private int air = 300;

    protected class_1297(class_1299<?> type, class_1937 world) {
        this.type = type;
        this.world = world;
        // As in vanilla: the tracker is built from what the (overridable) initDataTracker registers.
        class_2945.class_9222 builder = new class_2945.class_9222();
        method_5693(builder);
        this.dataTracker = builder.build();
    }

    /** initDataTracker: subclasses register their tracked data here. */
    protected void method_5693(class_2945.class_9222 builder) {
    }

    // ---- identity ----

    /** getType */
    public class_1299<?> method_5864() { return type; }

    /** getId: the network id, distinct per entity. */
    public int method_5628() { return id; }

    /** getUuid */
    public UUID method_5667() { return uuid; }

    /** getUuidAsString */
    public String method_5845() { return uuid.toString(); }

    /** Host: setUuid (used when an entity is recreated from NBT). */
    public void method_5826(UUID uuid) { this.uuid = uuid; }

    /** getWorld */
    public class_1937 method_37908() { return world; }

    /** getDataTracker */
    public class_2945 method_5841() { return dataTracker; }

    /** getDamageSources */
    public class_8109 method_48923() { return world.method_48963(); }

    // ---- name and tags ----

    /** getCustomName (nullable) */
    public class_2561 method_5797() { return customName; }

    /** setCustomName */
    public void method_5665(class_2561 name) { this.customName = name; }

    /** setCustomNameVisible */
    public void method_5880(boolean visible) { this.customNameVisible = visible; }

    /** getName: the custom name, else the type's name. */
    public class_2561 method_5477() { return customName != null ? customName : type.method_5897(); }

    /** addCommandTag */
    public boolean method_5780(String tag) { return commandTags.size() < 1024 && commandTags.add(tag); }

    /** getCommandTags */
    public Set<String> method_5752() { return commandTags; }

    // ---- position, rotation, velocity ----

    public double method_23317() { return x; }

    public double method_23318() { return y; }

    public double method_23321() { return z; }

    /** getPos */
    public class_243 method_19538() { return new class_243(x, y, z); }

    /** getBlockPos: floor of the position. */
    public class_2338 method_24515() { return class_2338.method_49637(x, y, z); }

    public int method_31477() { return (int) Math.floor(x); }

    public int method_31478() { return (int) Math.floor(y); }

    public int method_31479() { return (int) Math.floor(z); }

    /** getBodyY: y at a fraction of the height. */
    public double method_23323(double heightScale) { return y + method_17682() * heightScale; }

    /** getEyePos */
    public class_243 method_33571() { return new class_243(x, y + eyeHeight(), z); }

    double eyeHeight() { return method_17682() * 0.85; }

    /** getWidth */
    public float method_17681() { return type.width; }

    /** getHeight */
    public float method_17682() { return type.height; }

    /** getBoundingBox: the type's width x height standing on the position. */
    public class_238 method_5829() {
        double hw = method_17681() / 2.0;
        return new class_238(x - hw, y, z - hw, x + hw, y + method_17682(), z + hw);
    }

    /** setPosition */
    public void method_5814(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    /** refreshPositionAndAngles */
    public void method_5808(double x, double y, double z, float yaw, float pitch) {
        method_5814(x, y, z);
        method_36456(yaw);
        method_36457(pitch);
    }

    /** requestTeleport */
    public void method_5859(double x, double y, double z) {
        method_5814(x, y, z);
        fallDistance = 0;
    }

    public float method_36454() { return yaw; }

    public void method_36456(float yaw) { this.yaw = yaw; }

    public float method_36455() { return pitch; }

    public void method_36457(float pitch) { this.pitch = pitch; }

    /** setHeadYaw: nothing here reads a head yaw, so it is not kept. */
    public void method_5847(float headYaw) {
    }

    /** getRotationVec: unit vector the entity faces (yaw 0 = +z). */
    public class_243 method_5828(float tickDelta) {
        // The tickDelta argument is ignored and the current rotation is used. Minecraft
        // interpolates between the previous and the current rotation instead.
        double p = Math.toRadians(pitch), w = Math.toRadians(-yaw);
        return new class_243(Math.sin(w) * Math.cos(p), -Math.sin(p), Math.cos(w) * Math.cos(p));
    }

    public class_243 method_18798() { return velocity; }

    public void method_18799(class_243 v) { this.velocity = v; }

    public void method_18800(double vx, double vy, double vz) { this.velocity = new class_243(vx, vy, vz); }

    /** isOnGround */
    public boolean method_24828() { return onGround; }

    public float method_5739(class_1297 e) { return (float) Math.sqrt(method_5858(e)); }

    public double method_5649(double ox, double oy, double oz) {
        double dx = x - ox, dy = y - oy, dz = z - oz;
        return dx * dx + dy * dy + dz * dz;
    }

    public double method_5707(class_243 v) { return method_5649(v.field_1352, v.field_1351, v.field_1350); }

    public double method_5858(class_1297 e) { return method_5649(e.x, e.y, e.z); }

    // ---- state flags ----

    public boolean method_5715() { return sneaking; }

    /** setSneaking (host: players' sneak key) */
    public void method_5660(boolean sneaking) { this.sneaking = sneaking; }

    public boolean method_5624() { return sprinting; }

    public void method_5728(boolean sprinting) { this.sprinting = sprinting; }

    /** getPose */
    public class_4050 method_18376() { return pose; }

    /** setPose */
    public void method_18380(class_4050 pose) { this.pose = pose; }

    public boolean method_5805() { return !removed; }

    public boolean method_31481() { return removed; }

    /** discard: removes the entity; the world drops it from every query. */
    public void method_31472() { removed = true; }

    public int method_20802() { return fireTicks; }

    public boolean method_5809() { return fireTicks > 0; }

    /** isTouchingWater: water in the block at the feet, at mid-body or at the eyes. */
    public boolean method_5799() {
        // Minecraft measures fluid height over the whole bounding box. Here only three points in
        // the centre column are looked at, so water beside that column does not count.
        return isWater(method_24515()) || isWater(class_2338.method_49637(x, y + method_17682() * 0.5, z)) || method_5869();
    }

    /** isSubmergedInWater: water at eye height. */
    public boolean method_5869() { return isWater(class_2338.method_49637(x, y + eyeHeight(), z)); }

    private boolean isWater(class_2338 pos) {
        return world.method_8316(pos).method_15767(class_3486.field_15517);
    }

    // ---- interaction and damage ----

    /** interact: a player right-clicks this entity. */
    public class_1269 method_5688(class_1657 player, class_1268 hand) { return class_1269.field_5811; }

    /** damage: plain entities (items, displays) ignore it; living entities override. */
    public boolean method_64397(class_3218 world, class_1282 source, float amount) {
        return false;
    }

    /** onKilledOther: told by a victim that this entity killed it; true = nothing special happened. */
    public boolean method_5874(class_3218 world, class_1309 other) { return true; }

    // ---- ticking ----

    /** tick: age, fire/air, AI (living), then movement. */
    public void method_5773() {
        field_6012++;
        baseTick();
        tickAi();
        move();
    }

    /** Fire and drowning; water puts fire out. */
    void baseTick() {
        class_2680 feet = world.method_8320(method_24515());
        if (feet.method_27852(class_2246.field_10164)) {
            fireTicks = Math.max(fireTicks, 300);
            if (field_6012 % 10 == 0) hurtBy("lava", 4);
        } else if (feet.method_27852(class_2246.field_10036) || feet.method_27852(class_2246.field_22089)) {
            fireTicks = Math.max(fireTicks, 160);
            if (field_6012 % 10 == 0) hurtBy("inFire", 1);
        }
        boolean touching = method_5799();
        // Touching water includes water at the eyes, so without the first the second need not be looked at.
        boolean submerged = touching && method_5869();
        if (touching) {
            fireTicks = 0;
        } else if (fireTicks > 0) {
            if (fireTicks % 20 == 0) hurtBy("onFire", 1);
            fireTicks--;
        }
        if (submerged && breathes()) {
            if (--air <= -20) {
                air = 0;
                hurtBy("drown", 2);
            }
        } else {
            air = Math.min(300, air + 4);
        }
    }

    boolean breathes() { return false; }

    private void hurtBy(String name, float amount) {
        if (world instanceof class_3218 sw) method_64397(sw, new class_1282(name, null), amount);
    }

    /** Hook for living entities: death timer, AI and navigation, before movement. */
    void tickAi() {
    }

    /** Whether the entity collides with blocks and falls. */
    boolean hasPhysics() { return true; }

    /**
     * Moves by the velocity: gravity, collisions with solid blocks, a one-block step-up when walking
     * into a block, landing (with fall damage) and friction. Boxes are reduced to the entity's centre
     * column, which is enough for walking about on blocks.
     */
    void move() {
        if (!hasPhysics()) return;
        double vx = velocity.field_1352, vy = velocity.field_1351, vz = velocity.field_1350;
        // A block placed where the feet are pushes the entity up on top of it.
        int feet = (int) Math.floor(y + 1e-6);
        if (blocked(x, feet, z) && !blocked(x, feet + 1, z)) y = feet + 1;
        boolean inWater = method_5799();
        if (inWater) {
            vy = vy * 0.8 - 0.02;
        } else {
            vy = (vy - GRAVITY) * 0.98;
        }
        // Horizontal, one axis at a time so sliding along walls works.
        if (vx != 0 && !tryHorizontal(x + vx, z)) vx = 0;
        if (vz != 0 && !tryHorizontal(x, z + vz)) vz = 0;
        // Vertical.
        double ny = y + vy;
        if (vy < 0) {
            // Land on the first solid block whose top lies between the old and the new height.
            int ground = Integer.MIN_VALUE;
            for (int k = (int) Math.floor(y) - 1; k >= (int) Math.floor(ny); k--) {
                if (blocked(x, k, z)) {
                    ground = k + 1;
                    break;
                }
            }
            if (ground != Integer.MIN_VALUE) {
                landed(ground);
                vy = 0;
            } else {
                y = ny;
                onGround = false;
                if (!inWater) fallDistance -= (float) vy;
                else fallDistance = 0;
            }
        } else {
            int headY = (int) Math.floor(ny + method_17682());
            if (method_17682() > 0 && blocked(x, headY, z)) {
                vy = 0;
            } else {
                y = ny;
                onGround = false;
            }
        }
        double friction = onGround ? 0.546 : (inWater ? 0.8 : 0.91);
        // Like vanilla, tiny leftovers of motion become exactly zero.
        vx = Math.abs(vx * friction) < 0.003 ? 0 : vx * friction;
        vz = Math.abs(vz * friction) < 0.003 ? 0 : vz * friction;
        velocity = new class_243(vx, vy, vz);
    }

    private void landed(double groundY) {
        y = groundY;
        onGround = true;
        if (fallDistance > 3) hurtBy("fall", (float) Math.ceil(fallDistance - 3));
        fallDistance = 0;
    }

    /** Moves horizontally to (nx, nz) unless a wall is in the way; steps up one block when possible. */
    private boolean tryHorizontal(double nx, double nz) {
        int by = (int) Math.floor(y + 1e-6);
        if (!bodyBlocked(nx, by, nz)) {
            x = nx;
            z = nz;
            return true;
        }
        // Any entity on the ground or in water climbs a full block here. In Minecraft an entity
        // steps up only to its step height (0.6 for most mobs), so a full block needs a jump.
        if ((onGround || method_5799()) && !bodyBlocked(nx, by + 1, nz) && !bodyBlocked(x, by + 1, z)) {
            x = nx;
            z = nz;
            y = by + 1;
            return true;
        }
        return false;
    }

    /** Whether the entity's body, standing at block height by, would overlap a solid block. */
    private boolean bodyBlocked(double px, int by, double pz) {
        int top = (int) Math.floor(by + Math.max(method_17682(), 0.1) - 1e-6);
        for (int yy = by; yy <= top; yy++) {
            if (blocked(px, yy, pz)) return true;
        }
        return false;
    }

    private boolean blocked(double px, int by, double pz) {
        class_2338 pos = new class_2338((int) Math.floor(px), by, (int) Math.floor(pz));
        return world.method_8320(pos).collides();
    }

    // ---- NBT ----

    /** writeNbt: position, motion, rotation, UUID, name, tags and fire, then the subclass data. */
    public class_2487 method_5647(class_2487 nbt) {
        nbt.method_10566("Pos", doubles(x, y, z));
        nbt.method_10566("Motion", doubles(velocity.field_1352, velocity.field_1351, velocity.field_1350));
        nbt.method_10548("Yaw", yaw);
        nbt.method_10548("Pitch", pitch);
        nbt.method_10548("FallDistance", fallDistance);
        nbt.method_10569("Fire", fireTicks);
        nbt.method_10569("Air", air);
        nbt.method_10556("OnGround", onGround);
        nbt.method_25927("UUID", uuid);
        // The name is saved as plain text, so its styling is lost on a round trip through readNbt.
        // Minecraft saves the whole text component.
        if (customName != null) nbt.method_10582("CustomName", customName.getString());
        if (customNameVisible) nbt.method_10556("CustomNameVisible", true);
        if (!commandTags.isEmpty()) {
            class_2499 tags = new class_2499();
            for (String t : commandTags) tags.add(new class_2520.Value(class_2520.STRING, t));
            nbt.method_10566("Tags", tags);
        }
        method_5652(nbt);
        return nbt;
    }

    /** readNbt: the inverse of writeNbt; missing keys keep their defaults. */
    public void method_5651(class_2487 nbt) {
        class_2499 pos = nbt.method_10554("Pos", class_2520.DOUBLE);
        if (pos.size() == 3) method_5814(num(pos, 0), num(pos, 1), num(pos, 2));
        class_2499 motion = nbt.method_10554("Motion", class_2520.DOUBLE);
        if (motion.size() == 3) method_18800(num(motion, 0), num(motion, 1), num(motion, 2));
        yaw = nbt.method_10583("Yaw");
        pitch = nbt.method_10583("Pitch");
        fallDistance = nbt.method_10583("FallDistance");
        fireTicks = nbt.method_10550("Fire");
        if (nbt.method_10545("Air")) air = nbt.method_10550("Air");
        onGround = nbt.method_10577("OnGround");
        if (nbt.method_10545("UUID")) uuid = nbt.method_25926("UUID");
        customName = nbt.method_10545("CustomName") ? class_2561.method_43470(nbt.method_10558("CustomName")) : null;
        customNameVisible = nbt.method_10577("CustomNameVisible");
        commandTags.clear();
        for (class_2520 t : nbt.method_10554("Tags", class_2520.STRING)) {
            commandTags.add((String) ((class_2520.Value) t).value());
        }
        method_5749(nbt);
    }

    /** writeCustomDataToNbt: subclass data. */
    public void method_5652(class_2487 nbt) {
    }

    /** readCustomDataFromNbt: subclass data. */
    public void method_5749(class_2487 nbt) {
    }

    /** Host: writeNbt plus the "id" of the type, enough for class_1299.loadEntity to recreate it. */
    public class_2487 saveWithId() {
        class_2487 nbt = new class_2487();
        nbt.method_10582("id", type.getId());
        return method_5647(nbt);
    }

    private static class_2499 doubles(double... values) {
        class_2499 list = new class_2499();
        for (double v : values) list.add(new class_2520.Value(class_2520.DOUBLE, v));
        return list;
    }

    private static double num(class_2499 list, int i) {
        return (Double) ((class_2520.Value) list.get(i)).value();
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "['" + method_5477().getString() + "'/" + id
            + String.format(", x=%.2f, y=%.2f, z=%.2f]", x, y, z);
    }
}
