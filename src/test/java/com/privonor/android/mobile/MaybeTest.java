/*
 * Checks Maybe, an option type that keeps a present null (of) apart from absence (none), across
 * construction, transforms, conversions and callbacks. assertSame is used where the single none
 * instance must come back, and assertEquals where value equality is enough.
 */
package com.privonor.android.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

public class MaybeTest {
    @Test
    public void ofNullIsSomeWhileOfNullableNullIsTheNoneSentinel() {
        // of(null) is present: isSome holds, get returns null, the hash is 0, and it is not equal
        // to none.
        Maybe<String> someNull = Maybe.of(null);
        assertTrue(someNull.isSome());
        assertNull(someNull.get());
        assertEquals(0, someNull.hashCode());
        assertFalse(someNull.equals(Maybe.none()));

        // ofNullable(null) and an empty Optional both map to the shared none, and get on none
        // throws IllegalStateException.
        assertSame(Maybe.none(), Maybe.ofNullable(null));
        assertSame(Maybe.none(), Maybe.fromOptional(Optional.empty()));
        assertThrows(IllegalStateException.class, () -> Maybe.none().get());
        assertEquals("Maybe.none()", Maybe.none().toString());
        assertEquals("Maybe.some(a)", Maybe.of("a").toString());
    }

    @Test
    public void transformsRunOnlyOnSome() {
        // map turns a null result into none, whereas flatMap needs a Maybe back and throws
        // NullPointerException on null.
        assertSame(Maybe.none(), Maybe.of("a").map(s -> null));
        assertEquals(Maybe.of(1), Maybe.of("a").map(String::length));
        assertEquals(Maybe.of("b"), Maybe.of("a").flatMap(s -> Maybe.of("b")));
        assertThrows(NullPointerException.class, () -> Maybe.of("a").flatMap(s -> null));
        assertSame(Maybe.none(), Maybe.of("a").filter(String::isEmpty));
        assertEquals(Maybe.of("ab"), Maybe.of("a").zip(Maybe.of("b"), String::concat));
        assertSame(Maybe.none(), Maybe.of("a").zip(Maybe.none(), (a, b) -> a));
        assertEquals("x", Maybe.<String>none().fold(s -> s, () -> "x"));
        assertEquals(Maybe.of("y"), Maybe.none().or(() -> Maybe.of("y")));
        assertEquals("z", Maybe.none().orElse("z"));
        assertTrue(Maybe.of("a").contains("a"::equals));
        assertEquals(List.of("a"), Maybe.of("a").stream().collect(Collectors.toList()));
        assertEquals(Optional.of("a"), Maybe.of("a").toOptional());

        // when and whenFlat call their supplier only when the condition holds.
        assertSame(Maybe.none(), Maybe.when(false, () -> { throw new AssertionError(); }));
        assertSame(Maybe.none(), Maybe.whenFlat(false, () -> { throw new AssertionError(); }));
        assertEquals(Maybe.of("w"), Maybe.whenFlat(true, () -> Maybe.of("w")));

        // ran logs which callbacks fired: ifNone skips a present value and returns false, ifSome
        // appends "a", and voidFold on none runs only its none branch, so the log reads "a-none".
        StringBuilder ran = new StringBuilder();
        assertFalse(Maybe.of("a").ifNone(() -> ran.append("none")));
        assertTrue(Maybe.of("a").ifSome(ran::append));
        Maybe.none().voidFold(s -> ran.append("some"), () -> ran.append("-none"));
        assertEquals("a-none", ran.toString());
    }

    @Test
    public void toEitherGivesRightOrTheSuppliedLeft() {
        // fold takes the left function first, so the prefix of each result shows which side
        // toEither chose.
        assertEquals("right a", Maybe.of("a").toEither(() -> "missing").fold(l -> "left " + l, r -> "right " + r));
        assertEquals("left missing", Maybe.none().toEither(() -> "missing").fold(l -> "left " + l, r -> "right " + r));
    }
}
