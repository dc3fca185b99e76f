/*
 * Checked IOException subtype, caught when requesting Environment2 secondary storage.
 */
package com.bravelix.environment2;

import java.io.IOException;

public class NoSecondaryStorageException extends IOException {

}
