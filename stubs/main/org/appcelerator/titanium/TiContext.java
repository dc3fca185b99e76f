/*
 * Stand-in for the Titanium host framework (no registry serves it): only the members that this
 * project calls, doing the host's part for them. Not Titanium's own code.
 */
package org.appcelerator.titanium;

/** The legacy per-script context that old module constructors take. */
public class TiContext {
}
