package com.privonor.android.mobile;

/**
 * An error that the SDK passes around as a value: a message, the exception behind it, and a tag
 * naming where it happened.
 */
final class Error {
	private final Throwable cause;
	private final String message;
	private final String tag;

	private Error(Throwable cause, String message, String tag) {
		this.cause = cause;
		this.message = message;
		this.tag = tag;
	}

	public static Error of(Throwable cause, String message) {
		return new Error(cause, message, null);
	}

	public Error withTag(String tag) {
		return new Error(cause, message, tag);
	}

	@Override
	public String toString() {
		return ((tag != null) ? "[" + tag + "] " : "") + message + ((cause != null) ? ": " + cause : "");
	}
}
