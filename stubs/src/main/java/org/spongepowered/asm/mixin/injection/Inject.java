// Stand-in for SpongePowered Mixin's org.spongepowered.asm.mixin.injection.Inject.
package org.spongepowered.asm.mixin.injection;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** Makes a mixin method a handler called from the named target method at the given points. */
@Target(ElementType.METHOD)
@Retention(RetentionPolicy.CLASS)
public @interface Inject {
    /**
     * Here method must be given; Mixin defaults it to an empty array.
     */
    String[] method();

    At[] at();

    boolean cancellable() default false;

    /** Minimum number of injections that must succeed; -1 takes the config's defaultRequire. */
    int require() default -1;
}
