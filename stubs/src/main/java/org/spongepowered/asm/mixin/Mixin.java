// Stand-in for SpongePowered Mixin's org.spongepowered.asm.mixin.Mixin.
package org.spongepowered.asm.mixin;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** Marks a class whose members the mixin agent merges into the target classes. */
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.CLASS)
public @interface Mixin {
    /**
     * This stub has no priority or remap elements, which the real Mixin annotation has.
     */
    Class<?>[] value() default {};

    /** Targets by name, for classes that can't be named in Java source. */
    String[] targets() default {};
}
