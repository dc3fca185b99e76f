/*
 * Kroll module bootstrap entry point that passes the work straight to a native method.
 */
package com.bravelix.utilsandroid;

import org.appcelerator.kroll.KrollExternalModule;

public class UtilsAndroidBootstrap implements KrollExternalModule {

    @Override
    public void bootstrap() {
        nativeBootstrap();
    }

    private native void nativeBootstrap();

}
