/*
 * Static helpers that fill gaps in Optional: choosing a value under a condition, falling back to
 * another Optional, and folding an Optional into a value or into side effects. Suppliers and
 * callbacks are called only on the branch that is taken.
 */
package com.privonor.android.mobile;

import java.util.Objects;
import java.util.Optional;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

final class OptionalUtils {
	public static <T> boolean contains(Optional<T> opt, Function<T, Boolean> ifPresent) {
		// The Boolean from ifPresent is unboxed on return, so the function must not return null.
		return fold(opt, ifPresent, () -> false);
	}

	public static <T, U> U fold(Optional<T> opt, Function<T, ? extends U> ifPresent, Supplier<? extends U> ifNotPresent) {
		if (opt.isPresent()) {
			return ifPresent.apply(opt.get());
		}

		return ifNotPresent.get();
	}

	public static <T> Optional<T> of(boolean condition, Supplier<? extends T> getValue) {
		if (condition) {
			// The supplier runs only when condition is true; a null it returns gives an empty
			// Optional.
			return Optional.ofNullable(getValue.get());
		}

		return Optional.empty();
	}

	public static <T> Optional<T> ofFlat(boolean condition, Supplier<? extends Optional<? extends T>> getOptional) {
		if (condition) {
			Optional<? extends T> opt = getOptional.get();
			// A null Optional from the supplier is mapped to empty instead of being passed on.
			if (opt != null) {
				@SuppressWarnings("unchecked")
				var res = (Optional<T>)opt;

				return res;
			}

			return Optional.empty();
		}

		return Optional.empty();
	}

	public static <T> Optional<T> or(Optional<T> opt, Supplier<? extends Optional<? extends T>> elseGetOptional) {
		if (opt.isPresent()) {
			return opt;
		}

		@SuppressWarnings("unchecked")
		var res = (Optional<T>)Objects.requireNonNull(elseGetOptional.get());

		return res;
	}

	public static <T> void voidFold(Optional<T> opt, Consumer<T> ifPresent, Runnable ifNotPresent) {
		if (opt.isPresent()) {
			ifPresent.accept(opt.get());
		} else {
			ifNotPresent.run();
		}
	}
}
