/*
 * Records one throwable as suppressed by another through the Kotlin platform implementation, and
 * rejects null arguments.
 */
package app.result;

import kotlin.internal.PlatformImplementationsKt;
import kotlin.jvm.internal.Intrinsics;

abstract class ExceptionsKt {
    public static final void addSuppressed(Throwable throwable, 
        Throwable exception) {
        
        Intrinsics.checkNotNullParameter(throwable, "<this>");
        Intrinsics.checkNotNullParameter(exception, "exception");
        
        // Self-suppression is skipped because Throwable.addSuppressed rejects adding a throwable
        // to itself.
        if (throwable != exception) {
            PlatformImplementationsKt.IMPLEMENTATIONS.addSuppressed(
                throwable,
                exception
            );
        }
    }
}
