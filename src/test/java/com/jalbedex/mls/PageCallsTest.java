/*
 * Calls MLSJavascriptInterface the way the web page does on a freshly launched Uniscape and checks
 * the side effects. These are started and stopped services, GPS requests, odometer values and
 * sources, the foreground notification, the screen lock, sounds and launched activities. Services
 * are started by hand from the intents the page records, and fixes are pushed through the
 * LocationManager shadow. login and gpsFix are package-private so AVLPosterServiceTest can build
 * the same config and fix.
 */
package com.jalbedex.mls;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.admin.DevicePolicyManager;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.location.Location;
import android.location.LocationManager;
import android.location.LocationRequest;
import android.media.SoundPool;

import com.jalbedex.mls.util.IntermotiveBTUtils;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSoundPool;

import java.lang.reflect.Field;
import java.util.List;

/** The web app's MLSApp1_1 calls, taken from Uniscape's WebView, and the GPS service they start. */
@RunWith(RobolectricTestRunner.class)
public class PageCallsTest {

    private static final String GPS = LocationManager.GPS_PROVIDER;
    /**
     * Package name of the companion app that the last test installs into the package manager
     * shadow.
     */
    private static final String TRANSIT_CHECK = "com.revecorp.android.transitcheck";

    private Application app;
    private Uniscape uniscape;
    private MLSJavascriptInterface page;
    private LocationManager locations;

    @Before
    public void setUp() throws ReflectiveOperationException {
        TestSupport.resetGlobals();
        app = RuntimeEnvironment.getApplication();
        uniscape = TestSupport.launchUniscape();
        page = TestSupport.page(uniscape);
        locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // Clears service starts recorded during launch, so getNextStartedService returns only what
        // each test's own page calls start.
        shadowOf(app).clearStartedServices();
    }

    /**
     * Driver 42 and route 7 are fixed and reappear in the posted record, and MinDist is always 10.
     * Every value is a string, so text such as MinTime soon can be tried.
     */
    static String login(String busId, String url, String mileage, String minTime) {
        return "{\"DriverID\":\"42\",\"RouteID\":\"7\",\"BusID\":\"" + busId + "\",\"URL\":\"" + url
                + "\",\"Mileage\":\"" + mileage + "\",\"MinTime\":\"" + minTime + "\",\"MinDist\":\"10\"}";
    }

    /**
     * Robolectric only records started services, so the intent the page sent is given to a service
     * built here, created and sent one start command.
     */
    private LocationGovernorService startFromPage(String json) {
        page.getDataFromWebpage(json);
        Intent config = shadowOf(app).getNextStartedService();
        return Robolectric.buildService(LocationGovernorService.class, config).create().startCommand(0, 1).get();
    }

    /**
     * Every fix shares longitude 2.0, bearing 90 and one fixed timestamp, which the JSON and AVL
     * field checks rely on; only latitude and speed change.
     */
    static Location gpsFix(double latitude, float speed) {
        Location fix = new Location(GPS);
        fix.setLatitude(latitude);
        fix.setLongitude(2.0);
        fix.setTime(1714575342123L);
        fix.setSpeed(speed);
        fix.setBearing(90);
        return fix;
    }

    private int fixes;

