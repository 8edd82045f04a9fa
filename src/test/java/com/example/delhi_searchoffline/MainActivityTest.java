/*
 * Robolectric tests that run MainActivity through its real lifecycle and check the map, the menu,
 * the search list, the dialogs and the GPS tracker. The GPS provider, a last known fix and the
 * storage state are set on shadows before start() is called, because setup() runs the activity's
 * start-up code that reads them. The search helper drives the search item, text field and button
 * as a user would. Toasts, log lines and the shadow location manager's listener list are the
 * observable results, and the ad classes report only through log messages.
 */
package com.example.delhi_searchoffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Environment;
import android.provider.Settings;
import android.view.Menu;
import android.view.Window;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupMenu;
import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.tileprovider.MapTile;
import org.osmdroid.tileprovider.MapTileProviderBase;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.ItemizedIconOverlay;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import com.ralradex.pune_searchoffline.R;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	/**
	 * Runs before every test. External storage must read as mounted, since the first test expects
	 * the tile zip to be copied under it.
	 */
	@Before
	public void mountSharedStorage() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	}

	/**
	 * setup() takes the activity through create, start and resume, so its map, menu and first
	 * toast exist when this returns.
	 */
	private static MainActivity start() {
		return Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	/**
	 * Sets the flag on the shadow of the application's own location manager, which is the one
	 * GPSTracker reads. The shadow is returned so a caller can add a last known fix or inspect
	 * listeners.
	 */
	private static ShadowLocationManager gps(boolean enabled) {
		Context app = RuntimeEnvironment.getApplication();
		ShadowLocationManager lm = shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
		lm.setProviderEnabled(LocationManager.GPS_PROVIDER, enabled);
		return lm;
	}

	/**
	 * Builds a GPS-provider location with only latitude and longitude set.
	 */
	private static Location fix(double lat, double lon) {
		Location l = new Location(LocationManager.GPS_PROVIDER);
		l.setLatitude(lat);
		l.setLongitude(lon);
		return l;
	}

	/**
	 * The 0.002 degree tolerance allows for rounding in the map's centre; the zoom level must
	 * match exactly.
	 */
	private static void assertMap(MainActivity a, double lat, double lon, int zoom) {
		MapView map = (MapView) a.findViewById(R.id.map1);
		assertEquals(lat, map.getMapCenter().getLatitude(), 0.002);
		assertEquals(lon, map.getMapCenter().getLongitude(), 0.002);
		assertEquals(zoom, map.getZoomLevel());
	}

	/**
	 * Counts the items of the first overlay, which is taken to be an ItemizedIconOverlay. A map
	 * with no overlays counts as 0.
	 */
	private static int markers(MainActivity a) {
		MapView map = (MapView) a.findViewById(R.id.map1);
		return map.getOverlays().isEmpty() ? 0 : ((ItemizedIconOverlay<?>) map.getOverlays().get(0)).size();
	}

	/**
	 * Returns the list view even when the search set no adapter, so callers can check for that
	 * case.
	 */
	private static ListView search(MainActivity a, String text) {
		shadowOf(a).clickMenuItem(R.id.menu_search);
		((EditText) a.findViewById(R.id.editText1)).setText(text);
		a.findViewById(R.id.button1).performClick();
		return (ListView) a.findViewById(R.id.listView1);
	}

	/**
	 * True when any captured log line's message equals the text exactly.
	 */
	private static boolean logged(String message) {
		return ShadowLog.getLogs().stream().anyMatch(l -> l.msg.equals(message));
	}

	/**
	 * Rows look like "Katraj,  0.0 km", with two spaces after the comma. The pattern accepts only
	 * a dot as decimal mark; stripping the name prefix and " km" leaves "0.0" to parse.
	 */
	private static double km(ListView list, int row) {
		String text = (String) list.getItemAtPosition(row);
		assertTrue(text, text.matches("[A-Za-z ]+,  [0-9.]+ km"));
		return Double.parseDouble(text.replaceAll(".*,  | km", ""));
	}

	@Test
	public void startWithoutFixCopiesDataAndShowsDefaultCentre() throws Exception {
		gps(false);
		MainActivity a = start();
		assertMap(a, 18.529, 73.869, 11);
		assertEquals(0, markers(a));
		assertEquals("map loaded", ShadowToast.getTextOfLatestToast());
		File db = new File(a.getApplicationInfo().dataDir, "pune.s3db");
		assertEquals(a.getAssets().open("pune.s3db").available(), db.length());
		assertTrue(new File(Environment.getExternalStorageDirectory(), "osmdroid/PUNE.zip").length() > 0);
		assertTrue(logged("banner ad requested"));
		// The tile under the default centre at zoom 11 comes from the zip; the network is off.
		MapTileProviderBase tiles = ((MapView) a.findViewById(R.id.map1)).getTileProvider();
		// Polls up to 50 times at 100 ms, about 5 seconds. Each pass idles the main looper so the
		// tile provider's posted callbacks can deliver the tile.
		for (int i = 0; i < 50 && tiles.getMapTile(new MapTile(11, 1444, 916)) == null; i++) {
			Thread.sleep(100);
			ShadowLooper.idleMainLooper();
		}
		assertNotNull(tiles.getMapTile(new MapTile(11, 1444, 916)));
	}

	/**
	 * The file is written before start(), so the test passes only if start-up leaves an existing
	 * database untouched rather than copying the asset over it.
	 */
	@Test
	public void startKeepsAnExistingDatabase() throws Exception {
		File db = new File(RuntimeEnvironment.getApplication().getApplicationInfo().dataDir, "pune.s3db");
		Files.write(db.toPath(), "old".getBytes());
		start();
		assertEquals("old", new String(Files.readAllBytes(db.toPath())));
	}

	/**
	 * With a last known fix, the map centres on it at zoom 14 and one marker is placed.
	 */
	@Test
	public void startWithFixCentresOnIt() {
		gps(true).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(18.5308, 73.8475));
		MainActivity a = start();
		assertMap(a, 18.5308, 73.8475, 14);
		assertEquals(1, markers(a));
	}

	/**
	 * The menu of a throwaway PopupMenu serves as an empty Menu for the options-panel callback to
	 * fill.
	 */
	@Test
	public void optionsMenuHasThreeItems() {
		MainActivity a = start();
		Menu menu = new PopupMenu(a, a.findViewById(R.id.map1)).getMenu();
		assertTrue(a.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu));
		assertEquals(3, menu.size());
		assertEquals("GPS", menu.findItem(R.id.menu_GPS).getTitle());
		assertEquals("GPS off", menu.findItem(R.id.menu_GPS_OFF).getTitle());
		assertEquals("Search", menu.findItem(R.id.menu_search).getTitle());
	}

	@Test
	public void menuGpsWithGpsOffAsksToEnableIt() {
		gps(false);
		MainActivity a = start();
		assertTrue(shadowOf(a).clickMenuItem(R.id.menu_GPS));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Runs the work posted by the button click before the started activity is read.
		ShadowLooper.idleMainLooper();
		assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(a).getNextStartedActivity().getAction());
	}

	/**
	 * With GPS on, start-up registers a location listener; the "GPS off" item must remove it.
	 */
	@Test
	public void menuGpsOffStopsUpdates() {
		ShadowLocationManager lm = gps(true);
		MainActivity a = start();
		assertFalse(lm.getLocationUpdateListeners().isEmpty());
		assertTrue(shadowOf(a).clickMenuItem(R.id.menu_GPS_OFF));
		assertTrue(lm.getLocationUpdateListeners().isEmpty());
	}

	/**
	 * Before any fix is delivered, getLocation falls back to the last known location. After
	 * simulateLocation, onLocationChanged has stored the new fix, so that fix wins. A new tracker
	 * with GPS disabled returns null even though a last known location is set.
	 */
	@Test
	public void trackerPrefersDeliveredFixAndGivesNullWithoutGps() {
		ShadowLocationManager lm = gps(true);
		Location known = fix(18.5, 73.8), delivered = fix(18.6, 73.9);
		lm.setLastKnownLocation(LocationManager.GPS_PROVIDER, known);
		GPSTracker tracker = new GPSTracker(RuntimeEnvironment.getApplication());
		assertEquals(known.getLatitude(), tracker.getLocation().getLatitude(), 0);
		lm.simulateLocation(delivered);
		ShadowLooper.idleMainLooper();
		assertEquals(delivered.getLatitude(), tracker.getLocation().getLatitude(), 0);
		gps(false);
		assertNull(new GPSTracker(RuntimeEnvironment.getApplication()).getLocation());
	}

	@Test
	public void copyFdToFileCopiesAllBytes() throws Exception {
		File src = File.createTempFile("src", null), dst = File.createTempFile("dst", null);
		Files.write(src.toPath(), "pune places".getBytes());
		try (FileInputStream in = new FileInputStream(src)) {
			MainActivity.copyFdToFile(in.getFD(), dst);
		}
		assertEquals("pune places", new String(Files.readAllBytes(dst.toPath())));
	}

	/**
	 * complain puts "Error: " before the given text in its dialog.
	 */
	@Test
	public void complainShowsErrorDialog() {
		MainActivity a = start();
		a.complain("disk full");
		assertEquals("Error: disk full", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
	}

	/**
	 * An empty query only shows a toast; the list keeps a null adapter.
	 */
	@Test
	public void searchWithEmptyFieldAsksForAName() {
		ListView list = search(start(), "");
		assertEquals("Please give place name and search", ShadowToast.getTextOfLatestToast());
		assertNull(list.getAdapter());
	}

	/**
	 * With GPS off, distances are measured from the default location and a toast says so. "Peth"
	 * matches 14 places, listed nearest first, with Mangalwar Peth at the top; each row is checked
	 * to be no farther than the next.
	 */
	@Test
	public void searchListsMatchesNearestFirstFromDefaultCentre() {
		gps(false);
		ListView list = search(start(), "Peth");
		assertTrue(ShadowToast.showedToast("No GPS; Distances are from Default location"));
		assertEquals("14 selections available", ShadowToast.getTextOfLatestToast());
		assertEquals(14, list.getCount());
		assertTrue(((String) list.getItemAtPosition(0)).startsWith("Mangalwar Peth,  "));
		for (int i = 1; i < 14; i++) {
			assertTrue(km(list, i - 1) <= km(list, i));
		}
	}

	/**
	 * The "de" qualifier runs the activity in a locale that writes decimals with a comma. km()
	 * fails unless rows still use a dot.
	 */
	@Test
	@Config(qualifiers = "de")
	public void searchListsDistancesWhereTheLocaleUsesADecimalComma() {
		ListView list = search(start(), "Peth");
		assertEquals(14, list.getCount());
		km(list, 0);
	}

	/**
	 * The fix is placed at Katraj, so its row reads 0.0 km and no default-location toast appears.
	 */
	@Test
	public void searchMeasuresFromTheGpsFix() {
		gps(true).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(18.4575, 73.8677));
		ListView list = search(start(), "katraj");
		assertEquals("Katraj,  0.0 km", list.getItemAtPosition(0));
		assertFalse(ShadowToast.showedToast("No GPS; Distances are from Default location"));
	}

	@Test
	public void tappingAResultShowsItOnTheMap() {
		gps(false);
		MainActivity a = start();
		ListView list = search(a, "Peth");
		String row = (String) list.getItemAtPosition(12);
		// Row 12 is Sadashiv Peth. Idling the looper lets the click's posted work run before the
		// map, toast and log are checked.
		shadowOf(list).performItemClick(12);
		ShadowLooper.idleMainLooper();
		assertTrue(row.startsWith("Sadashiv Peth,  "));
		assertMap(a, 18.511, 73.8495, 14);
		assertEquals(11, markers(a));
		assertEquals(row, ShadowToast.getTextOfLatestToast());
		assertTrue(logged("interstitial ad shown"));
	}

	/**
	 * Back after a search starts a fresh MainActivity and finishes this one.
	 */
	@Test
	public void backAfterSearchRestartsTheStartMap() {
		MainActivity a = start();
		search(a, "Peth");
		a.onBackPressed();
		Intent next = shadowOf(a).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(a.isFinishing());
	}

	/**
	 * Back on the start map starts nothing, finishes the activity and requests an interstitial.
	 */
	@Test
	public void backOnStartMapRequestsInterstitialAndFinishes() {
		MainActivity a = start();
		a.onBackPressed();
		assertNull(shadowOf(a).getNextStartedActivity());
		assertTrue(a.isFinishing());
		assertTrue(logged("interstitial ad requested"));
	}
}
