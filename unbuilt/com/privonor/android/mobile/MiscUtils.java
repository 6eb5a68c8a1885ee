/*
 * Small helpers that build a connection-state error message, map item types to the "inapp" product
 * type, parse invoice ids and longs, and draw random numbers whose upper bound can itself be
 * returned.
 */
package com.privonor.android.mobile;

import android.text.TextUtils;

import com.privonor.android.payments.XPayments;

import java.util.Optional;
import java.util.concurrent.ThreadLocalRandom;

final class MiscUtils {
	public static String buildWrongConnectionStateErrorMessage(String prefixArgument,
	                                                    String expectedState,
	                                                    IBillingConnectionState currentState) {
		// The prefix is joined directly to the message. The second argument is "W" when the
		// stripped prefix ends in a character that is not a space, letter or digit, and " w"
		// otherwise. Example: "Billing: " strips to "Billing:", giving "Billing: Wrong connection
		// state (...)", while "Billing" gives "Billing wrong connection state (...)".
		return String.format(
				"%s%srong connection state (expected=%s current=%s)",
				((prefixArgument != null)
						? prefixArgument
						: ""),
				(NonEmptyString.of(prefixArgument)
						.flatMap(prefix -> NonEmptyString.of(prefix.getString().strip())
								.filter(prefix2 -> {
									final var str = prefix2.getString();
									final var lastChar = str.charAt(str.length() - 1);

									return !Character.isSpaceChar(lastChar) &&
											!Character.isAlphabetic(lastChar) &&
											!Character.isDigit(lastChar);
								}))
						.isPresent()
						? "W"
						: " w"),
				expectedState,
				currentState
		);
	}

	public static Optional<String> convPrivonorItemTypeToProductType(InventoryApi.ItemType itemType) {
		return OptionalUtils.of(itemType == InventoryApi.ItemType.VIRTUAL_GOOD ||
				itemType == InventoryApi.ItemType.VIRTUAL_CURRENCY,
				() -> "inapp");
	}

	public static Optional<String> convPrivonorItemTypeToProductType(String itemType) {
		// itemType must be non-null because equalsIgnoreCase is called on it; matching ignores
		// case, and any other type gives an empty result.
		return OptionalUtils.of(itemType.equalsIgnoreCase("virtual_good") ||
				itemType.equalsIgnoreCase("virtual_currency"),
				() -> "inapp");
	}

	public static Optional<Long> extractInvoiceIdFromResult(XPayments.Result r) {
		return NonEmptyString.of(r.getInvoiceId())
				.flatMap(id -> parseLong(id.getString()));
	}

	public static Optional<Long> parseLong(String value) {
		if (TextUtils.isEmpty(value)) {
			return Optional.empty();
		}

		try {
			// Long.parseLong throws for text such as "12a" or for values outside the long range,
			// and any such exception becomes an empty Optional.
			return Optional.of(Long.parseLong(value));
		} catch (Exception ignored) {
		}

		return Optional.empty();
	}

	public static float randomInclusive(float upperBound) {
		double val = ThreadLocalRandom.current().nextDouble(upperBound);

		float res;
		// nextDouble(upperBound) never returns upperBound itself, so a draw within one ulp of it
		// is snapped to upperBound to make the bound reachable; upperBound must be positive or
		// nextDouble throws.
		if (Math.abs(val - upperBound) <= Math.ulp(upperBound)) {
			res = (float)upperBound;
		} else {
			res = (float)val;
		}

		return res;
	}

	public static int randomInclusive(int upperBound) {
		// The bound is widened to long so that upperBound + 1 cannot overflow at
		// Integer.MAX_VALUE; upperBound 5 draws from nextLong(6), which gives 0 to 5, and a
		// negative upperBound throws.
		return (int)ThreadLocalRandom.current().nextLong(upperBound + 1L);
	}
}
