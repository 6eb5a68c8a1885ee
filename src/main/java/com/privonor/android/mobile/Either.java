package com.privonor.android.mobile;

import java.util.function.Function;

/**
 * Holds one of two values: a left one, by convention the failure, or a right one, the result.
 */
public final class Either<A, B> {
	private final A left;
	private final B right;
	private final boolean isRight;

	private Either(A left, B right, boolean isRight) {
		this.left = left;
		this.right = right;
		this.isRight = isRight;
	}

	public static <A, B> Either<A, B> left(A value) {
		return new Either<>(value, null, false);
	}

	public static <A, B> Either<A, B> right(B value) {
		return new Either<>(null, value, true);
	}

	/**
	 * A Left is passed on without calling the mapper.
	 */
	public <C> Either<A, C> flatMapRight(Function<? super B, Either<A, C>> mapper) {
		if (isRight) {
			return mapper.apply(right);
		}

		return left(left);
	}

	public <C> C fold(Function<? super A, ? extends C> ifLeft, Function<? super B, ? extends C> ifRight) {
		if (isRight) {
			return ifRight.apply(right);
		}

		return ifLeft.apply(left);
	}

	public <C> Either<A, C> mapRight(Function<? super B, ? extends C> mapper) {
		return flatMapRight(value -> right(mapper.apply(value)));
	}
}
