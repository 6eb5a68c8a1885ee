/*
 * Runs work, and the steps that follow it, on the executor the caller passes rather than on the
 * common pool. async starts a supplier, and map or ifCompleted chain onto the resulting future,
 * with each step again on that executor.
 */
package com.privonor.android.mobile;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

final class FutureUtils {
	public static <T> CompletableFuture<T> async(Supplier<T> supplier, ExecutorService executor) {
		return CompletableFuture.supplyAsync(supplier, executor);
	}

	/**
	 * Runs the action on the executor once the future has completed normally; a failed future
	 * runs nothing.
	 */
	public static <T> void ifCompleted(CompletableFuture<T> future, Consumer<? super T> action, ExecutorService executor) {
		future.thenAcceptAsync(action, executor);
	}

	public static <T, U> CompletableFuture<U> map(CompletableFuture<T> future,
	                                              Function<? super T, ? extends U> mapper,
	                                              ExecutorService executor) {
		// If the source future failed, the mapper is skipped and the returned future completes
		// with the same failure.
		return future.thenApplyAsync(mapper, executor);
	}
}
