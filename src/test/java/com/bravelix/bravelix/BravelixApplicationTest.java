/*
 * Launches the activity under Robolectric and checks what the launch registered: the asset crypt,
 * the runtime's external modules with matching module infos, and the storage options. A second
 * test checks which asset names the crypt answers.
 */
package com.bravelix.bravelix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import com.bravelix.map.util.StorageOptions;

import java.util.HashSet;
import java.util.Set;

import org.appcelerator.kroll.KrollModule;
import org.appcelerator.kroll.KrollModuleInfo;
import org.appcelerator.kroll.KrollRuntime;
import org.appcelerator.kroll.runtime.v8.V8Runtime;
import org.appcelerator.kroll.util.KrollAssetHelper;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BravelixApplicationTest {

	@Test
	public void launchRegistersCryptModulesAndInfos() {
		Robolectric.buildActivity(BravelixActivity.class).setup();

		assertTrue(KrollAssetHelper.getAssetCrypt() instanceof AssetCryptImpl);
		V8Runtime runtime = (V8Runtime) KrollRuntime.getInstance();
		// Exactly seven external modules are expected, so adding or removing a module means
		// changing this count.
		assertEquals(7, runtime.getExternalModules().size());
		assertEquals(com.bravelix.database.DatabaseBootstrap.class, runtime.getExternalModules().get("com.bravelix.database"));
		Set<String> ids = new HashSet<String>();
		for (KrollModuleInfo info : KrollModule.getCustomModuleInfoList()) {
			ids.add(info.id);
		}
		// Set equality: every external module id has a module info, and no info is left without a
		// module.
		assertEquals(runtime.getExternalModules().keySet(), ids);
		// MapModule.onAppCreate filled the storage options with the primary storage first.
		assertTrue(StorageOptions.count >= 1);
		assertEquals(Environment.getExternalStorageDirectory().getPath(), StorageOptions.paths[0]);
	}

	@Test
	public void unknownAssetIsNullAndKnownOneCouldNotLoad() {
		AssetCryptImpl crypt = new AssetCryptImpl();
		// Only the bare name "app.js" yields a value, the empty string; unknown names and a
		// leading slash give null.
		assertNull(crypt.readAsset("nothing.js"));
		assertNull(crypt.readAsset("/app.js"));
		assertEquals("", crypt.readAsset("app.js"));
		assertEquals("", KrollAssetHelper.readAsset("Resources/app.js"));
	}
}
