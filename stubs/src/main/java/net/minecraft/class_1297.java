// Stand-in for Minecraft's entity (intermediary class_1297): position, box, motion, riding and removal.
package net.minecraft;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;
import standin.GameLog;

/**
 * Imitates an entity that the host places, turns, mounts, removes and ticks itself, recording
 * state in plain fields. Position, box and eye come from the fields and the type's dimensions. One
 * tick advances a passenger to its vehicle's top, and otherwise moves the box against solid blocks
 * axis by axis, y first, then applies gravity and drag.
 */
public class class_1297 {
    private static final AtomicInteger NEXT_ID = new AtomicInteger();

    private final class_1299<?> type;
    private final int id = NEXT_ID.incrementAndGet();
    private final UUID uuid;
    private final class_5819 random;
    private class_1937 world;
    private double x, y, z;
    private float yaw, pitch;
    /** The yaw and pitch at the start of this tick. */
    public float field_5982, field_6004;
    private class_243 velocity = class_243.field_1353;
    /** Set when the velocity was changed from outside and must be sent to clients. */
    public boolean field_6037;
    /** Ticks lived. */
    public int field_6012;
    protected boolean onGround;
    private boolean sneaking;
    protected double fallDistance;
    private class_5529 removalReason;
    private class_5569 changeListener = class_5569.NONE;
    private class_1297 vehicle;
    private final List<class_1297> passengers = new ArrayList<>();

    public class_1297(class_1299<?> type, class_1937 world) {
        this(type, world, null);
    }

    protected class_1297(class_1299<?> type, class_1937 world, UUID uuid) {
        this.type = type;
        this.world = world;
        // Unlike Minecraft, which draws a random UUID and uses an unseeded random, this stub
        // derives both from the id, so the same creation order gives the same UUIDs and random
        // sequences.
        this.uuid = uuid != null ? uuid : UUID.nameUUIDFromBytes(("entity:" + id).getBytes(StandardCharsets.UTF_8));
        this.random = new class_5819(id);
    }

    public int method_5628() {
        return id;
    }

    public UUID method_5667() {
        return uuid;
    }

    public class_1299<?> method_5864() {
        return type;
    }

    public class_5819 method_59922() {
        return random;
    }

    public class_1937 method_73183() {
        return world;
    }

    void setWorld(class_1937 world) {
        this.world = world;
    }

    void setChangeListener(class_5569 listener) {
        this.changeListener = listener;
    }

    public class_243 method_73189() {
        return new class_243(x, y, z);
    }

    public double method_23317() {
        return x;
    }

    public double method_23318() {
        return y;
    }

    public double method_23321() {
        return z;
    }

    public float method_36454() {
        return yaw;
    }

    public float method_36455() {
        return pitch;
    }

    public void method_36456(float yaw) {
        this.yaw = yaw;
    }

    public void method_36457(float pitch) {
        this.pitch = pitch;
    }

    /** The yaw between the start of this tick and now. */
    public float method_5705(float tickDelta) {
        return tickDelta == 1.0F ? yaw : class_3532.method_16439(tickDelta, field_5982, yaw);
    }

    public float method_5695(float tickDelta) {
        return tickDelta == 1.0F ? pitch : class_3532.method_16439(tickDelta, field_6004, pitch);
    }

    /** Turns by a cursor movement: 0.15 degrees a unit, the pitch kept within ±90. */
    public void method_5872(double cursorDeltaX, double cursorDeltaY) {
        float dPitch = (float) cursorDeltaY * 0.15F;
        float dYaw = (float) cursorDeltaX * 0.15F;
        method_36457(class_3532.method_15363(pitch + dPitch, -90.0F, 90.0F));
        method_36456(yaw + dYaw);
        field_6004 = class_3532.method_15363(field_6004 + dPitch, -90.0F, 90.0F);
        field_5982 += dYaw;
    }

