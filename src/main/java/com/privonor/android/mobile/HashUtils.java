package com.privonor.android.mobile;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.function.Function;

final class HashUtils {
	/**
	 * Hashes the list of the element hashes that func gives, in order. Null elements and elements
	 * that give no hash are left out; a null list, or one that leaves nothing, gives empty.
	 */
	public static <T> Optional<Integer> computeHashIfNotNullList(List<T> list, Function<T, Optional<Integer>> func) {
		if (list == null) {
			return Optional.empty();
		}

		var hashes = new ArrayList<Integer>(list.size());
		for (T item : list) {
			ListUtils.appendHashIfNotNull(hashes, item, func);
		}

		return OptionalUtils.of(!hashes.isEmpty(), hashes::hashCode);
	}
}
