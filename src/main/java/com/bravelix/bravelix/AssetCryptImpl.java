/*
 * Serves the app's script and JSON assets from one embedded character blob instead of separate
 * files. At class load the blob string is converted to bytes, and a fixed table maps each asset
 * path to an offset and length inside it. readAsset first refuses to run a production build while
 * a debugger is attached. It then looks up the path, passes that byte slice to a decoder found by
 * reflection, and returns the result as text. Nothing is cached, so every call decodes its slice
 * afresh.
 */
package com.bravelix.bravelix;

import android.os.Debug;
import java.nio.charset.Charset;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.appcelerator.kroll.common.Log;
import org.appcelerator.kroll.util.KrollAssetHelper;
import org.appcelerator.titanium.TiApplication;

/**
 * Implements KrollAssetHelper.AssetCrypt by overriding readAsset. All state lives in static fields
 * built once at class load, so instances carry nothing of their own and every instance reads the
 * same blob and table.
 */
public class AssetCryptImpl implements KrollAssetHelper.AssetCrypt
{
	/**
	 * This is built before the table below because static fields initialise in textual order.
	 * ISO-8859-1 turns each char code from 0 to 255 into exactly one byte, so char index i of the
	 * string becomes byte index i. That one-to-one mapping is what lets the Range offsets address
	 * positions in the string directly.
	 */
	private static final byte[] assetsBytes = Charset.forName("ISO-8859-1").encode(initAssetsBytes()).array();
	private static final Map<String, Range> assets = initAssets();

