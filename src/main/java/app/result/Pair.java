/*
 * Immutable two-value holder with value equality, hashing and a "(first, second)" text form.
 */
package app.result;

import java.io.Serializable;

import kotlin.jvm.internal.Intrinsics;

public final class Pair implements Serializable {
    private final Object first;
    private final Object second;

    public Pair(Object first, Object second) {
        this.first = first;
        this.second = second;
    }

    public final Object getFirst() {
        return first;
    }

    public final Object getSecond() {
        return second;
    }

    public final Object component1() {
        return first;
    }

    public final Object component2() {
        return second;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        } else if (!(other instanceof Pair)) {
            return false;
        } else {
            Pair pair = (Pair)other;
            // Intrinsics.areEqual compares null-safely, so two pairs holding nulls are equal.
            if (!Intrinsics.areEqual(this.first, pair.first)) {
                return false;
            } else {
                return Intrinsics.areEqual(this.second, pair.second);
            }
        }
    }

    @Override
    public int hashCode() {
        int result = 31;
        Object value = this.first;
        // Yields 31 * hash(first) + hash(second), e.g. hashes 2 and 5 give 67, and a null first
        // leaves only the second value's hash.
        result *= (value == null ? 0 : value.hashCode());
        value = this.second;
        return result + (value == null ? 0 : value.hashCode());
    }

    @Override
    public String toString() {
        String firstText = String.valueOf(this.first);
        // String concatenation renders a null second as "null", matching what String.valueOf gives
        // for first.
        return "(" + firstText + ", " + this.second + ')';
    }
}
