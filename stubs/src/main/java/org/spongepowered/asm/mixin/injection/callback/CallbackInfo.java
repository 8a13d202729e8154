// Stand-in for SpongePowered Mixin's org.spongepowered.asm.mixin.injection.callback.CallbackInfo.
package org.spongepowered.asm.mixin.injection.callback;

/** Passed to an injection handler; lets a cancellable handler make the target method return at once. */
public class CallbackInfo {
    private final String name;
    private final boolean cancellable;
    private boolean cancelled;

    public CallbackInfo(String name, boolean cancellable) {
        this.name = name;
        this.cancellable = cancellable;
    }

    public boolean isCancelled() {
        return cancelled;
    }

    public void cancel() {
        // As in Mixin: cancelling a non-cancellable injection is a bug in the mixin, not something to ignore.
        if (!cancellable) {
            throw new java.util.concurrent.CancellationException("The call " + name + " is not cancellable");
        }
        cancelled = true;
    }
}
