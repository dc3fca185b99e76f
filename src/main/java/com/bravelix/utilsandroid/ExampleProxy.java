/*
 * Titanium view proxy whose view is a composite layout filling its parent, arranged horizontally
 * or vertically from the proxy's "layout" property. Creation options, printMessage and setMessage
 * only write debug logs. getMessage returns a fixed string, and setMessage stores nothing.
 */
package com.bravelix.utilsandroid;

import android.app.Activity;

import org.appcelerator.kroll.KrollDict;
import org.appcelerator.titanium.proxy.TiViewProxy;
import org.appcelerator.titanium.util.Log;
import org.appcelerator.titanium.util.TiConvert;
import org.appcelerator.titanium.view.TiCompositeLayout;
import org.appcelerator.titanium.view.TiUIView;

public class ExampleProxy extends TiViewProxy {
    // Standard Debugging variables
    private static final String TAG = "ExampleProxy";

    // Constructor
    public ExampleProxy() {

        super();
    }

    @Override
    public TiUIView createView(Activity activity) {
        TiUIView view = new ExampleView(this);
        view.getLayoutParams().autoFillsHeight = true;
        view.getLayoutParams().autoFillsWidth = true;
        return view;
    }

    // Handle creation options
    @Override
    public void handleCreationDict(KrollDict options) {
        super.handleCreationDict(options);

        if (options.containsKey("message")) {
            Log.d(TAG, "example created with message: " + options.get("message"));
        }
    }

    private class ExampleView extends TiUIView {
        public ExampleView(TiViewProxy proxy) {
            super(proxy);

            // Any "layout" value other than "horizontal" or "vertical", or no value at all, keeps
            // the default arrangement.
            TiCompositeLayout.LayoutArrangement arrangement = TiCompositeLayout.LayoutArrangement.DEFAULT;
            if (proxy.hasProperty("layout")) {
                String layoutProperty = TiConvert.toString(proxy.getProperty("layout"));
                if (layoutProperty.equals("horizontal")) {
                    arrangement = TiCompositeLayout.LayoutArrangement.HORIZONTAL;
                } else if (layoutProperty.equals("vertical")) {
                    arrangement = TiCompositeLayout.LayoutArrangement.VERTICAL;
                }
            }
            // The native Android view is the layout itself, created on the proxy's activity.
            setNativeView(new TiCompositeLayout(proxy.getActivity(), arrangement));
        }

        @Override
        public void processProperties(KrollDict d) {
            // Adds nothing to the base property handling.
            super.processProperties(d);
        }
    }

    // Methods
    public void printMessage(String message) {
        Log.d(TAG, "printing message: " + message);
    }

    // Properties

    public String getMessage() {
        return "Hello World from my module";
    }

    public void setMessage(String message) {
        // The value is only logged, so getMessage keeps returning the same fixed text.
        Log.d(TAG, "Tried setting module message to: " + message);
    }

}
