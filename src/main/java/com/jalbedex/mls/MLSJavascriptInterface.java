/*
 * Exposes native device functions to web page script through methods marked @JavascriptInterface,
 * each turning a call into an intent, a broadcast, a sound or a string answer. Configuration from
 * the page starts LocationGovernorService, Bluetooth requests go as actions to the IntermotiveBT
 * service, and odometer, GPS count and socket state are read from the MLSGlobals singleton.
 * setContext must run before any script call, since every method that starts services, reads
 * through the context or plays sounds depends on the context and sound pool it sets. Besides the
 * sound handles, the only state kept between calls is the last VIN sent.
 */
package com.jalbedex.mls;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.SoundPool;
import android.net.Uri;
import android.os.Build;
import android.util.Log;
import android.webkit.JavascriptInterface;

import com.jalbedex.mls.util.IntermotiveBTUtils;

import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class MLSJavascriptInterface {
    final static String JAVASCRIPT_OBJECT_NAME = "MLSApp1_1";
    /**
     * Extra keys on the intents this class sends to IntermotiveBT for CONNECT_BY_VIN and
     * SET_ODOMETER_ADJUSTMENT.
     */
    final static String EXTRA_VIN = "vin";
    final static String EXTRA_FACTOR = "factor";
    final static String EXTRA_OFFSET = "offset";
    private final static String LOG_CAT = MLSJavascriptInterface.class.getSimpleName();

    private SoundPool sounds;

    /**
     * Handles returned by SoundPool.load in setContext and passed back to play in notifyEvent.
     */
    private Integer newTripSoundID, removeTripSoundID, newMessageSoundID;

    private Context context;

    /**
     * Last VIN sent for connection; because it starts empty, an empty VIN never triggers a
     * connect.
     */
    private String rememberedVIN = "";

    /**
     * Used from API 21 up: the pool is described by notification usage and sonification content
     * attributes instead of a stream type.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void createNewSoundPool()
    {
        AudioAttributes audioAttrib = new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build();

         sounds = new SoundPool.Builder()
                .setAudioAttributes(audioAttrib)
                 .build();
    }

    /**
     * Pre-API 21 form: at most 5 simultaneous streams on the music stream, with sample-rate
     * quality 0.
     */
    private void createOldSoundPool(){
        sounds = new SoundPool(5, AudioManager.STREAM_MUSIC,0);
    }

    /**
     * Picks the builder or the legacy constructor by the running SDK level, so sounds is set
     * either way before the loads in setContext.
     */
    private void createSoundPool(){
        if(Build.VERSION.SDK_INT>= Build.VERSION_CODES.LOLLIPOP){
            createNewSoundPool();
        }else{
            createOldSoundPool();
        }
    }

    /**
     * Must be called before the page reaches any method below; it builds the pool and loads the
     * three notification sounds, passing load priorities 1 to 3 as given.
     */
    void setContext(Context currentContext){
        context = currentContext;
        createSoundPool();
        newTripSoundID = sounds.load(context, R.raw.newtrip, 1);
        removeTripSoundID = sounds.load(context, R.raw.removetrip, 2);
        newMessageSoundID = sounds.load(context, R.raw.newmessage, 3);
    }



    @JavascriptInterface
    public boolean geoActive(){
        return false;
    }

    @JavascriptInterface
    public int geoCount(){
        return MLSGlobals.getInstance().getGPSCount();
    }

    /**
     * Stops the location service that getDataFromWebpage starts, so reporting ends when the page
     * is back at login.
     */
    @JavascriptInterface
    public void logOutApp(){
        Log.v(LOG_CAT, "User on login page");
        Intent mlsLocGovService = new Intent(context, LocationGovernorService.class);
        context.stopService(mlsLocGovService);
    }

    /**
     * Every field is read as a string and parsed before anything is stored or sent, so one missing
     * key or unparsable number only logs an error and leaves the odometer and the service
     * untouched.
     */
    @JavascriptInterface
    public void getDataFromWebpage(String jsonString){
        Log.v(LOG_CAT, "Webpage provided values. " + jsonString);
        try{
            JSONObject jsonObject = (JSONObject) new JSONTokener(jsonString).nextValue();

            int driverID = Integer.valueOf(jsonObject.getString("DriverID"));
            int routeID = Integer.valueOf(jsonObject.getString("RouteID"));
            int busID = Integer.valueOf(jsonObject.getString("BusID"));
            String url = jsonObject.getString("URL");
            float odo = Float.valueOf(jsonObject.getString("Mileage"));
            long minTime = Long.valueOf(jsonObject.getString("MinTime"));
            float minDist = Float.valueOf(jsonObject.getString("MinDist"));

            // The login reading becomes the current odometer with LOGIN as its source, and the
            // same value is also sent to the service below.
            MLSGlobals.getInstance().setOdometer(odo, IntermotiveBTUtils.OdomSource.LOGIN);

            Intent mlsLocGovService = new Intent(context, LocationGovernorService.class);
            mlsLocGovService.setAction(LocationGovernorService.ACTION_CONFIG);
            // MinTime arrives in seconds and is sent in milliseconds, e.g. "MinTime":"30" gives
            // 30000.
            mlsLocGovService.putExtra(LocationGovernorService.AVL_CONFIG_MIN_MILLISECONDS_BETWEEN_LOCATION_UPDATES, minTime * 1000L);
            mlsLocGovService.putExtra(LocationGovernorService.AVL_CONFIG_MIN_METERS_BETWEEN_LOCATION_UPDATES, minDist);
            mlsLocGovService.putExtra(LocationGovernorService.AVL_CONFIG_INSTANCE_URL, url);
            mlsLocGovService.putExtra(LocationGovernorService.AVL_CONFIG_VEHICLE, busID);
            mlsLocGovService.putExtra(LocationGovernorService.AVL_CONFIG_ROUTE, routeID);
            mlsLocGovService.putExtra(LocationGovernorService.AVL_CONFIG_DRIVER, driverID);
            mlsLocGovService.putExtra(LocationGovernorService.AVL_CONFIG_ODOMETER, odo);
            // startService delivers ACTION_CONFIG to the running service, or starts it first if it
            // is not running.
            context.startService(mlsLocGovService);

        }catch(JSONException e){
            e.printStackTrace();
            Log.e(LOG_CAT, "Could not make sense of webpage values. " + jsonString);
        }catch (NumberFormatException e){
            Log.e(LOG_CAT, "Website value not accepted. " + e.getMessage());
        }
    }

    @JavascriptInterface
    public void showUniscapeMenu(){
        // Implicit broadcast of Uniscape.SHOW_MENU, handled by whatever receiver is registered for
        // that action.
        Intent intent = new Intent();
        intent.setAction(Uniscape.SHOW_MENU);
        context.sendBroadcast(intent);
    }

    @JavascriptInterface
    public void setOdometerAdjustment(double factor, double offset){
        // A factor of 0 is sent as 1, e.g. (0, 12.5) goes out as factor 1.0 and offset 12.5; the
        // offset always passes unchanged.
        if(factor==0)factor=1;
        Intent intent = new Intent(context, IntermotiveBT.class);
        intent.setAction(IntermotiveBTUtils.SET_ODOMETER_ADJUSTMENT);
        intent.putExtra(EXTRA_FACTOR, factor);
        intent.putExtra(EXTRA_OFFSET, offset);
        context.startService(intent);
    }

    @JavascriptInterface
    public void tryConnectToVIN(String vin){
        // Only a VIN different from the last one triggers a connect; the VIN is remembered before
        // the service call, so repeating the same VIN sends nothing even if that connect did not
        // succeed.
        if(!vin.equals(rememberedVIN)){
            rememberedVIN = vin;
            Intent intent = new Intent(context, IntermotiveBT.class);
            intent.setAction(IntermotiveBTUtils.CONNECT_BY_VIN);
            intent.putExtra(EXTRA_VIN, vin);
            context.startService(intent);
        }
    }

    /**
     * Returns the time of the call itself, not a stored touch time.
     */
    @JavascriptInterface
    public Date getLastTouchTime(){
        return new Date();
    }

    /**
     * Null when Bluetooth is off or on any exception; otherwise two decimals in the default
     * locale, e.g. 1234.567 gives "1234.57", or "1234,57" where a comma is the decimal mark.
     */
    @JavascriptInterface
    public String getUpdatedOdometerReading(){
        String odoStr = null;
        try {
            if (MLSGlobals.getBluetoothState(context) == BluetoothAdapter.STATE_OFF) {
                return null;
            }else {
                float odo = MLSGlobals.getInstance().getOdometer();
                odoStr = String.format(Locale.getDefault(), "%.2f", odo);
            }
        }catch(Exception e){
            Log.e(LOG_CAT, e.getMessage());
        }
        return odoStr;
    }

    @JavascriptInterface
    public String getOdometerSource(){
        //Possible Values:
        //Bluetooth
        //Estimate
        //Login
        //None
        switch (MLSGlobals.getInstance().getOdomSource()){
            case LOGIN:
                return "login";
            case ESTIMATE:
                return "estimate";
            case BLUETOOTH:
                return "bluetooth";
            // NONE and any value without its own case both answer "none".
            case NONE:
            default:
                return "none";
        }
    }

    @JavascriptInterface
    public void activateBTPairing(){
        // Asks IntermotiveBT to start device discovery; the log line records the intent in URI
        // form.
        Intent intent = new Intent(context, IntermotiveBT.class);
        intent.setAction(IntermotiveBTUtils.START_DISCOVERY);
        context.startService(intent);
        Log.v(LOG_CAT, "Initializing Intermotive Bluetooth with intent. " + intent.toUri(Intent.URI_INTENT_SCHEME));
    }
    /**
     * Extra keys and values handed to the launched app in activateTransitCheck; the user and VIN
     * come from the page, while the PIN is this fixed value.
     */
    private static final String TRANSITCHECK_PIN = "EASY_PIN";
    private static final String TRANSITCHECK_VIN = "EASY_VIN";
    private static final String TRANSITCHECK_USER= "EASY_USER";
    private static final String TRANSITCHECK_PACKAGE_NAME = "com.revecorp.android.transitcheck";
    private static final String TRANSITCHECK_DEFAULT_PIN  = "123456";

    /**
     * Scans every installed package, including ones uninstalled with data kept, for an exact
     * package-name match; any exception makes it answer false. Synchronized so concurrent script
     * calls scan one at a time.
     */
    @JavascriptInterface
    public synchronized boolean hasTransitCheck(){
        try {
            List<PackageInfo> packageList = context.getPackageManager().getInstalledPackages  (PackageManager.GET_UNINSTALLED_PACKAGES);
            for(PackageInfo packageInfo: packageList){
                if (packageInfo.packageName.equals(TRANSITCHECK_PACKAGE_NAME)) {
                    return true;
                }
            }
        }catch(Exception e){
        }
        return false;
    }
    /**
     * The disconnect broadcast goes out first through the application context, then the page JSON
     * is parsed; if parsing fails, the user and VIN stay empty and the launch still happens.
     */
    @JavascriptInterface
    public void activateTransitCheck(String transitCheckData){
        //Try to disconnect from BT if connected
        Intent disconnectIntent = new Intent(IntermotiveBTUtils.ACTION_REQUEST_BLUETOOTH_DISCONNECT);
        context.getApplicationContext().sendBroadcast(disconnectIntent);



        String driverID =  "";
        String vin = "";
        try{
            JSONObject jsonObject = (JSONObject) new JSONTokener(transitCheckData).nextValue();
            driverID = jsonObject.getString("DriverID");
            vin = jsonObject.getString("VIN");
        }catch(Exception e){
            Log.e(LOG_CAT, "Could not get DriverID or VIN from jsonString", e);
        }
        try {
            // Null when the package is not installed or has no launch activity, in which case
            // nothing is started.
            Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(TRANSITCHECK_PACKAGE_NAME);

            if (launchIntent != null) {
                // NEW_TASK is needed because this context need not be an Activity; CLEAR_TASK
                // starts the app on a fresh task, dropping any task it already had.
                launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                launchIntent.putExtra(TRANSITCHECK_USER, driverID);
                launchIntent.putExtra(TRANSITCHECK_PIN, TRANSITCHECK_DEFAULT_PIN);
                launchIntent.putExtra(TRANSITCHECK_VIN, vin);

                context.startActivity(launchIntent);//null pointer check in case package name was not found
            }
        }catch(Exception e){
            Log.e(LOG_CAT, "Could not start TransitCheck", e);
        }
    }

    @JavascriptInterface
    public boolean isIntermotiveConnected(){
        return MLSGlobals.getInstance().isIntermotiveConnected();
    }

    @JavascriptInterface
    public String bluetoothState(){
        // Adapter state is checked first: MIN_VALUE gives "unavailable", off or turning off give
        // "off", turning on gives "turningon"; only with the adapter on does the app's socket
        // state decide.
        int nativeBluetoothState = MLSGlobals.getBluetoothState(context);

        if(nativeBluetoothState==Integer.MIN_VALUE)
            return "unavailable";

        if(nativeBluetoothState == BluetoothAdapter.STATE_TURNING_OFF)
            return "off";
        if(nativeBluetoothState == BluetoothAdapter.STATE_OFF)
            return "off";
        if(nativeBluetoothState == BluetoothAdapter.STATE_TURNING_ON)
            return "turningon";


        // Each socket state maps to its lowercase name; a state without a case falls through to an
        // empty string.
        IntermotiveBTUtils.SocketState appSocketState = MLSGlobals.getInstance().getSocketState();

        switch (appSocketState){
            case NONE:
                return "none";
            case DISCOVERY:
                return "discovery";
            case DISCOVERYCANCELLED:
                return "discoverycancelled";
            case CONNECTED:
                return "connected";
            case DISCONNECTED:
                return "disconnected";
            case FAILED:
                return "failed";
            case GOODREAD:
                return "goodread";
            case READ:
                return "read";
            case ERROR:
                return "error";
        }
        return "";
    }

    @JavascriptInterface
    public String getGPSLocation(){
        LocationManager locationManager =  (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        Location gpsLocation = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        if(gpsLocation==null)return "";

        JSONObject locationJSON = new JSONObject();
        JSONObject coordsJSON = new JSONObject();
        try {
            coordsJSON.put("altitude", gpsLocation.getAltitude());
            coordsJSON.put("latitude", gpsLocation.getLatitude());
            coordsJSON.put("longitude", gpsLocation.getLongitude());
            coordsJSON.put("accuracy", gpsLocation.getAccuracy());
            coordsJSON.put("heading", gpsLocation.getBearing());
            coordsJSON.put("speed", gpsLocation.getSpeed());

            locationJSON.put("coords", coordsJSON);
            locationJSON.put("time", gpsLocation.getTime());

        }catch(JSONException e){
            e.printStackTrace();
        }

        return locationJSON.toString();
    }

    @JavascriptInterface
    public void notifyEvent(String event){
        // Event names match ignoring case, and an unknown name plays nothing; each sound plays
        // once at full volume on both channels, priority 1, no loop, normal rate.
        if(event.equalsIgnoreCase("newtrip"))sounds.play(newTripSoundID,1,1,1,0,1);
        if(event.equalsIgnoreCase("deletetrip"))sounds.play(removeTripSoundID,1,1,1,0,1);
        if(event.equalsIgnoreCase("newmessage"))sounds.play(newMessageSoundID,1,1,1,0,1);
    }

    @JavascriptInterface
    public void launchNavigation(String parms){
        // parms goes in unencoded, so "45.5,-73.6" becomes google.navigation:q=45.5,-73.6&mode=d,
        // where d asks for driving directions; the intent is bound to the maps package below.
        Uri uri = Uri.parse("google.navigation:q=" + parms + "&mode=d");
        Intent mapIntent = new Intent(Intent.ACTION_VIEW, uri);
        mapIntent.setPackage("com.google.android.apps.maps");
        context.startActivity(mapIntent);
    }

}
