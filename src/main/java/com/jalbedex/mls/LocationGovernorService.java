/*
 * Runs as a foreground service that subscribes to GPS fixes and, for each fix, advances an
 * estimated odometer, hands a location record to AVLPosterService and may lock the screen.
 * Configuration arrives through ACTION_CONFIG intents in onStartCommand, and location updates are
 * requested only once a config with a positive vehicle and a non-empty URL has arrived. onCreate
 * builds the listener and, on M and newer, the notification, wake lock and foreground state that
 * onDestroy later releases. The vehicle, route, driver, odometer and URL fields are shared between
 * the configuration path and the per-fix path.
 */
package com.jalbedex.mls;

import android.app.ActivityManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.text.format.DateFormat;
import android.util.Log;
import android.widget.Toast;

import com.jalbedex.mls.stats.TripStatisticsUpdater;
import com.jalbedex.mls.util.IntermotiveBTUtils;

import java.util.Date;

public class LocationGovernorService extends Service {

    private static final String LOG_CAT = LocationGovernorService.class.getSimpleName();

    /**
     * Intents carrying this action, with the extras named below, reconfigure the service; intents
     * with any other action only keep the service started.
     */
    public static final String ACTION_CONFIG = "com.jalbedex.MLS.actionConfig";
    // in milliseconds
    public static final String AVL_CONFIG_MIN_MILLISECONDS_BETWEEN_LOCATION_UPDATES = "com.jalbedex.MLS.minTime";
    public static final String AVL_CONFIG_MIN_METERS_BETWEEN_LOCATION_UPDATES = "com.jalbedex.MLS.minDist";
    public static final String AVL_CONFIG_VEHICLE = "com.jalbedex.MLS.avlConfig.vehicle";
    public static final String AVL_CONFIG_ROUTE = "com.jalbedex.MLS.avlConfig.route";
    public static final String AVL_CONFIG_DRIVER = "com.jalbedex.MLS.avlConfig.driver";
    public static final String AVL_CONFIG_ODOMETER = "com.jalbedex.MLS.avlConfig.odometer";

    public static final String AVL_CONFIG_INSTANCE_URL = "com.jalbedex.MLS.urlCnfg";

    /**
     * Converts the trip-statistics distance, which is in meters, into the miles held by the
     * odometer field.
     */
    private static final double MILES_PER_METER = 0.000621371192;

    private static final String VERSION = "2.0";

    /**
     * Fixes reporting a speed strictly above this count as moving; a speed equal to or below it
     * resets the moving streak.
     */
    private static final double SCREEN_LOCK_SPEED_METERS_PER_SECOND_THRESHOLD = 0.5;
    /**
     * Number of consecutive moving fixes needed before shouldLockScreen can return true.
     */
    private static final int SCREEN_LOCK_MOVING_LOCATION_UPDATE_COUNT_THRESHOLD = 3;

    private long minMillisecondsBetweenLocationUpdates = 30 * 1000; // update every 30 seconds
    private float minMetersBetweenLocationUpdates = 30; // update every 30 meters

    /**
     * Identifiers and starting odometer, all reset by each config intent; zero means not set, and
     * a zero vehicle blocks location updates.
     */
    private int vehicle = 0;
    private int route = 0;
    private int driver = 0;
    private float odometer = 0;

    private String url;

    private LocationManager locationManager;
    private LocationListener locationListener;
    private ComponentName deviceAdmin;
    private DevicePolicyManager devicePolicyManager;

    /**
     * Length of the current run of moving fixes; any fix at or below the speed threshold resets it
     * to zero.
     */
    private int consecutiveMovingLocationUpdateCount;

    // used for the foreground notification
    NotificationManager mgr;
    /**
     * Partial wake lock acquired in onCreate on M and newer and released in onDestroy, keeping the
     * CPU running while the screen is off.
     */
    PowerManager.WakeLock myWakeLock;

    @Override
    public IBinder onBind(Intent intent) {
        // No binding through intent
        return null;
    }

    @Override
    public void onCreate() {

        // Created once per service instance, so the trip distance accumulates across every fix and
        // every reconfiguration until the service is destroyed.
        final TripStatisticsUpdater tsu = new TripStatisticsUpdater(System.currentTimeMillis());
        deviceAdmin = new ComponentName(this, DeviceAdmin.class);
        devicePolicyManager = (DevicePolicyManager) getSystemService(DEVICE_POLICY_SERVICE);
        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        final Context context = this;

        // Each fix runs odometer, post, then lock in that order, so the posted record already
        // carries the odometer including this fix's distance.
        locationListener = new LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                updateOdometer(location, tsu);
                postLocation(location);
                tryLockScreen(location);
            }

