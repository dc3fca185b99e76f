/*
 * Replacement for SQLCipher for Android (served only as Android-native code, which can't load on
 * a desktop JVM): only the members that this project calls.
 */
package net.sqlcipher;

/** A failed database operation. */
public class SQLException extends RuntimeException {
	public SQLException(String message, Throwable cause) {
		super(message, cause);
	}
}