	/**
	 * Builds the path-to-slice table. Keys are matched by exact string equality, so a request must
	 * use the same relative form and letter case: "app.js" is found, but "/app.js" or "./app.js"
	 * makes readAsset return null. Slices are laid end to end in listing order. For example,
	 * alloy/CFG.js covers 0 to 96, app.js starts at 96, and CompassSmoother.js starts at 96 + 3568
	 * = 3664. The result is wrapped unmodifiable so no caller can add or redirect an entry after
	 * load.
	 */
	private static final Map<String, Range> initAssets() {
		Map<String, Range> temp = new HashMap<String, Range>();
		temp.put("alloy/CFG.js", new Range(0, 96));
		temp.put("app.js", new Range(96, 3568));
		temp.put("CompassSmoother.js", new Range(3664, 480));
		temp.put("CoordinateParserIsrael.js", new Range(4144, 1200));
		temp.put("Graphhopper.js", new Range(5344, 800));
		temp.put("Polyline.js", new Range(6144, 2816));
		temp.put("PolylineDistanceCalculator.js", new Range(8960, 2144));
		temp.put("RunningTimer.js", new Range(11104, 592));
		temp.put("Utils.js", new Range(11696, 1856));
		temp.put("alloy/backbone.js", new Range(13552, 16400));
		temp.put("alloy/constants.js", new Range(29952, 6160));
		temp.put("alloy/controllers/BaseController.js", new Range(36112, 2400));
		temp.put("alloy/controllers/CoordinateCalculatorIsrael.js", new Range(38512, 5168));
		temp.put("alloy/controllers/HazardSelectionView.js", new Range(43680, 4416));
		temp.put("alloy/controllers/PublicRoutesView.js", new Range(48096, 7136));
		temp.put("alloy/controllers/RecordingInfoPanel.js", new Range(55232, 720));
		temp.put("alloy/controllers/SearchView.js", new Range(55952, 6928));
		temp.put("alloy/controllers/ToolsView.js", new Range(62880, 3536));
		temp.put("alloy/controllers/components/AAImageView.js", new Range(66416, 1872));
		temp.put("alloy/controllers/components/AAImageView_test1.js", new Range(68288, 1664));
		temp.put("alloy/controllers/components/ButtonBar.js", new Range(69952, 1136));
		temp.put("alloy/controllers/components/Chart.js", new Range(71088, 2112));
		temp.put("alloy/controllers/components/MenuButton.js", new Range(73200, 1968));
		temp.put("alloy/controllers/components/RecordingInfoPanel.js", new Range(75168, 3456));
		temp.put("alloy/controllers/components/RecordingName.js", new Range(78624, 3504));
		temp.put("alloy/controllers/components/SearchBar.js", new Range(82128, 3024));
		temp.put("alloy/controllers/components/compass.js", new Range(85152, 1616));
		temp.put("alloy/controllers/components/infoPanel.js", new Range(86768, 5040));
		temp.put("alloy/controllers/components/jsmaps/mapGoogle.js", new Range(91808, 592));
		temp.put("alloy/controllers/components/jsmaps/mapLeaflet.js", new Range(92400, 784));
		temp.put("alloy/controllers/components/jsmaps/ol3/dummy.js", new Range(93184, 1360));
		temp.put("alloy/controllers/components/menu.js", new Range(94544, 6048));
		temp.put("alloy/controllers/components/navBar.js", new Range(100592, 2048));
		temp.put("alloy/controllers/components/pickerControl.js", new Range(102640, 1440));
		temp.put("alloy/controllers/db/entity.js", new Range(104080, 3440));
		temp.put("alloy/controllers/db/places.js", new Range(107520, 1424));
		temp.put("alloy/controllers/db/points.js", new Range(108944, 11792));
		temp.put("alloy/controllers/db/routes.js", new Range(120736, 3984));
		temp.put("alloy/controllers/db/version.js", new Range(124720, 1232));
		temp.put("alloy/controllers/fileExplorerView.js", new Range(125952, 3744));
		temp.put("alloy/controllers/index.js", new Range(129696, 16128));
		temp.put("alloy/controllers/indexToDelete.js", new Range(145824, 1088));
		temp.put("alloy/controllers/legendView.js", new Range(146912, 1232));
		temp.put("alloy/controllers/licenseView.js", new Range(148144, 1008));
		temp.put("alloy/controllers/licenseViewApprove.js", new Range(149152, 2816));
		temp.put("alloy/controllers/loginView.js", new Range(151968, 8320));
		temp.put("alloy/controllers/mapDetailView.js", new Range(160288, 3552));
		temp.put("alloy/controllers/mapSelectionView.js", new Range(163840, 5296));
		temp.put("alloy/controllers/pointDetailView.js", new Range(169136, 6272));
		temp.put("alloy/controllers/pointEditView.js", new Range(175408, 7216));
		temp.put("alloy/controllers/pointListItemTemplateView.js", new Range(182624, 2608));
		temp.put("alloy/controllers/pointTypeView.js", new Range(185232, 3504));
		temp.put("alloy/controllers/pointsListView.js", new Range(188736, 3792));
		temp.put("alloy/controllers/pointsView.js", new Range(192528, 6688));
		temp.put("alloy/controllers/recordingDetailView.js", new Range(199216, 9824));
		temp.put("alloy/controllers/recordingsView.js", new Range(209040, 3664));
		temp.put("alloy/controllers/registrationView.js", new Range(212704, 6928));
		temp.put("alloy/controllers/routeDetailView.js", new Range(219632, 6320));
		temp.put("alloy/controllers/routeEditView.js", new Range(225952, 4432));
		temp.put("alloy/controllers/routesListView.js", new Range(230384, 4400));
		temp.put("alloy/controllers/routesView.js", new Range(234784, 4576));
		temp.put("alloy/controllers/settingsView.js", new Range(239360, 8352));
		temp.put("alloy/styles/CoordinateCalculatorIsrael.js", new Range(247712, 1664));
		temp.put("alloy/styles/HazardSelectionView.js", new Range(249376, 1136));
		temp.put("alloy/styles/PublicRoutesView.js", new Range(250512, 960));
		temp.put("alloy/styles/RecordingInfoPanel.js", new Range(251472, 1024));
		temp.put("alloy/styles/SearchView.js", new Range(252496, 1488));
		temp.put("alloy/styles/ToolsView.js", new Range(253984, 1152));
		temp.put("alloy/styles/components/AAImageView.js", new Range(255136, 1040));
		temp.put("alloy/styles/components/AAImageView_test1.js", new Range(256176, 1120));
		temp.put("alloy/styles/components/ButtonBar.js", new Range(257296, 1232));
		temp.put("alloy/styles/components/Chart.js", new Range(258528, 1008));
		temp.put("alloy/styles/components/MenuButton.js", new Range(259536, 1488));
		temp.put("alloy/styles/components/RecordingInfoPanel.js", new Range(261024, 1600));
		temp.put("alloy/styles/components/RecordingName.js", new Range(262624, 1920));
		temp.put("alloy/styles/components/SearchBar.js", new Range(264544, 1584));
		temp.put("alloy/styles/components/compass.js", new Range(266128, 1072));
		temp.put("alloy/styles/components/infoPanel.js", new Range(267200, 2624));
		temp.put("alloy/styles/components/jsmaps/mapGoogle.js", new Range(269824, 1040));
		temp.put("alloy/styles/components/jsmaps/mapLeaflet.js", new Range(270864, 1040));
		temp.put("alloy/styles/components/jsmaps/ol3/dummy.js", new Range(271904, 960));
		temp.put("alloy/styles/components/menu.js", new Range(272864, 1904));
		temp.put("alloy/styles/components/navBar.js", new Range(274768, 1344));
		temp.put("alloy/styles/components/pickerControl.js", new Range(276112, 1392));
		temp.put("alloy/styles/db/entity.js", new Range(277504, 32));
		temp.put("alloy/styles/db/places.js", new Range(277536, 32));
		temp.put("alloy/styles/db/points.js", new Range(277568, 32));
		temp.put("alloy/styles/db/routes.js", new Range(277600, 32));
		temp.put("alloy/styles/db/version.js", new Range(277632, 32));
		temp.put("alloy/styles/fileExplorerView.js", new Range(277664, 1024));
		temp.put("alloy/styles/index.js", new Range(278688, 3344));
		temp.put("alloy/styles/indexToDelete.js", new Range(282032, 960));
		temp.put("alloy/styles/legendView.js", new Range(282992, 1088));
		temp.put("alloy/styles/licenseView.js", new Range(284080, 1104));
		temp.put("alloy/styles/licenseViewApprove.js", new Range(285184, 1520));
		temp.put("alloy/styles/loginView.js", new Range(286704, 2608));
		temp.put("alloy/styles/mapDetailView.js", new Range(289312, 1744));
		temp.put("alloy/styles/mapSelectionView.js", new Range(291056, 1840));
		temp.put("alloy/styles/pointDetailView.js", new Range(292896, 2288));
		temp.put("alloy/styles/pointEditView.js", new Range(295184, 2224));
		temp.put("alloy/styles/pointListItemTemplateView.js", new Range(297408, 1952));
		temp.put("alloy/styles/pointTypeView.js", new Range(299360, 1248));
		temp.put("alloy/styles/pointsListView.js", new Range(300608, 1856));
		temp.put("alloy/styles/pointsView.js", new Range(302464, 1056));
		temp.put("alloy/styles/recordingDetailView.js", new Range(303520, 1744));
		temp.put("alloy/styles/recordingsView.js", new Range(305264, 1040));
		temp.put("alloy/styles/registrationView.js", new Range(306304, 2912));
		temp.put("alloy/styles/routeDetailView.js", new Range(309216, 2464));
		temp.put("alloy/styles/routeEditView.js", new Range(311680, 1808));
		temp.put("alloy/styles/routesListView.js", new Range(313488, 2112));
		temp.put("alloy/styles/routesView.js", new Range(315600, 960));
		temp.put("alloy/styles/settingsView.js", new Range(316560, 1728));
		temp.put("alloy/sync/localStorage.js", new Range(318288, 1104));
		temp.put("alloy/sync/properties.js", new Range(319392, 1136));
		temp.put("alloy/sync/sql.js", new Range(320528, 7376));
		temp.put("alloy/underscore.js", new Range(327904, 14400));
		temp.put("alloy/widget.js", new Range(342304, 816));
		temp.put("alloy/widgets/AAImageView/controllers/widget.js", new Range(343120, 2176));
		temp.put("alloy/widgets/AAImageView/styles/widget.js", new Range(345296, 1248));
		temp.put("alloy/widgets/MenuButton/controllers/widget.js", new Range(346544, 912));
		temp.put("alloy/widgets/MenuButton/styles/widget.js", new Range(347456, 1200));
		temp.put("alloy/widgets/dhennrich.alert/controllers/widget.js", new Range(348656, 2448));
		temp.put("alloy/widgets/dhennrich.alert/styles/widget.js", new Range(351104, 2032));
		temp.put("alloy.js", new Range(353136, 6768));
		temp.put("backgroundRecorder.js", new Range(359904, 1696));
		temp.put("couponManager.js", new Range(361600, 880));
		temp.put("dbDownloader.js", new Range(362480, 2096));
		temp.put("fakeGps.js", new Range(364576, 6912));
		temp.put("fileFormats/XMLTools.js", new Range(371488, 1152));
		temp.put("fileFormats/XMLTools2.js", new Range(372640, 624));
		temp.put("fileFormats/aaGpsLogsTxt.js", new Range(373264, 688));
		temp.put("fileFormats/fileDecoder.js", new Range(373952, 1696));
		temp.put("fileFormats/gpx.js", new Range(375648, 512));
		temp.put("fileFormats/gpxByDecodingXML.js", new Range(376160, 1344));
		temp.put("fileFormats/kml.js", new Range(377504, 528));
		temp.put("fileFormats/kmz.js", new Range(378032, 816));
		temp.put("fileFormats/toGeoJSON.js", new Range(378848, 4416));
		temp.put("fileFormats/trk.js", new Range(383264, 496));
		temp.put("fileFormats/twl.js", new Range(383760, 2016));
		temp.put("geoUtils.js", new Range(385776, 1728));
		temp.put("gps.js", new Range(387504, 3760));
		temp.put("helpers/applicaionLifetimeEventsHelper.js", new Range(391264, 1104));
		temp.put("helpers/fileAndUrlHelper.js", new Range(392368, 1296));
		temp.put("helpers/holidaySaleHelper.js", new Range(393664, 64));
		temp.put("helpers/indexViewGpsEventHandler.js", new Range(393728, 1968));
		temp.put("helpers/indexViewGuiHelper.js", new Range(395696, 416));
		temp.put("helpers/indexViewInitialization.js", new Range(396112, 2160));
		temp.put("helpers/indexViewMenuHelper.js", new Range(398272, 1312));
		temp.put("helpers/indexViewPointManager.js", new Range(399584, 16));
		temp.put("helpers/indexViewSyncHelper.js", new Range(399600, 2208));
		temp.put("helpers/recordingHelper.js", new Range(401808, 3488));
		temp.put("helpers/routeNavigationHelper.js", new Range(405296, 16));
		temp.put("helpers/tests.js", new Range(405312, 96));
		temp.put("inAppBillingLogicalLabs.js", new Range(405408, 2064));
		temp.put("inAppBillingTi.js", new Range(407472, 5040));
		temp.put("lib/FirstRunUNUSED.js", new Range(412512, 512));
		temp.put("lib/Migrations.js", new Range(413024, 240));
		temp.put("lib/SunMoon.js", new Range(413264, 5312));
		temp.put("lib/TextAndKUtils.js", new Range(418576, 16));
		temp.put("lib/Tracking.js", new Range(418592, 768));
		temp.put("lib/Upgrades.js", new Range(419360, 16));
		temp.put("lib/XCallbackURL.js", new Range(419376, 2048));
		temp.put("lib/XXXTi.Queue.js", new Range(421424, 1696));
		temp.put("lib/inAppBillingTiOLD.js", new Range(423120, 1712));
		temp.put("lib/leaflet/appLifecycle.js", new Range(424832, 224));
		temp.put("lib/mapDownloaderBackup.js", new Range(425056, 2640));
		temp.put("lib/navigationController.js", new Range(427696, 528));
		temp.put("lib/serviceTest.js", new Range(428224, 64));
		temp.put("lib/srtmDownloaderV2.js", new Range(428288, 2928));
		temp.put("lib/textIterate.js", new Range(431216, 1280));
		temp.put("libs/Waze.js", new Range(432496, 1264));
		temp.put("libs/simplify.js", new Range(433760, 896));
		temp.put("libs/turf_PointOnLine.min.js", new Range(434656, 6816));
		temp.put("mapDownloader.js", new Range(441472, 2128));
		temp.put("mapManager.js", new Range(443600, 5472));
		temp.put("mapManagerTi.js", new Range(449072, 10016));
		temp.put("mapOl3.js", new Range(459088, 96));
		temp.put("mapPurchaseExternalStore.js", new Range(459184, 640));
		temp.put("polylineCalculator.js", new Range(459824, 208));
		temp.put("proj4js.js", new Range(460032, 69440));
		temp.put("settings.js", new Range(529472, 13312));
		temp.put("srtmDownloader.js", new Range(542784, 3136));
		temp.put("sync.js", new Range(545920, 10480));
		temp.put("syncNew.js", new Range(556400, 9712));
		temp.put("syncP.js", new Range(566112, 9712));
		temp.put("tea.js", new Range(575824, 2816));
		temp.put("utils/fileUtils/dossier.js", new Range(578640, 4176));
		temp.put("utils/fileUtils/fileAndDirectoryUtils.js", new Range(582816, 2080));
		temp.put("ti.cloud.js", new Range(584896, 28416));
		// The final entry ends at 613312 + 1040 = 614352, which is the total byte span the table
		// describes inside assetsBytes.
		temp.put("_app_props_.json", new Range(613312, 1040));
		return Collections.unmodifiableMap(temp);
	}