    /** Fixes a minute apart, so the requested interval lets each one through. */
    private void fix(double latitude, float speed) {
        Location fix = gpsFix(latitude, speed);
        // The counter starts at 1 in each test instance, so the first fix is stamped at 60 s of
        // elapsed time and each later fix 60 s after the one before.
        fix.setElapsedRealtimeNanos(++fixes * 60_000_000_000L);
        shadowOf(locations).simulateLocation(fix);
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void loginStartsTrackingAndEachFixFeedsOdometerPosterAndNotification() {
        LocationGovernorService service = startFromPage(login("12", "https://avl.example", "100", "5"));
        assertEquals("login", page.getOdometerSource());
        LocationRequest request = shadowOf(locations).getLocationRequests(GPS).get(0);
        // MinTime 5 seconds becomes 5000 ms, and MinDist becomes 10 meters.
        assertEquals(5000, request.getIntervalMillis());
        assertEquals(10f, request.getMinUpdateDistanceMeters(), 0);
        assertEquals(1337, shadowOf(service).getLastForegroundNotificationId());

        fix(41.00, 0);
        fix(41.01, 0);
        fix(41.02, 0);
        assertEquals("estimate", page.getOdometerSource());
        // 101.38 is the login mileage of 100 plus two steps of 0.01 degree latitude, about 1110 m
        // each, which is roughly 2221 m or 1.38 miles.
        assertEquals(101.38, MLSGlobals.getInstance().getOdometer(), 0.005);

        // The last started service is the poster for the third fix, so its record carries latitude
        // 41.02 and the updated odometer.
        Intent post = TestSupport.lastStartedService();
        assertEquals(AVLPosterService.class.getName(), post.getComponent().getClassName());
        assertEquals("https://avl.example", post.getStringExtra("URL"));
        VehicleLocationRecord record = (VehicleLocationRecord) post.getBundleExtra("LOCATION_UPDATE_VLR_BUNDLE")
                .getSerializable("LOCATION_UPDATE_VLR");
        assertEquals(41.02, record.getLatitude(), 1e-9);
        assertEquals(42, record.getDriver());
        assertEquals(7, record.getRoute());
        assertEquals(12, record.getVehicle());
        assertEquals(101.38, record.getOdometer(), 0.005);

        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        String text = shadowOf(notifications).getNotification(1337).extras.getCharSequence(Notification.EXTRA_TEXT).toString();
        // Coordinates are written with three decimals, so 41.02 and 2.0 appear as 41.020 and
        // 2.000.
        assertTrue(text, text.startsWith("Lat 41.020; Lon 2.000; Time "));
    }

    @Test
    public void badLoginsChangeNothingAndInvalidConfigsOrNoStartReadingTrackNothing() {
        MLSGlobals.getInstance().setOdometer(5, IntermotiveBTUtils.OdomSource.BLUETOOTH);
        // Truncated JSON and a non-numeric MinTime must both be ignored, with no service started
        // and the bluetooth odometer source left as it was.
        page.getDataFromWebpage("{\"DriverID\":");
        page.getDataFromWebpage(login("12", "https://avl.example", "100", "soon"));
        assertEquals("bluetooth", page.getOdometerSource());
        assertNull(shadowOf(app).getNextStartedService());

        startFromPage(login("0", "https://avl.example", "100", "5"));
        startFromPage(login("12", "", "100", "5"));
        // Neither BusID 0 nor an empty URL leads to a GPS location request.
        assertTrue(shadowOf(locations).getLocationRequests(GPS).isEmpty());

        startFromPage(login("12", "https://avl.example", "0", "5"));
        fix(41.00, 0);
        fix(41.01, 0);
        assertEquals("login", page.getOdometerSource());
        // With Mileage 0 the odometer stays at zero and the source stays login, even after a fix
        // about 1110 m away.
        assertEquals(0, MLSGlobals.getInstance().getOdometer(), 0);
    }

    @Test
    public void threeMovingFixesInARowLockTheScreenForAnActiveAdmin() {
        shadowOf((DevicePolicyManager) app.getSystemService(Context.DEVICE_POLICY_SERVICE))
                .setActiveAdmin(new ComponentName(app, DeviceAdmin.class));
        KeyguardManager keyguard = (KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE);
        startFromPage(login("12", "https://avl.example", "100", "5"));
        fix(41.00, 1);
        // The 0.5 m/s fix is expected to break the run, so the lock comes only at the fifth fix,
        // the third in a row after it at 2, 3 and 4 m/s.
        fix(41.01, 0.5f);
        fix(41.02, 2);
        fix(41.03, 3);
        assertFalse(keyguard.isKeyguardLocked());
        fix(41.04, 4);
        assertTrue(keyguard.isKeyguardLocked());
    }

    @Test
    public void logOutAndDestroyingMainActivityStopTheLocationService() {
        page.logOutApp();
        assertEquals(LocationGovernorService.class.getName(),
                shadowOf(app).getNextStoppedService().getComponent().getClassName());
        Robolectric.buildActivity(MainActivity.class).setup().destroy();
        assertEquals(LocationGovernorService.class.getName(),
                shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void otherCallsReportStateAndActOnTheDevice() throws Exception {
        BluetoothAdapter adapter = MLSGlobals.getBluetoothAdapter(app);
        MLSGlobals.getInstance().setOdometer(1234.5f, IntermotiveBTUtils.OdomSource.BLUETOOTH);
        shadowOf(adapter).setState(BluetoothAdapter.STATE_OFF);
        // With the adapter off the reading is null; once it is on, the stored bluetooth odometer
        // comes back with two decimals.
        assertNull(page.getUpdatedOdometerReading());
        shadowOf(adapter).setState(BluetoothAdapter.STATE_ON);
        assertEquals("1234.50", page.getUpdatedOdometerReading());
        assertEquals("bluetooth", page.getOdometerSource());

        MLSGlobals.getInstance().updateGPSCount(3);
        assertEquals(3, page.geoCount());
        // No location service runs here, and geoActive is expected to be false even though a GPS
        // count is set.
        assertFalse(page.geoActive());
        assertTrue(Math.abs(page.getLastTouchTime().getTime() - System.currentTimeMillis()) < 60000);

        assertEquals("", page.getGPSLocation());
        shadowOf(locations).setLastKnownLocation(GPS, gpsFix(41.5, 3));
        JSONObject location = new JSONObject(page.getGPSLocation());
        assertEquals(41.5, location.getJSONObject("coords").getDouble("latitude"), 1e-9);
        assertEquals(90, location.getJSONObject("coords").getDouble("heading"), 0);
        assertEquals(1714575342123L, location.getLong("time"));

        // The SoundPool is held in a private field, which is read by reflection so its shadow can
        // report which sounds played.
        Field soundsField = MLSJavascriptInterface.class.getDeclaredField("sounds");
        soundsField.setAccessible(true);
        ShadowSoundPool sounds = shadowOf((SoundPool) soundsField.get(page));
        // An unknown event plays nothing, the three known names match in any case, and DELETETRIP
        // plays the removetrip sound.
        page.notifyEvent("anything");
        assertFalse(sounds.wasResourcePlayed(R.raw.newtrip) || sounds.wasResourcePlayed(R.raw.removetrip)
                || sounds.wasResourcePlayed(R.raw.newmessage));
        page.notifyEvent("NewTrip");
        assertTrue(sounds.wasResourcePlayed(R.raw.newtrip));
        assertFalse(sounds.wasResourcePlayed(R.raw.removetrip));
        page.notifyEvent("DELETETRIP");
        page.notifyEvent("newmessage");
        assertTrue(sounds.wasResourcePlayed(R.raw.removetrip) && sounds.wasResourcePlayed(R.raw.newmessage));

        // The destination goes into the navigation URI as given, with mode d, and the intent is
        // pinned to the maps package.
        page.launchNavigation("Depot St 1");
        Intent navigation = shadowOf(app).getNextStartedActivity();
        assertEquals("com.google.android.apps.maps", navigation.getPackage());
        assertEquals("google.navigation:q=Depot St 1&mode=d", navigation.getData().toString());

        page.showUniscapeMenu();
        ShadowLooper.idleMainLooper();
        assertTrue(uniscape.getActionBar().isShowing());
    }

    @Test
    public void transitCheckLaunchesWithTheDriverOnlyWhenInstalled() throws Exception {
        String data = "{\"DriverID\":\"42\",\"VIN\":\"1FTBW3XM5HKA12345\"}";
        assertFalse(page.hasTransitCheck());
        // When the app is missing, the call still broadcasts the bluetooth disconnect request but
        // launches nothing.
        page.activateTransitCheck(data);
        List<Intent> broadcasts = shadowOf(app).getBroadcastIntents();
        assertEquals(IntermotiveBTUtils.ACTION_REQUEST_BLUETOOTH_DISCONNECT, broadcasts.get(broadcasts.size() - 1).getAction());
        assertNull(shadowOf(app).getNextStartedActivity());

        PackageInfo transitCheck = new PackageInfo();
        transitCheck.packageName = TRANSIT_CHECK;
        shadowOf(app.getPackageManager()).installPackage(transitCheck);
        ComponentName main = new ComponentName(TRANSIT_CHECK, TRANSIT_CHECK + ".Main");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(main);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        // A MAIN and LAUNCHER filter gives the installed package a launchable main activity, which
        // is the component the launch is expected to target.
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(main, launcher);

        assertTrue(page.hasTransitCheck());
        page.activateTransitCheck(data);
        Intent launched = shadowOf(app).getNextStartedActivity();
        assertEquals(main, launched.getComponent());
        // DriverID and VIN from the data become EASY_USER and EASY_VIN, while EASY_PIN is expected
        // to be a fixed value that does not come from the data.
        assertEquals("42", launched.getStringExtra("EASY_USER"));
        assertEquals("1FTBW3XM5HKA12345", launched.getStringExtra("EASY_VIN"));
        assertEquals("123456", launched.getStringExtra("EASY_PIN"));
    }
}
