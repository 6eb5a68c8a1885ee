/*
 * Static list helpers that build, join, split and stringify lists, and bridge them to Maybe,
 * Optional and Either. The building helpers go through concat, which may hand back one of its
 * inputs unchanged rather than a fresh list, so callers should not mutate results or rely on
 * whether they are mutable. collect and join fold a list into one Either. Every reduceToString
 * overload funnels into one of the two delimiter-taking forms.
 */
package com.privonor.android.mobile;

import android.util.Pair;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

final class ListUtils {
	/**
	 * Goes through concat, so for an empty or null list the result is an immutable one-element
	 * list, not a copy of list.
	 */
	public static <T> List<T> append(List<T> list, T value) {
		return concat(list, Collections.singletonList(value));
	}

	public static <T> void appendHashIfNotNull(List<Integer> list, T item) {
		// Adds item.hashCode() only when item is non-null; a null item leaves list unchanged.
		appendIfNotNull(list, item, Object::hashCode);
	}

	public static <T> void appendHashIfNotNull(List<Integer> list, T item, Function<T, Optional<Integer>> func) {
		Optional.ofNullable(item).flatMap(func).ifPresent(list::add);
	}

	/**
	 * An empty list from func counts as absent and adds nothing; otherwise the list's own hashCode
	 * is added, so two equal lists contribute the same value.
	 */
	public static <T> void appendHashIfNotNullAsList(List<Integer> list, T item, Function<T, List<Integer>> func) {
		appendHashIfNotNull(list, item, func.andThen(elements -> {
			if (elements.isEmpty()) {
				return Optional.empty();
			}

			return Optional.of(elements.hashCode());
		}));
	}

	public static <T> void appendHashIfNotNullList(List<Integer> list, List<T> items, Function<T, Optional<Integer>> func) {
		HashUtils.computeHashIfNotNullList(items, func).ifPresent(list::add);
	}

	public static <T> void appendIfNotNull(List<T> list, T valueIfNotNull) {
		if (valueIfNotNull != null) {
			list.add(valueIfNotNull);
		}
	}

	public static <T, U> void appendIfNotNull(List<T> list, U valueIfNotNull, Function<U, ? extends T> transform) {
		if (valueIfNotNull != null) {
			list.add(transform.apply(valueIfNotNull));
		}
	}

	/**
	 * The reduction starts from a right empty list and threads it through flatMapRight and
	 * mapRight: for each element, func's right Maybe is appended when it is some and skipped when
	 * it is none. The third lambda only merges partial results of a parallel stream, concatenating
	 * the two right lists in order. Example: right(some 1), right(none), right(some 3) give right
	 * [1, 3].
	 */
	@SuppressWarnings({ "OptionalGetWithoutIsPresent", "OptionalUsedAsFieldOrParameterType" })
	public static <T, A, B> Either<A, List<B>> collect(List<T> list,
	                                                   Function<T, Either<A, Maybe<B>>> func) {
		return list.stream().reduce(
				Either.right(Collections.emptyList()),
				(res, next) -> res.flatMapRight(
						curr -> func.apply(next).mapRight(
								maybeMapped -> maybeMapped.fold(
										l -> append(curr, l),
										() -> curr
								))),
				(res, next) -> res.flatMapRight(
						curr -> next.mapRight(
								nextAccList -> concat(curr, nextAccList))));
	}

	/**
	 * Returns an input list itself when the other is null or empty, and a new ArrayList only when
	 * both have elements; with both null or empty it returns an immutable empty list.
	 */
	public static <T> List<T> concat(List<T> list1, List<T> list2) {
		if (list1 == null || list1.isEmpty()) {
			if (list2 != null) {
				return list2;
			}

			return Collections.emptyList();
		}

		if (list2 == null || list2.isEmpty()) {
			return list1;
		}

		var res = new ArrayList<T>(list1.size() + list2.size());
		res.addAll(list1);
		res.addAll(list2);

		return res;
	}

	@SuppressWarnings("OptionalUsedAsFieldOrParameterType")
	public static <T> Optional<Pair<T, List<T>>> ejectFirst(List<T> list) {
		// An empty list gives an empty Optional without calling get(0); otherwise the tail is
		// copied with List.copyOf, which makes it unmodifiable and throws on null elements.
		return OptionalUtils.of(!list.isEmpty(), () -> list)
				.map(nonEmptyList ->
						Pair.create(nonEmptyList.get(0), List.copyOf(nonEmptyList.subList(1, nonEmptyList.size())))
				);
	}

	public static <T, U> List<U> flatten(List<T> list, Function<T, Maybe<U>> func) {
		return flatten(list.stream(), func).collect(Collectors.toList());
	}

	public static <T, U> Stream<U> flatten(Stream<T> stream, Function<T, Maybe<U>> func) {
		// Each some value becomes a one-element stream and each none an empty stream, so flatMap
		// keeps only the present results, in order.
		return stream.flatMap(value -> func.apply(value).fold(Stream::of, Stream::empty));
	}

	public static <A, B> Either<A, List<B>> join(List<Either<A, B>> list) {
		// Every right is wrapped with Maybe.of, so no element is dropped as none and the result
		// keeps the input's order.
		return collect(list, x -> x.mapRight(Maybe::of));
	}

	public static <T> List<List<T>> partition(List<T> list, int size) {
		if (size <= 0) {
			throw new IllegalArgumentException("Partition size must be positive (size=" + size + ")");
		}

		// The capacity is the chunk count rounded up: 10 items with size 3 give (10 + 2) / 3 = 4
		// chunks of 3, 3, 3 and 1.
		var res = new ArrayList<List<T>>((list.size() + size - 1) / size);
		for (int i = 0; i < list.size(); i += size) {
			// Each chunk is copied out of subList so it stays valid if the source list changes
			// later.
			res.add(new ArrayList<>(list.subList(i, Math.min(i + size, list.size()))));
		}

		return res;
	}

	public static <T> String reduceToString(NonEmptyList<NonEmptyString> list) {
		return reduceToString(list.toList(), NonEmptyString::toString, ",");
	}

	public static <T> String reduceToString(NonEmptyList<? extends T> list, Function<T, String> transform) {
		return reduceToString(list.toList(), transform, ",");
	}

	public static String reduceToString(List<String> list) {
		return reduceToString(list, ",");
	}

	public static String reduceToString(List<String> list, String delimiter) {
		// The empty seed avoids a leading delimiter, but an empty string element also reads as
		// nothing joined yet: ["", "a"] joins to "a", while ["a", "", "b"] joins to "a,,b".
		return list.stream()
				.reduce("", (res, next) -> (res.isEmpty() ? next : (res + delimiter + next)));
	}

	public static <T> String reduceToString(List<? extends T> list, Function<T, String> transform) {
		return reduceToString(list, transform, ",");
	}

	public static <T> String reduceToString(List<? extends T> list,
	                                        Function<T, String> transform,
	                                        String delimiter) {
		// Null elements are skipped before transform is called, so [x, null, y] gives "tx,ty". The
		// last lambda only joins partial strings from a parallel stream.
		return list.stream().reduce(
				"",
				(result, next) -> (next != null)
						? (result.isEmpty()
						? transform.apply(next)
						: result + delimiter + transform.apply(next))
						: result,
				(res, next) -> res.isEmpty()
						? next
						: res + delimiter + next);
	}
}
