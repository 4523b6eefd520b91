// Stand-in for Mixin's @At: the point of a target method an injector hooks: "HEAD", "RETURN", "TAIL" or "INVOKE" of {@link #target}; only the members this mod calls.
package org.spongepowered.asm.mixin.injection;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface At {
    String value();

    /** For "INVOKE": the invoked method as owner, name and descriptor, e.g. {@code Lnet/minecraft/class_746;method_5872(DD)V}. */
    String target() default "";
}
