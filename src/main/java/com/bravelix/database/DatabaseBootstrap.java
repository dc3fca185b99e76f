/*
 * Serves as the runtime's bootstrap entry for the database module; bootstrap hands off directly to
 * a native method.
 */
package com.bravelix.database;

import org.appcelerator.kroll.KrollExternalModule;

public class DatabaseBootstrap implements KrollExternalModule
{

	@Override
	public void bootstrap()
	{
		nativeBootstrap();
	}
	
	private native void nativeBootstrap();

}
