// Stand-in for SpongePowered Mixin's org.spongepowered.asm.mixin.injection.At.
package org.spongepowered.asm.mixin.injection;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/** Where in the target method a handler is called: "HEAD", "TAIL" or "RETURN". */
@Retention(RetentionPolicy.CLASS)
public @interface At {
    /**
     * Unlike Mixin's At, this stub has no target or ordinal member.
     */
    String value();
}