    /** Host side: places the entity. */
    public void setPos(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    /** Host side: turns the entity. */
    public void setRotation(float yaw, float pitch) {
        this.yaw = yaw;
        this.pitch = Math.max(-90, Math.min(90, pitch));
    }

    public float method_17681() {
        return type.method_18386().comp_2185();
    }

    public class_238 method_5829() {
        return type.method_18386().method_30231(x, y, z);
    }

    public float method_5751() {
        return type.method_18386().comp_2186() * 0.85F;
    }

    public class_243 method_33571() {
        return new class_243(x, y + method_5751(), z);
    }

    /** The position at a frame between ticks (the stand-in keeps no previous position: the current one). */
    public class_243 method_30950(float tickDelta) {
        return method_73189();
    }

    /** The eye position at a frame between ticks (the stand-in keeps no previous position: the current one). */
    public class_243 method_5836(float tickDelta) {
        return method_33571();
    }

    /** Unit look vector from yaw and pitch. */
    public class_243 method_5720() {
        double p = Math.toRadians(pitch), w = Math.toRadians(-yaw);
        return new class_243(Math.sin(w) * Math.cos(p), -Math.sin(p), Math.cos(w) * Math.cos(p));
    }

    /** Looks along the view for the first block within {@code distance}. */
    public class_239 method_5745(double distance, float tickDelta, boolean includeFluids) {
        // The tickDelta argument is ignored in this stub, so the ray starts at the current eye and
        // follows the current look; Minecraft interpolates both to the frame.
        class_243 eye = method_33571();
        return world.raycastBlocks(eye, eye.method_1019(method_5720().method_1021(distance)), includeFluids);
    }

    public class_243 method_18798() {
        return velocity;
    }

    public void method_18799(class_243 velocity) {
        this.velocity = velocity;
    }

    public boolean method_24828() {
        return onGround;
    }

    public void method_38785() {
        fallDistance = 0;
    }

    public boolean method_7325() {
        return false;
    }

    /** Whether the entity is sneaking. */
    public boolean method_5715() {
        return sneaking;
    }

    /** Host side: starts or stops sneaking. */
    public void setSneaking(boolean sneaking) {
        this.sneaking = sneaking;
    }

    public boolean method_5805() {
        return !method_31481();
    }

    public boolean method_48105(class_3218 target, double x, double y, double z, Set<class_2709> flags, float yaw, float pitch,
                                boolean resetCamera) {
        // The flags and resetCamera arguments are ignored in this stub, so x, y, z, yaw and pitch
        // are always absolute; in Minecraft the flags mark which of them are relative.
        if (target != world) {
            world.entities.remove(this);
            target.addEntity(this);
        }
        setPos(x, y, z);
        setRotation(yaw, pitch);
        velocity = class_243.field_1353;
        GameLog.print("entity", this + " teleported to " + method_73189());
        return true;
    }

    // ---- riding ----

    public List<class_1297> method_5685() {
        return Collections.unmodifiableList(passengers);
    }

    /** Passengers, their passengers, and so on. */
    public Iterable<class_1297> method_5736() {
        List<class_1297> all = new ArrayList<>();
        for (class_1297 p : passengers) {
            all.add(p);
            p.method_5736().forEach(all::add);
        }
        return all;
    }

    public boolean method_5765() {
        return vehicle != null;
    }

    public boolean method_5794(class_1297 other) {
        return rootVehicle() == other.rootVehicle();
    }

    private class_1297 rootVehicle() {
        return vehicle == null ? this : vehicle.rootVehicle();
    }

    /** Host side: mounts this entity on {@code vehicle}. */
    public void startRiding(class_1297 vehicle) {
        method_5848();
        this.vehicle = vehicle;
        vehicle.passengers.add(this);
    }

    public void method_5848() {
        if (vehicle != null) {
            vehicle.passengers.remove(this);
            vehicle = null;
        }
    }

    // ---- removal ----

    public boolean method_31481() {
        return removalReason != null;
    }

    public void method_5650(class_5529 reason) {
        if (removalReason != null) return;
        removalReason = reason;
        method_5848();
        for (class_1297 p : List.copyOf(passengers)) p.method_5848();
        changeListener.method_31750(reason);
    }

    public void method_31472() {
        method_5650(class_5529.field_26999);
    }

    // ---- ticking ----

    /** Gravity per tick; items and other plain entities fall at half the living rate. */
    protected double gravity() {
        return 0.04;
    }

    /** One tick: age, then motion with block collisions, gravity and drag. */
    void tick() {
        field_6012++;
        if (vehicle != null) {
            setPos(vehicle.x, vehicle.y + vehicle.type.method_18386().comp_2186(), vehicle.z);
            return;
        }
        class_238 box = method_5829();
        double dy = clip(box, 1, velocity.field_1351);
        box = box.offset(0, dy, 0);
        double dx = clip(box, 0, velocity.field_1352);
        box = box.offset(dx, 0, 0);
        double dz = clip(box, 2, velocity.field_1350);
        onGround = velocity.field_1351 < 0 && dy != velocity.field_1351;
        setPos(x + dx, y + dy, z + dz);
        fallDistance = onGround ? 0 : fallDistance - Math.min(0, dy);
        double drag = onGround ? 0.546 : 0.91;
        velocity = new class_243(
                dx != velocity.field_1352 ? 0 : velocity.field_1352 * drag,
                ((dy != velocity.field_1351 ? 0 : velocity.field_1351) - gravity()) * 0.98,
                dz != velocity.field_1350 ? 0 : velocity.field_1350 * drag);
        if (velocity.method_1027() < 1.0E-8) velocity = class_243.field_1353;
    }

    /** How far the box can move by {@code d} along {@code axis} (0 x, 1 y, 2 z) before it meets a solid block. */
    private double clip(class_238 box, int axis, double d) {
        if (d == 0) return 0;
        double e = 1.0E-7;
        double[] lo = {box.field_1323 + e, box.field_1322 + e, box.field_1321 + e};
        double[] hi = {box.field_1320 - e, box.field_1325 - e, box.field_1324 - e};
        double edge = d > 0 ? box.field_1320 : box.field_1323;
        if (axis == 1) edge = d > 0 ? box.field_1325 : box.field_1322;
        if (axis == 2) edge = d > 0 ? box.field_1324 : box.field_1321;
        if (d > 0) hi[axis] += d;
        else lo[axis] += d;
        class_2338.class_2339 p = new class_2338.class_2339();
        for (int bx = class_3532.method_15357(lo[0]); bx <= class_3532.method_15357(hi[0]); bx++)
            for (int by = class_3532.method_15357(lo[1]); by <= class_3532.method_15357(hi[1]); by++)
                for (int bz = class_3532.method_15357(lo[2]); bz <= class_3532.method_15357(hi[2]); bz++) {
                    if (!class_1937.isSolid(world.method_8320(p.method_10103(bx, by, bz)))) continue;
                    int b = axis == 0 ? bx : axis == 1 ? by : bz;
                    double allowed = d > 0 ? b - edge : b + 1 - edge;
                    if (d > 0 && allowed >= -e) d = Math.min(d, Math.max(0, allowed));
                    if (d < 0 && allowed <= e) d = Math.max(d, Math.min(0, allowed));
                }
        return d;
    }

    @Override
    public String toString() {
        return type + "#" + id;
    }

    /** Why an entity left the world. */
    public enum class_5529 {
        field_26998("killed"),
        field_26999("discarded");

        private final String label;

        class_5529(String label) {
            this.label = label;
        }

        @Override
        public String toString() {
            return label;
        }
    }
}
