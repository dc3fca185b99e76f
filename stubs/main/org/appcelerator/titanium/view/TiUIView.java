/*
 * Stand-in for the Titanium host framework (no registry serves it): only the members that this
 * project calls, doing the host's part for them. Not Titanium's own code.
 */
package org.appcelerator.titanium.view;

import android.view.View;

import org.appcelerator.kroll.KrollDict;
import org.appcelerator.titanium.proxy.TiViewProxy;

/** The native side of a script's view. */
public abstract class TiUIView {
	protected final TiViewProxy proxy;
	private final TiCompositeLayout.LayoutParams layoutParams = new TiCompositeLayout.LayoutParams();
	private View nativeView;

	public TiUIView(TiViewProxy proxy) {
		this.proxy = proxy;
	}

	public TiCompositeLayout.LayoutParams getLayoutParams() {
		return layoutParams;
	}

	public View getNativeView() {
		return nativeView;
	}

	/** Gives the view its layout parameters and registers its touch events. */
	public void setNativeView(View view) {
		nativeView = view;
		view.setLayoutParams(layoutParams);
		registerTouchEvents(view);
	}

	/** No script listens for touches here, so nothing is registered. */
	protected void registerTouchEvents(View view) {
	}

	public void processProperties(KrollDict d) {
	}
}
