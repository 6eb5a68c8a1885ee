/*
 * Plain JUnit checks of ListUtils, NonEmptyList and the hash helpers, needing no Android: each
 * test feeds in small lists and compares the results, using show to render an Either as "left x"
 * or "right x".
 */
package com.privonor.android.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;

public class ListUtilsTest {
    private static <A, B> String show(Either<A, B> either) {
        return either.fold(l -> "left " + l, r -> "right " + r);
    }

    @Test
    public void collectKeepsFirstLeftAndDropsNone() {
        List<String> seen = new ArrayList<>();
        // collect stops at the first Left: seen shows that 3 and 4 were never mapped, and the
        // result carries "bad 2".
        Either<String, List<Integer>> failed = ListUtils.collect(List.of(1, 2, 3, 4), n -> {
            seen.add("" + n);
            return (n == 2) ? Either.left("bad " + n) : Either.right(Maybe.of(n));
        });
        assertEquals("left bad 2", show(failed));
        assertEquals(List.of("1", "2"), seen);

        // A Right holding none drops that element, so [1, 2, 3] becomes [1, 3]; an empty input
        // gives an empty Right.
        assertEquals("right [1, 3]", show(ListUtils.<Integer, String, Integer>collect(List.of(1, 2, 3),
                n -> Either.right((n == 2) ? Maybe.none() : Maybe.of(n)))));
        assertEquals("right []", show(ListUtils.collect(List.<Integer>of(), n -> Either.right(Maybe.of(n)))));
        // join folds a list of Eithers into one: if all are Rights the result is the list of their
        // values, and any Left becomes the result.
        assertEquals("right [a, b]", show(ListUtils.join(List.of(Either.right("a"), Either.right("b")))));
        assertEquals("left x", show(ListUtils.join(List.of(Either.right("a"), Either.left("x")))));
    }

    @Test
    public void concatPartitionAndEject() {
        List<String> a = List.of("a");
        // concat returns the other list itself, not a copy, when one side is empty or null, and an
        // empty list when both sides are null.
        assertSame(a, ListUtils.concat(a, List.of()));
        assertSame(a, ListUtils.concat(null, a));
        assertEquals(List.of(), ListUtils.concat(null, null));
        assertEquals(List.of("a", "b"), ListUtils.append(a, "b"));

        // Partitioning four items by 3 gives one full chunk and a remainder of one; a size of 0 is
        // rejected.
        assertEquals(List.of(List.of(1, 2, 3), List.of(4)), ListUtils.partition(List.of(1, 2, 3, 4), 3));
        assertThrows(IllegalArgumentException.class, () -> ListUtils.partition(List.of(1), 0));

        // An empty list gives no pair; otherwise first is the head and second is the rest, in
        // order.
        assertEquals(Optional.empty(), ListUtils.ejectFirst(List.of()));
        var ejected = ListUtils.ejectFirst(List.of("a", "b", "c")).get();
        assertEquals("a", ejected.first);
        assertEquals(List.of("b", "c"), ejected.second);

        // Maybe.when gives none for "b", so only "a" and "c" are kept, upper-cased.
        assertEquals(List.of("A", "C"), ListUtils.flatten(List.of("a", "b", "c"),
                s -> Maybe.when(!s.equals("b"), s::toUpperCase)));
    }

    @Test
    public void reduceToStringRules() {
        // A leading empty string adds nothing, but a trailing one still adds its separator: ["",
        // "a"] gives "a", while ["a", ""] gives "a,".
        assertEquals("a", ListUtils.reduceToString(List.of("", "a")));
        assertEquals("a,", ListUtils.reduceToString(List.of("a", "")));
        // With a mapper and a separator, nulls are dropped: [a, null, b] joins as "a;b".
        assertEquals("a;b", ListUtils.reduceToString(Arrays.asList("a", null, "b"), s -> s, ";"));

        NonEmptyList<NonEmptyString> names = NonEmptyList.of(List.of(
                NonEmptyString.of("x").get(), NonEmptyString.of("y").get())).get();
        assertEquals("x,y", ListUtils.reduceToString(names));
    }

    @Test
    public void nonEmptyListNeverHoldsNothing() {
        // of gives none for an empty or null list and throws on a null element, so every
        // NonEmptyList it builds holds at least one non-null value.
        assertTrue(NonEmptyList.of(List.of()).isNone());
        assertTrue(NonEmptyList.of(null).isNone());
        NonEmptyList<Integer> list = NonEmptyList.of(List.of(1, 2)).get();
        assertEquals(Integer.valueOf(1), list.getFirst());
        assertEquals(List.of(1, 2), list.toList());
        // getRemaining drops the head each time: [1, 2] leaves [2], and [2] leaves none rather
        // than an empty list.
        assertEquals(List.of(2), list.getRemaining().get().toList());
        assertTrue(list.getRemaining().get().getRemaining().isNone());
        assertThrows(NullPointerException.class, () -> NonEmptyList.of(Arrays.asList(1, null)));
    }

    @Test
    public void hashesAreAddedOnlyWhenPresent() {
        List<Integer> hashes = new ArrayList<>();
        // None of these calls adds anything: a null item, a mapper that yields an empty list, a
        // null list, and a list whose mapper gives no hash.
        ListUtils.appendHashIfNotNull(hashes, null);
        ListUtils.appendHashIfNotNullAsList(hashes, "a", s -> List.of());
        ListUtils.appendHashIfNotNullList(hashes, null, s -> Optional.of(1));
        ListUtils.appendHashIfNotNullList(hashes, Arrays.asList("a", null), s -> Optional.empty());
        assertEquals(List.of(), hashes);

        // Exactly one entry is added: the hashCode of the list of the hashes of "a" and "b", with
        // the null element left out.
        ListUtils.appendHashIfNotNullList(hashes, Arrays.asList("a", null, "b"), s -> Optional.of(s.hashCode()));
        assertEquals(List.of(List.of("a".hashCode(), "b".hashCode()).hashCode()), hashes);
    }
}
