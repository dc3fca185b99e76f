/*
 * Forwards the Kroll external-module bootstrap callback directly to a private native method.
 */
package com.bravelix.environment2;

import org.appcelerator.kroll.KrollExternalModule;

public class Environment2Bootstrap implements KrollExternalModule {

    @Override
    public void bootstrap() {
        nativeBootstrap();
    }

    private native void nativeBootstrap();
}
