/*
 * Creates failure values, and rethrows the stored exception when a result is a failure without
 * making callers declare checked exceptions.
 */
package app.result;

import kotlin.jvm.internal.Intrinsics;

public abstract class ResultKt {
    public static final Object createFailure(Throwable exception) {
        Intrinsics.checkNotNullParameter(exception, "exception");
        return new Result.Failure(exception);
    }

    public static final void throwOnFailure(Object result) {
        if (result instanceof Result.Failure) {
            // sneakyThrow always throws on its own, so this throw keyword is never reached and
            // only satisfies the compiler.
            throw sneakyThrow(((Result.Failure)result).exception);
        }
    }

    // Rethrows any throwable without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
