/*
 * Keeps a list split into its first element and an unmodifiable copy of the rest, so an instance
 * always has at least one element. The private constructor leaves of as the only way to build one,
 * and of returns none for null or empty input.
 */
package com.privonor.android.mobile;

import java.util.Collections;
import java.util.List;

final class NonEmptyList<T> {
	private final T first;
	private final List<T> remaining;

	@SuppressWarnings("unchecked")
	private NonEmptyList(T first, List<T> remaining) {
		this.first = first;
		this.remaining = remaining;
	}

	@SuppressWarnings("OptionalUsedAsFieldOrParameterType")
	public static <U> Maybe<NonEmptyList<U>> of(List<U> list) {
		return Maybe.ofNullable(list)
				.filter(nonNullList -> !nonNullList.isEmpty())
				.map(nonNullList -> new NonEmptyList<>(
						nonNullList.get(0),
						List.copyOf(nonNullList.subList(1, nonNullList.size()))));
	}

	public T getFirst() {
		return first;
	}

	public Maybe<NonEmptyList<T>> getRemaining() {
		// Builds a new NonEmptyList from the tail on each call, copying it again, and gives none
		// when only the first element exists.
		return NonEmptyList.of(remaining);
	}

	public List<T> toList() {
		// With an empty tail, concat returns the immutable singleton list itself.
		return ListUtils.concat(Collections.singletonList(first), remaining);
	}
}
