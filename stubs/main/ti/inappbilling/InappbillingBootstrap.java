/*
 * Stand-in for the Titanium module ti.inappbilling (In-app billing), outside code that can't be had: only
 * the members that this project calls.
 */
package ti.inappbilling;

import org.appcelerator.kroll.KrollExternalModule;

/** The module's native binding; a script's first require would bootstrap it. */
public class InappbillingBootstrap implements KrollExternalModule {
	@Override
	public void bootstrap() {
	}
}
