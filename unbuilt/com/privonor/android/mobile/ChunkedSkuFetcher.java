package com.privonor.android.mobile;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.stream.Collectors;

/*
 * INTERNAL - NOT PART OF THE PUBLIC API.
 * Orchestrates batched retrieval of SKU / details style queries while enforcing
 * per–chunk capacity, bounded parallelism and per–chunk retry policies.
 * Responsibilities:
 *  - Partition input SKUs into chunks bounded by max items; run them with optional max parallel chunks.
 *  - Invoke a PerChunkFetch delegate returning either Error or list of provider results.
 *  - Emit entry per requested SKU as Either<Error, Maybe<V>> where:
 *      Right(Yes) – found item
 *      Right(No) – SKU missing in provider response
 *      Left(Error) – retryable failure (if still exhausted) or fatal error.
 * Retry semantics:
 *  - A custom RetryPolicy is applied via FutureUtils.runWithRetry when the provider reports a recoverable Error.
 *  - After final failure, every SKU in that chunk is mapped to Left(Error) with the failure cause.
 * Concurrency semantics:
 *  - maxParallelChunks <= 0 means unbounded parallelism (all chunks submitted as independent tasks).
 *  - Positive value enforces at most that many in‑flight chunks at any time (windowed execution).
 * Logging:
 *  - When debug logging is enabled, records start/done timings for individual chunk fetches and for the whole dispatch.
 */
final class ChunkedSkuFetcher<V> implements SkuFetcher<V> {

	/**
	 * Implementations may return fewer items than requested. Requested SKUs with no matching item
	 * become Right(No) in fetchChunk.
	 */
	interface PerChunkFetch<V> {
		/**
		 * Fetches items for the provided chunk of SKUs.
		 * @param chunk SKU strings of current partition.
		 * @return Future resolving to either provider Error or list of parsed values (may be fewer than requested).
		 */
		CompletableFuture<Either<Error, List<V>>> fetch(List<String> chunk);
	}

	private final PerChunkFetch<V> perChunkFetch;
	private final Function<V, String> skuOf;
	private final int maxItemsPerChunk;
	private final int maxParallelChunks;
	private final AsyncRetryScheduler.RetryPolicy retryPolicy;
	private final ExecutorService executorService;

    /**
     * Constructs the fetcher instance.
     *
     * @param perChunkFetch provider-specific async fetch for a single chunk
     * @param skuOf mapper extracting SKU from parsed value
     * @param maxItemsPerChunk maximal number of SKUs per chunk
     * @param maxParallelChunks maximal concurrent chunk tasks; <= 0 = unbounded
     * @param retryPolicy retry policy applied per chunk
     * @param executorService underlying executor for orchestration
     */
	ChunkedSkuFetcher(
		PerChunkFetch<V> perChunkFetch,
		Function<V, String> skuOf,
		int maxItemsPerChunk,
		int maxParallelChunks,
		AsyncRetryScheduler.RetryPolicy retryPolicy,
		ExecutorService executorService
	) {
		this.perChunkFetch = perChunkFetch;
		this.skuOf = skuOf;
		this.maxItemsPerChunk = maxItemsPerChunk;
		this.maxParallelChunks = maxParallelChunks;
		this.retryPolicy = retryPolicy;
		this.executorService = executorService;
	}


	/**
	 * Fetches a single chunk honoring retry policy and merging errors.
	 * If permanent failure occurs, all SKUs in the chunk receive Left(err).
	 */
	private CompletableFuture<Map<String, Either<Error, Maybe<V>>>> fetchChunk(List<String> chunk) {
		// Retries happen only while the Error is recoverable. The final Left is copied to every
		// SKU of the chunk, so one failed request fails the whole chunk and no other chunk.
		return FutureUtils.fold(
			FutureUtils.runWithRetry(
				() -> perChunkFetch.fetch(chunk),
				Error::isRecoverable,
				AsyncRetryScheduler.Failure::toError,
				retryPolicy,
				null,
				executorService
			),
			err -> chunk.stream()
				.collect(Collectors.toMap(
					Function.identity(),
					s -> Either.<Error, Maybe<V>>left(err)
				)),
			items -> {
				// Capacity lets every item fit under HashMap's default 0.75 load factor without a
				// rehash: 30 items give 30 / 0.75 + 1 = 41.
				final var bySku = new HashMap<String, V>((int) (items.size() / .75f) + 1);
				for (var item : items) {
					// If the provider returns the same SKU twice, the later item wins. Items with
					// unrequested SKUs are stored but never emitted.
					bySku.put(skuOf.apply(item), item);
				}
				// Keys come only from the chunk, so the map holds exactly one entry per requested
				// SKU. toMap cannot hit a duplicate key because chunks are cut from a Set.
				return chunk.stream()
					.collect(Collectors.toMap(
						Function.identity(),
						s -> Either.right(Maybe.ofNullable(bySku.get(s)))
					));
			},
			executorService
		);
	}

