/*
 * Represents an operation result as a plain Object: a success is the value itself, and a failure
 * is a Failure that wraps the thrown exception.
 */
package app.result;

import java.io.Serializable;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public abstract class Result implements Serializable {
    public static final DefaultCompanion Companion = new DefaultCompanion(null);

    /**
     * Boxing is the identity, so successes carry no wrapper.
     */
    public static Object box(Object o) {
        return o;
    }

    public static final Throwable exceptionOrNull(Object o) {
        // Any value that is not a Failure counts as a success, including null, and yields null
        // here.
        if (o instanceof Failure) {
            return ((Failure) o).exception;
        }
        return null;
    }

    public static final boolean isFailure(Object o) {
        return o instanceof Failure;
    }

    /**
     * Has no members and exists only as the shared Companion instance.
     */
    public static final class DefaultCompanion {
        private DefaultCompanion() {
        }

        public DefaultCompanion(DefaultConstructorMarker constructorMarker) {
            this();
        }
    }

    public static final class Failure implements Serializable {
        public final Throwable exception;

        public Failure(Throwable exception) {
            Intrinsics.checkNotNullParameter(exception, "exception");
            this.exception = exception;
        }

        @Override
        public boolean equals(Object other) {
            // Two failures are equal when their exceptions are equal, consistent with hashCode
            // using the same exception.
            return other instanceof Failure && Intrinsics.areEqual(this.exception, ((Failure)other).exception);
        }

        @Override
        public int hashCode() {
            return this.exception.hashCode();
        }

        @Override
        public String toString() {
            return "Failure(" + this.exception + ')';
        }
    }
}
