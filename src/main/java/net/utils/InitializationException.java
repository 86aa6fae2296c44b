package net.utils;

/**
 * A cache could not be loaded.
 */
public class InitializationException extends Exception {

	public InitializationException(String message, Throwable cause) {
		super(message, cause);
	}
}
