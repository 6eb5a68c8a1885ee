/*
 * Holds an optional value, with a single shared none instance that is told apart by identity
 * rather than by a null check. The factory methods choose some or none, and the combinators such
 * as map, flatMap, filter, fold and zip branch on isSome and read the value only through get.
 * Conversions to Optional, Either and Stream let it work with ListUtils and the other helpers.
 */
package com.privonor.android.mobile;

import java.util.Objects;
import java.util.Optional;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.stream.Stream;

@SuppressWarnings("unused")
public final class Maybe<T> {
	/**
	 * The nested holder creates the none instance when INSTANCE is first read; its value is a
	 * private Object that no caller can reach, which keeps none distinct from every some.
	 */
	private static final class NoneInstanceHolder {
		public static final Maybe<Object> INSTANCE = new Maybe<>(new Object());
	}

	private final Object value;

	private Maybe(Object value) {
		this.value = value;
	}

	public static <T> Maybe<T> fromOptional(Optional<T> opt) {
		if (opt.isPresent()) {
			return of(opt.get());
		}

		return none();
	}

	public static <T> Maybe<T> none() {
		return (Maybe<T>)NoneInstanceHolder.INSTANCE;
	}

	/**
	 * Does not reject null: of(null) is a some whose get() returns null, unlike ofNullable, which
	 * maps null to none.
	 */
	public static <T> Maybe<T> of(T value) {
		return new Maybe<>(value);
	}

	public static <T> Maybe<T> ofNullable(T value) {
		if (value != null) {
			return of(value);
		}

		return none();
	}

	/**
	 * The supplier runs only when condition is true, and a null it returns becomes none.
	 */
	public static <T> Maybe<T> when(boolean condition, Supplier<? extends T> getValue) {
		if (condition) {
			return ofNullable(getValue.get());
		}

		return none();
	}

	public static <T> Maybe<T> whenFlat(boolean condition, Supplier<? extends Maybe<? extends T>> getMaybe) {
		if (condition) {
			// A null Maybe from the supplier throws NullPointerException instead of being read as
			// none.
			return (Maybe<T>)Objects.requireNonNull(getMaybe.get());
		}

		return none();
	}

	public boolean contains(Predicate<? super T> predicate) {
		return isSome() && predicate.test(get());
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}

		if (!(obj instanceof Maybe)) {
			return false;
		}

		// Equality and hashCode compare the held values, so of(1) equals of(1), and none equals
		// only none because its value is the unique sentinel object.
		return Objects.equals(value, ((Maybe<?>)obj).value);
	}

	public Maybe<T> filter(Predicate<? super T> predicate) {
		if (isSome()) {
			if (predicate.test(get())) {
				return this;
			}
		}

		return none();
	}

	public <U> Maybe<U> flatMap(Function<? super T, ? extends Maybe<? extends U>> mapper) {
		if (isSome()) {
			return (Maybe<U>)Objects.requireNonNull(mapper.apply(get()));
		}

		return none();
	}

	public <U> U fold(Function<T, ? extends U> ifSome, Supplier<? extends U> ifNone) {
		if (isSome()) {
			return ifSome.apply(get());
		}

		return ifNone.get();
	}

	public T get() {
		if (isNone()) {
			throw new IllegalStateException("Maybe.get(): value is none");
		}

		@SuppressWarnings("unchecked")
		var res = (T)value;

		return res;
	}

	@Override
	public int hashCode() {
		return Objects.hashCode(value);
	}

	public boolean ifNone(Runnable action) {
		if (isSome()) {
			return false;
		}

		action.run();

		return true;
	}

	public boolean ifSome(Consumer<? super T> action) {
		if (isNone()) {
			return false;
		}

		action.accept(get());

		return true;
	}

	public boolean isNone() {
		// Identity with the shared instance is the only test for none, so every none must come
		// from none().
		return this == NoneInstanceHolder.INSTANCE;
	}

	public boolean isSome() {
		return !isNone();
	}

	public <U> Maybe<U> map(Function<? super T, ? extends U> mapper) {
		if (isSome()) {
			// A mapper result of null becomes none through ofNullable, so map never yields a some
			// holding null.
			return ofNullable(mapper.apply(get()));
		}

		return none();
	}

	public Maybe<T> or(Supplier<? extends Maybe<? extends T>> elseGetMaybe) {
		if (isSome()) {
			return this;
		}

		return (Maybe<T>)Objects.requireNonNull(elseGetMaybe.get());
	}

	public T orElse(T other) {
		if (isSome()) {
			return get();
		}

		return other;
	}

	public T orElseGet(Supplier<? extends T> other) {
		if (isSome()) {
			return get();
		}

		return other.get();
	}

	public Stream<T> stream() {
		if (isSome()) {
			return Stream.of(get());
		}

		return Stream.empty();
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	public <A> Either<A, T> toEither(Supplier<A> elseGetLeftValue) {
		if (isSome()) {
			return Either.right(get());
		}

		return Either.left(elseGetLeftValue.get());
	}

	public Optional<T> toOptional() {
		if (isSome()) {
			return Optional.of(get());
		}

		return Optional.empty();
	}

	@Override
	public String toString() {
		if (isSome()) {
			return "Maybe.some(" + value + ")";
		}

		return "Maybe.none()";
	}

	public void voidFold(Consumer<? super T> ifSome, Runnable ifNone) {
		if (isSome()) {
			ifSome.accept(get());
		} else {
			ifNone.run();
		}
	}

	public <U, K> Maybe<K> zip(Maybe<U> other, BiFunction<? super T, ? super U, ? extends K> mapper) {
		if (isSome() && other.isSome()) {
			// Yields some only when both sides are some and mapper returns non-null; otherwise
			// mapper is not called, or its null result becomes none.
			return ofNullable(mapper.apply(get(), other.get()));
		}

		return none();
	}
}
