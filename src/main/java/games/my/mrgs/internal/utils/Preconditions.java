/*
 * Guards that throw at once on a bad argument, each carrying the caller's message:
 * NullPointerException for a null value, and IllegalArgumentException for a null or empty string.
 */
package games.my.mrgs.internal.utils;

public final class Preconditions {
    private Preconditions() {}

    public static void checkNotNull(Object value, String message) {
        if (value == null) {
            throw new NullPointerException(message);
        }
    }

    public static void checkStringNotEmpty(String value, String message) {
        if (value == null || value.isEmpty()) {
            throw new IllegalArgumentException(message);
        }
    }
}
