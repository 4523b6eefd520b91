// Stand-in for Mixin's @Inject: a handler run at a point of the target method, given its arguments and a CallbackInfo; only the members this mod calls.
package org.spongepowered.asm.mixin.injection;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface Inject {
    /** Target method names, optionally followed by a descriptor. */
    String[] method();

    At[] at();

    boolean cancellable() default false;

    /** How many injections must succeed; the stand-in does not check it. */
    int require() default -1;
}
