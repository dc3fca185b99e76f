/*
 * Stand-in for the Titanium host framework (no registry serves it): only the members that this
 * project calls, doing the host's part for them. Not Titanium's own code.
 */
package org.appcelerator.kroll.annotations;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/** Marks what a module exposes to scripts; the stand-in only keeps the marks. */
public @interface Kroll {
	@Retention(RetentionPolicy.RUNTIME)
	public @interface module {
		String name() default "";
		String id() default "";
	}

	@Retention(RetentionPolicy.RUNTIME)
	public @interface method {
		boolean runOnUiThread() default false;
	}

	@Retention(RetentionPolicy.RUNTIME)
	public @interface onAppCreate {}

	@Retention(RetentionPolicy.RUNTIME)
	public @interface getProperty {}

	@Retention(RetentionPolicy.RUNTIME)
	public @interface setProperty {}

	@Retention(RetentionPolicy.RUNTIME)
	public @interface constant {}
}
