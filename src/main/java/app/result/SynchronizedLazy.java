/*
 * Computes a value on first request and caches it, using double-checked locking on a volatile
 * field, with a sentinel marking the uncomputed state.
 */
package app.result;

import java.io.Serializable;

import kotlin.Lazy;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

final class SynchronizedLazy implements Lazy, Serializable {
    private Function0 initializer;
    private volatile Object value;
    private final Object lock;

    public SynchronizedLazy(Function0 initializer, Object lock) {
        Intrinsics.checkNotNullParameter(initializer, "initializer");
        this.initializer = initializer;
        this.value = UninitializedValue.INSTANCE;
        // Without an explicit lock, the instance locks on itself.
        this.lock = lock == null ? this : lock;
    }

    public SynchronizedLazy(Function0 initializer, Object lock, int mask, DefaultConstructorMarker marker) {
        this(initializer, (mask & 2) != 0 ? null : lock);
    }

    public boolean isInitialized() {
        return this.value != UninitializedValue.INSTANCE;
    }

    @Override
    public Object getValue() {
        // After initialization, this fast path reads the volatile field once without locking.
        Object current = this.value;
        if (current != UninitializedValue.INSTANCE) {
            return current;
        }
        synchronized (this.lock) {
            // The value is re-read under the lock because another thread may have finished
            // initializing while this one waited.
            current = this.value;
            if (current == UninitializedValue.INSTANCE) {
                Function0 pending = this.initializer;
                Intrinsics.checkNotNull(pending);
                // If the initializer throws, the value stays unset and the initializer is kept, so
                // a later call retries.
                current = pending.invoke();
                this.value = current;
                // Dropping the initializer lets whatever it captured be collected.
                this.initializer = null;
            }
        }
        return current;
    }

    @Override
    public String toString() {
        // Does not force initialization.
        return this.isInitialized() ? String.valueOf(this.getValue()) : "Lazy value not initialized yet.";
    }
}
