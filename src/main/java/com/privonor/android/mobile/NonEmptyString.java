/*
 * Checks at creation that the string is neither null nor empty; of returns an empty Optional
 * instead of throwing, so callers branch on whether a value is present.
 */
package com.privonor.android.mobile;

import java.util.Optional;

/**
 * A string that is neither null nor empty.
 */
final class NonEmptyString {
	private final String string;

	private NonEmptyString(String string) {
		this.string = string;
	}

	public static Optional<NonEmptyString> of(String value) {
		return OptionalUtils.of(value != null && !value.isEmpty(), () -> new NonEmptyString(value));
	}

	public String getString() {
		return string;
	}

	@Override
	public String toString() {
		return string;
	}
}
