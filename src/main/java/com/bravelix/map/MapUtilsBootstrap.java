/*
 * Delegates the Kroll module bootstrap call to a native method.
 */
package com.bravelix.map;

import org.appcelerator.kroll.KrollExternalModule;

public class MapUtilsBootstrap implements KrollExternalModule
{

	@Override
	public void bootstrap()
	{
		nativeBootstrap();
	}
	
	private native void nativeBootstrap();

}
