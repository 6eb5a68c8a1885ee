/*
 * Tests static helpers over java.util.Optional for folding, predicate checks, branch callbacks,
 * conditional building and a lazy fallback, including that suppliers run only when their value is
 * needed.
 */
package com.privonor.android.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.Optional;

public class OptionalUtilsTest {
    @Test
    public void foldsAndContains() {
        assertEquals("a!", OptionalUtils.fold(Optional.of("a"), s -> s + "!", () -> "none"));
        assertEquals("none", OptionalUtils.fold(Optional.<String>empty(), s -> s + "!", () -> "none"));
        assertTrue(OptionalUtils.contains(Optional.of("a"), "a"::equals));
        assertFalse(OptionalUtils.contains(Optional.<String>empty(), s -> true));
        // A predicate that returns null makes contains throw NullPointerException rather than
        // answer false.
        assertThrows(NullPointerException.class, () -> OptionalUtils.contains(Optional.of("a"), s -> null));

        // voidFold runs one branch per call: "a" appends itself and empty appends "-none", so the
        // log reads "a-none".
        StringBuilder ran = new StringBuilder();
        OptionalUtils.voidFold(Optional.of("a"), ran::append, () -> ran.append("none"));
        OptionalUtils.voidFold(Optional.empty(), x -> ran.append("some"), () -> ran.append("-none"));
        assertEquals("a-none", ran.toString());
    }

    @Test
    public void suppliersAreCalledOnlyWhenNeeded() {
        // A false condition never calls the throwing supplier, and a true one whose supplier
        // returns null still gives empty.
        assertEquals(Optional.empty(), OptionalUtils.of(false, () -> { throw new AssertionError(); }));
        assertEquals(Optional.empty(), OptionalUtils.of(true, () -> null));
        assertEquals(Optional.empty(), OptionalUtils.ofFlat(true, () -> null));
        assertEquals(Optional.of("b"), OptionalUtils.ofFlat(true, () -> Optional.of("b")));
        assertEquals(Optional.of("a"), OptionalUtils.or(Optional.of("a"), () -> { throw new AssertionError(); }));
        assertEquals(Optional.of("c"), OptionalUtils.or(Optional.empty(), () -> Optional.of("c")));
        // A null fallback from the supplier is rejected with NullPointerException instead of
        // becoming empty.
        assertThrows(NullPointerException.class, () -> OptionalUtils.or(Optional.empty(), () -> null));
    }
}
