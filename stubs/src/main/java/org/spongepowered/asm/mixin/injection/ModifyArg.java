// Stand-in for Mixin's @ModifyArg: a handler that replaces one argument of a call the target method makes; only the members this mod calls.
package org.spongepowered.asm.mixin.injection;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface ModifyArg {
    String[] method();

    At at();

    /** The argument replaced; -1: the one argument of the handler's return type. */
    int index() default -1;
}
