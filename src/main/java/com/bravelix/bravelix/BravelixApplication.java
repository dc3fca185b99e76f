/*
 * Starts the app process and wires up the JavaScript runtime and its native modules, in a fixed
 * order inside onCreate. First the base class starts up, then the fixed app metadata is set and
 * posted, and then an asset crypt is handed to KrollAssetHelper. Next a V8 runtime is built, each
 * external module's bootstrap class is registered on it, and only then is it passed to
 * KrollRuntime.init. After postOnCreate, each module gets its onAppCreate hook where one is
 * called, followed by its descriptive info, so that JavaScript code can look the modules up.
 */
package com.bravelix.bravelix;

import org.appcelerator.kroll.util.KrollAssetHelper;
import org.appcelerator.titanium.TiApplication;
import org.appcelerator.titanium.TiRootActivity;

public final class BravelixApplication extends TiApplication {
	private static final String TAG = "BravelixApplication";

	public void onCreate() {
		super.onCreate();

		// This must be assigned before postAppInfo below, because that call works with this field.
		appInfo = new BravelixAppInfo(this);

		this.postAppInfo();
		
		// From here on, KrollAssetHelper passes asset reads through this AssetCryptImpl instance.
		KrollAssetHelper.setAssetCrypt( new AssetCryptImpl() );		

		// Each addExternalModule call pairs a module id with the bootstrap class that loads it.
		// All seven are registered before the runtime is passed to KrollRuntime.init.
		org.appcelerator.kroll.runtime.v8.V8Runtime runtime = new org.appcelerator.kroll.runtime.v8.V8Runtime();
		runtime.addExternalModule("com.bravelix.map", com.bravelix.map.MapUtilsBootstrap.class);
		runtime.addExternalModule("com.bravelix.utilsandroid", com.bravelix.utilsandroid.UtilsAndroidBootstrap.class);
		runtime.addExternalModule("com.bravelix.database", com.bravelix.database.DatabaseBootstrap.class);
		runtime.addExternalModule("ti.inappbilling", ti.inappbilling.InappbillingBootstrap.class);
		runtime.addExternalModule("com.feistapps.contentresolver", com.feistapps.contentresolver.ContentresolverBootstrap.class);
		runtime.addExternalModule("bencoding.android.tools", bencoding.android.tools.AndroidtoolsBootstrap.class);
		runtime.addExternalModule("com.bravelix.environment2", com.bravelix.environment2.Environment2Bootstrap.class);
		org.appcelerator.kroll.KrollRuntime.init(this, runtime);

		// The module hooks and info registrations come only after postOnCreate has run.
		this.postOnCreate();
		com.bravelix.map.MapModule.onAppCreate(this);
		org.appcelerator.kroll.KrollModule.addCustomModuleInfo(new  org.appcelerator.kroll.KrollModuleInfo("map", "com.bravelix.map", "e5db088a-5113-4c98-9457-8a59e3df98ab", "0.2", "My module", "Your Name", "Specify your license", "Copyright (c) 2013 by Your Company"));
		com.bravelix.utilsandroid.UtilsAndroidModule.onAppCreate(this);
		org.appcelerator.kroll.KrollModule.addCustomModuleInfo(new  org.appcelerator.kroll.KrollModuleInfo("utils_android", "com.bravelix.utilsandroid", "63205077-69bb-4111-a73e-2b8ce0223c6a", "0.2", "My module", "Your Name", "Specify your license", "Copyright (c) 2014 by Your Company"));
		com.bravelix.database.DatabaseModule.onAppCreate(this);
		org.appcelerator.kroll.KrollModule.addCustomModuleInfo(new  org.appcelerator.kroll.KrollModuleInfo("database", "com.bravelix.database", "0a93da36-4106-4a16-aeef-923a4fdafb71", "0.1", "My module", "Your Name", "Specify your license", "Copyright (c) 2013 by Your Company"));
		// For inappbilling, only the module info is registered; no onAppCreate hook is called for
		// it here.
		org.appcelerator.kroll.KrollModule.addCustomModuleInfo(new  org.appcelerator.kroll.KrollModuleInfo("inappbilling", "ti.inappbilling", "3bdb4cb3-765b-41cc-8268-d8deb35ece07", "3.0.2", "In-App Billing Module", "Author One (Example Labs) and Author Two", "Apache License, Version 2.0", "Copyright (c) 2010-2014 by Appcelerator,  Inc."));
		com.feistapps.contentresolver.ContentresolverModule.onAppCreate(this);
		org.appcelerator.kroll.KrollModule.addCustomModuleInfo(new  org.appcelerator.kroll.KrollModuleInfo("contentresolver", "com.feistapps.contentresolver", "2422f732-1b60-4fc3-b9e2-2da6dda538cf", "0.1", "My module", "Your Name", "Specify your license", "Copyright (c) 2014 by Your Company"));
		bencoding.android.tools.AndroidtoolsModule.onAppCreate(this);
		org.appcelerator.kroll.KrollModule.addCustomModuleInfo(new  org.appcelerator.kroll.KrollModuleInfo("AndroidTools", "bencoding.android.tools", "c8a9f567-5923-4534-a567-cefcc17a0a7d", "0.4", "A collection of utilities designed to make working with Titanium on Android alittle easier.", "Sample Developer", "Apache 2 see attached licensing file", "Copyright (c) 2013 by Sample Developer"));
		com.bravelix.environment2.Environment2Module.onAppCreate(this);
		org.appcelerator.kroll.KrollModule.addCustomModuleInfo(new  org.appcelerator.kroll.KrollModuleInfo("environment2", "com.bravelix.environment2", "315a368c-7448-4986-bff3-d27c7be53502", "1.1.0", "environment2", "Your Name", "Specify your license", "Copyright (c) 2015 by Your Company"));
	}

	public void verifyCustomModules(TiRootActivity rootActivity) {
		
	}
}