            @Override
            public void onStatusChanged(String provider, int status, Bundle extras) {}

            @Override
            public void onProviderEnabled(String provider) {
                Toast.makeText(context, R.string.location_updates_enabled, Toast.LENGTH_LONG).show();
            }

            @Override
            public void onProviderDisabled(String provider) {
                Toast.makeText(context, R.string.location_updates_disabled, Toast.LENGTH_LONG).show();
            }
        };

        // The notification, wake lock and foreground promotion are set up only on M and newer; on
        // older releases builder stays null.
        if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {

            String NOTIFICATION_CHANNEL_ID = "TestChan-2";
            String channelName = "MLS-ChanName";

            Intent notificationIntent = new Intent(this, MainActivity.class);
            notificationIntent.setAction(Intent.ACTION_MAIN);
            notificationIntent.addCategory(Intent.CATEGORY_LAUNCHER);
            notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(), 0,
                    notificationIntent, 0);

            mgr = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

            // Notification channels exist only from O; the sound is cleared so the high-importance
            // channel posts silently.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

                NotificationChannel mChannel = new NotificationChannel(
                        NOTIFICATION_CHANNEL_ID, channelName, NotificationManager.IMPORTANCE_HIGH);

                mChannel.setSound(null, null);
                mgr.createNotificationChannel(mChannel);
            }

            // Builder starts null in each new instance, so this block runs on each onCreate and
            // creates the wake lock once per instance.
            if (builder == null) {

                builder = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID)
                        .setSmallIcon(R.drawable.jalbedex)
                        .setContentTitle("Easy Rides Driver Location")
                        .setContentText("The Easy Rides driver app is monitoring your device location.")
                        .setPriority(NotificationCompat.PRIORITY_LOW)
                        .setOnlyAlertOnce(true).setContentIntent(pendingIntent);

                PowerManager powMgr = (PowerManager) getSystemService(POWER_SERVICE);
                myWakeLock = powMgr.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "MLS:WakeLock");
                myWakeLock.acquire();
            }

            // Promotes the service to the foreground with id 1337; postLocation reuses that id to
            // replace the same notification.
            startForeground(1337, builder.build());
        }
    }

    // Will Be Null for builds prior to Marshmallow (API 23)
    NotificationCompat.Builder builder = null;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // A null intent arrives when the system recreates this sticky service; it is skipped, so
        // no listener is registered until a new config intent arrives.
        if (intent != null && ACTION_CONFIG.equals(intent.getAction())) {

            // The two rate limits keep their current values when an extra is missing, while
            // vehicle, route, driver and odometer fall back to zero.
            minMillisecondsBetweenLocationUpdates = intent.getLongExtra(
                    AVL_CONFIG_MIN_MILLISECONDS_BETWEEN_LOCATION_UPDATES, minMillisecondsBetweenLocationUpdates);
            minMetersBetweenLocationUpdates = intent.getFloatExtra(
                    AVL_CONFIG_MIN_METERS_BETWEEN_LOCATION_UPDATES, minMetersBetweenLocationUpdates);
            vehicle = intent.getIntExtra(AVL_CONFIG_VEHICLE, 0);
            route = intent.getIntExtra(AVL_CONFIG_ROUTE, 0);
            driver = intent.getIntExtra(AVL_CONFIG_DRIVER, 0);
            odometer = intent.getFloatExtra(AVL_CONFIG_ODOMETER, 0);
            url = intent.getStringExtra(AVL_CONFIG_INSTANCE_URL);

            // The fields are already overwritten above even when the config turns out invalid;
            // validity only decides whether the listener is registered again.
            boolean configValid = true;

            if (vehicle <= 0) {
                configValid = false;

                Log.w(LOG_CAT, ""+AVL_CONFIG_VEHICLE + " was not specified");
            }

            if (url == null || url.isEmpty()) {
                configValid = false;

                Log.w(LOG_CAT, ""+AVL_CONFIG_INSTANCE_URL + " was not specified");
            }

            if (configValid) {
                // Removing first means the listener stays registered once, with the new time and
                // distance limits, even after repeated config intents.
                locationManager.removeUpdates(locationListener);
                locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, minMillisecondsBetweenLocationUpdates,
                        minMetersBetweenLocationUpdates, locationListener);
            }
        }

        // START_STICKY asks the system to recreate the service after it is killed, delivering a
        // null intent.
        return START_STICKY;
    }

    private void updateOdometer(Location location, TripStatisticsUpdater tsu) {
        // Reads the trip distance before and after adding the fix, passing
        // minMetersBetweenLocationUpdates as the distance filter to addLocation.
        double metersBefore = tsu.getTripStatistics().getTotalDistance();
        tsu.addLocation(location, minMetersBetweenLocationUpdates);

        // A configured odometer of zero or less is never advanced or published, though the trip
        // distance still accumulates. Example: a total going from 1000 m to 1160 m adds 160 ×
        // 0.000621371192 ≈ 0.0994 miles.
        if(this.odometer>0 ) {

            // Only the meters this fix added are converted to miles and added, so each meter
            // counts once.
            this.odometer += ((tsu.getTripStatistics().getTotalDistance() - metersBefore) * MILES_PER_METER);
            // Publishes the running value to MLSGlobals tagged as ESTIMATE.
            MLSGlobals.getInstance().setOdometer(this.odometer, IntermotiveBTUtils.OdomSource.ESTIMATE);
        }
    }

    private void postLocation(Location location) {
        // Packs the fix with the current driver, route, vehicle and odometer into a serializable
        // record, then starts AVLPosterService with it and the configured URL.
        Intent intent = new Intent(this, AVLPosterService.class);
        Bundle bundle = new Bundle();
        // The source tag joins the version and Build.MODEL directly after "MLSApp:v".
        VehicleLocationRecord vlr = new VehicleLocationRecord(location, driver,
                route, vehicle, odometer, "MLSApp:v" + VERSION + Build.MODEL);

        bundle.putSerializable(AVLPosterService.LOCATION_UPDATE_VLR, vlr);
        intent.putExtra(AVLPosterService.LOCATION_UPDATE_VLR_BUNDLE, bundle);
        intent.putExtra(AVLPosterService.LOCATION_UPDATE_URL, url);

        this.startService(intent);

        // From N the notification text is rewritten on each fix; "%.03f" rounds to three decimals,
        // so a latitude of 40.71283 shows as 40.713.
        if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
            this.builder.setContentText("Lat " +
                    String.format("%.03f", vlr.getLatitude()) + "; Lon " +
                    String.format("%.03f", vlr.getLongitude()) + "; Time " +
                    DateFormat.format("hh:mm:ssa yyyy-MM-dd", new Date()));

            // Uses the same id 1337 as startForeground, so the foreground notification is updated
            // in place.
            mgr.notify(1337, builder.build());
        }
    }

    private void tryLockScreen(Location location) {
        // Example: fixes at 0.6, 2.0 and 5.0 m/s give a count of 3 and allow a lock, and a
        // following 0.4 m/s fix resets it. The count keeps rising while moving, so each further
        // moving fix can lock again.
        if (location.getSpeed() > SCREEN_LOCK_SPEED_METERS_PER_SECOND_THRESHOLD) {
            consecutiveMovingLocationUpdateCount++;
        }
        else {
            consecutiveMovingLocationUpdateCount = 0;
        }
        if (shouldLockScreen()) {
            devicePolicyManager.lockNow();
        }
    }

    private boolean shouldLockScreen() {
        // All three must hold: enough moving fixes, an active device admin component (lockNow
        // requires it), and this app's process in the foreground.
        return consecutiveMovingLocationUpdateCount >= SCREEN_LOCK_MOVING_LOCATION_UPDATE_COUNT_THRESHOLD
                && devicePolicyManager.isAdminActive(deviceAdmin)
                && isApplicationForegrounded();
    }

    private boolean isApplicationForegrounded() {
        // getMyMemoryState fills the passed object with the calling process's state; only
        // IMPORTANCE_FOREGROUND counts, so any lower importance returns false.
        ActivityManager.RunningAppProcessInfo myProcess = new ActivityManager.RunningAppProcessInfo();
        ActivityManager.getMyMemoryState(myProcess);
        return myProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
    }

    @Override
    public void onDestroy(){
        super.onDestroy();

        // The notification and wake lock exist, and are cleaned up here, only on M and newer.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            mgr.cancelAll();
            myWakeLock.release();
        }

        // Stops GPS updates so no fix reaches the listener after the service is gone.
        if(locationManager != null){
            locationManager.removeUpdates(locationListener);
        }
    }

}
