// Stand-in for Minecraft's projectile helper (intermediary class_1675): only the entity ray test this mod calls.
package net.minecraft;

import java.util.Optional;
import java.util.function.Predicate;

public final class class_1675 {
    private class_1675() {}

    /**
     * The nearest entity (other than {@code shooter}) in {@code box} matching {@code filter} whose
     * bounding box the segment from {@code start} to {@code end} crosses within {@code maxDistanceSq}.
     */
    public static class_3966 method_18075(class_1297 shooter, class_243 start, class_243 end, class_238 box,
                                          Predicate<class_1297> filter, double maxDistanceSq) {
        double best = maxDistanceSq;
        class_3966 hit = null;
        for (class_1297 e : shooter.method_73183().method_8333(shooter, box, filter)) {
            class_238 eb = e.method_5829();
            Optional<class_243> p = eb.contains(start) ? Optional.of(start) : eb.raycast(start, end);
            if (p.isPresent() && start.method_1025(p.get()) < best) {
                best = start.method_1025(p.get());
                hit = new class_3966(e, p.get());
            }
        }
        return hit;
    }
}