	private CompletableFuture<Map<String, Either<Error, Maybe<V>>>> fetchChunkLogged(
		int chunkIndex,
		int chunkCount,
		List<String> chunk
	) {
		// The watch exists only when debug logging is on at start. The done message is keyed on
		// the watch, so a chunk's start is logged only when its done can be.
		final var maybeWatch = Logger.isAllowed(LogLevel.DEBUG) ? new StartStopWatch() : null;
		if (Logger.isAllowed(LogLevel.DEBUG)) {
			Logger.debug(
				"[SkuFetch] chunk start (index=%d/%d size=%d)",
				chunkIndex,
				chunkCount,
				chunk.size()
			);
		}
		return FutureUtils.map(
			fetchChunk(chunk),
			res -> {
				if (maybeWatch != null) {
					maybeWatch.stop(
						"[SkuFetch] chunk done (index=%d/%d)".formatted(chunkIndex, chunkCount),
						Logger::debug
					);
				}
				return res;
			},
			executorService
		);
	}

	/**
	 * {@inheritDoc}
	 * Splits input into partitions and orchestrates chunk fetches with optional parallelism.
	 */
	@Override
	public CompletableFuture<Map<String, Either<Error, Maybe<V>>>> fetch(Set<String> skus) {
		// 1) Chunks
        final var chunks = ListUtils.partition(
            new ArrayList<>(skus),
            maxItemsPerChunk
        );

		// 2) Dispatch logging

        final var maybeWatch = Logger.isAllowed(LogLevel.DEBUG)
            ? new StartStopWatch()
            : null;
        if (Logger.isAllowed(LogLevel.DEBUG)) {
            Logger.debug(
                "[SkuFetch] dispatching (skus=%d chunks=%d max_items=%d max_parallel=%s)",
                skus.size(),
                chunks.size(),
                maxItemsPerChunk,
                maxParallelChunks > 0 ? String.valueOf(maxParallelChunks) : "unbounded"
            );
        }

        // 3) One task per chunk, fetched in windows
		final var tasks = new ArrayList<Supplier<CompletableFuture<Map<String, Either<Error, Maybe<V>>>>>>(chunks.size());
        for (int i = 0; i < chunks.size(); i++) {
            // One-based for the log, so the first of three chunks logs "index=1/3".
            final int ci = i + 1;
            final var chunk = chunks.get(i);
            // Supplying the fetch lazily lets windowed decide when each chunk starts. Calling
            // fetchChunkLogged here would start every chunk at once and ignore maxParallelChunks.
            tasks.add(() -> fetchChunkLogged(ci, chunks.size(), chunk));
        }

        // 4) Results joined together
		return FutureUtils.map(
            FutureUtils.windowed(tasks, maxParallelChunks, executorService),
            mapList -> {
                // Sized for all requested SKUs. Chunks are disjoint, so putAll never overwrites an
                // entry from another chunk.
                final var accumulated = new HashMap<String, Either<Error, Maybe<V>>>((int) (skus.size() / .75f) + 1);
                for (var chunkMap : mapList) {
                    accumulated.putAll(chunkMap);
				}
                if (maybeWatch != null) {
                    maybeWatch.stop(
                        "[SkuFetch] all chunks done (chunks=%d)".formatted(chunks.size()),
                        Logger::debug
                    );
                }
                return accumulated;
			},
			executorService
		);
	}
}
