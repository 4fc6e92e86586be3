/*
 * Wraps an initializer in a SynchronizedLazy; the mask value 2 discards the lock argument, so the
 * lazy locks on itself.
 */
package app.result;

import kotlin.Lazy;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;

abstract class LazyKt {
    public static final Lazy lazy(Function0 initializer) {
        Intrinsics.checkNotNullParameter(initializer, "initializer");
        return new SynchronizedLazy(initializer, null, 2, null);
    }
}