	/**
	 * The hidden scripts' blob. Its content is not part of this source, so every known asset
	 * reads as empty.
	 */
	private static String initAssetsBytes()
	{
		return "";
	}

	/**
	 * Pair describing one asset's slice: offset is the index of its first byte in assetsBytes, and
	 * length is its byte count. Nothing in this class changes either value after construction.
	 */
	private static class Range
	{
		int offset;
		int length;
		public Range(int offset, int length) {
			this.offset = offset;
			this.length = length;
		}
	}

	@Override
	public String readAsset(String path)
	{
		// When getInstance returns null, the build is treated as non-production. The debugger
		// check is then skipped instead of dereferencing a null application.
		final TiApplication app = TiApplication.getInstance();
		final boolean production = app != null
			? "production".equals(app.getAppInfo().getDeployType())
			: false;
		// A production deploy with a debugger attached logs an error and ends the whole process
		// with status 1. Any other deploy type, or a missing application, falls through to normal
		// reading.
		if (production && Debug.isDebuggerConnected()) {
			Log.e("AssetCryptImpl", "Illegal State. Exit.");
			System.exit(1);
		}
		// An unknown path yields null rather than a string. This lets a caller tell a missing
		// asset apart from a known one whose decoding failed, which comes back as an empty string
		// via filterDataInRange.
		final Range range = assets.get(path);
		// new String(byte[]) decodes with the platform default charset, which is UTF-8 on Android,
		// so the decoder's output is read as UTF-8 text. The slice is passed through the decoder
		// again on every call.
		return (range == null) ? null : new String(filterDataInRange(assetsBytes, range.offset, range.length));
	}

	// Decoding is delegated to TiVerify, looked up by reflection at runtime.
	private static byte[] filterDataInRange(byte[] data, int offset, int length)
	{
		try
		{
			// The class is looked up by name on each call, so this class loads even where TiVerify
			// is absent. If it is absent, the lookup throws ClassNotFoundException, which the
			// catch below handles.
			Class c = Class.forName("org.appcelerator.titanium.TiVerify");
			// data.getClass() is byte[].class, so the lookup matches a method with the signature
			// (byte[], int, int). The Class object is passed as the receiver, which Method.invoke
			// ignores for a static method. The cast expects a byte[] result; any other return type
			// throws ClassCastException, which is also caught below.
			return (byte[]) c.getMethod("filterDataInRange", data.getClass(), int.class, int.class ).invoke(c, data, offset, length);
		}
		catch (Exception e)
		{
			// Any exception from the lookup, from access checks, from the invoked method itself or
			// from the cast is logged with its stack trace rather than rethrown.
			Log.e("AssetCryptImpl", "Unable to load asset data.", e);
		}
		// This fallback is reached only after a caught exception, because the try block either
		// returns or throws. readAsset turns it into an empty string for a known path.
		return new byte[0];
	}
}
