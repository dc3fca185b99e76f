/*
 * Holds one compile-time logging switch, set to true.
 */
package com.bravelix.map.util;

public class LoggerConfig {
    public static final boolean ON = true;
}
