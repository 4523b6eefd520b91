// Stand-in for Mixin's @ModifyArgs: a handler given all arguments of a call the target method makes, as Args it may change; only the members this mod calls.
package org.spongepowered.asm.mixin.injection;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface ModifyArgs {
    String[] method();

    At at();
}
