package com.jalbedex.mls;

import android.app.ActivityManager;
import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteException;
import android.os.Bundle;
import android.util.Log;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.CountDownLatch;

/**
 * Each intent stores its record first and then tries to post every stored record. IntentService
 * handles intents one at a time on a worker thread.
 */
public class AVLPosterService extends IntentService {

    private static final String LOG_CAT = "AVLSvr";

    public static final String LOCATION_UPDATE_VLR= "LOCATION_UPDATE_VLR";
    public static final String LOCATION_UPDATE_VLR_BUNDLE= "LOCATION_UPDATE_VLR_BUNDLE";
    public static final String LOCATION_UPDATE_URL="URL";

    DBObjCollection db;

    private static final String AVL_COLLECTION = "com.mobilitatmls.avlCollection";

    private String url;

    private static RequestQueue queue;
    /**
     * Set only on a successful response. Later records within 0.0001 degrees of it are dropped
     * without being posted.
     */
    private VehicleLocationRecord lastVLR = null; //previous sent record
    /**
     * Writes at least one and at most six decimals, e.g. 45.1234567 becomes "45.123457" and 3.0
     * becomes "3.0".
     */
    private DecimalFormat coordFormat = new DecimalFormat("##0.0#####");
    /**
     * Static, so the last Volley result carries over to later intents until the constructor resets
     * it to false.
     */
    private static Boolean appearsOffline;

    // Used to loop thru records to handle disconnected situations
    private static int loopEntryCount;


    public AVLPosterService() {
        super("AVLPoster");
        appearsOffline=false;
        if (db == null) {
            db = new DBObjCollection(this);
        }
        Log.v(LOG_CAT, "AVLPosterService constructor done");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        {
            Log.v(LOG_CAT, "Intent handling");
            Bundle extras = intent.getExtras();
            url = extras.getString(LOCATION_UPDATE_URL);
            Bundle vlrBundle = intent.getBundleExtra(LOCATION_UPDATE_VLR_BUNDLE);
            // The record is stored before any posting, so it stays in the database if this pass
            // stops early.
            addObjectCollectionRecord((VehicleLocationRecord)vlrBundle.getSerializable(LOCATION_UPDATE_VLR));

            postAllPendingRecords();
        }
    }

    private void volleyPost(final VehicleLocationRecord vlr) {
        if (queue == null) {
            // Static, so one queue is shared by every service instance and is created on the first
            // post.
            queue = Volley.newRequestQueue(this); // this = context
        }
        // Formulate the request and handle the response.
        final String postUrl = url + "/DriversManifest.PostCoordinatesToAVL";
        // Both listeners run after the request completes, on the main thread. They only set fields
        // and never touch the database. This pass waits for one of them before it goes on.
        final CountDownLatch answered = new CountDownLatch(1);
        StringRequest postRequest = new StringRequest(Request.Method.POST, postUrl,
                new Response.Listener<String>() { // On a successful (2xx) response, call onResponse()...
                    @Override
                    public void onResponse(String response) {
                        // Save Existing Record
                        lastVLR = vlr;
                        Log.v(LOG_CAT, "AVL Record handled. Deleting");
                        appearsOffline = false;
                        answered.countDown();
                    }
                },
                new Response.ErrorListener() { // On an error response, call onErrorResponse()...
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // A 404 marks the service offline, and so does an error with no network
                        // response, such as a timeout or no connection.
                        if (error != null && error.networkResponse != null) {
                            if (error.networkResponse.statusCode == 404) {
                                Log.v(LOG_CAT, "AVL Record connection fail. Left to try again.");
                                appearsOffline = true;
                            }
                            else {
                                Log.v(LOG_CAT, "AVL Record syntax fail. Deleting");
                                appearsOffline = false;
                            }
                        } else {
                            appearsOffline = true;
                        }
                        answered.countDown();
                    }
                }
        ) {
            @Override
            protected Map<String, String> getParams() {
                Map<String,String> params = new HashMap<String, String>();
                // A new formatter on every call, because SimpleDateFormat instances are not
                // thread-safe. Locale.US keeps the digits ASCII.
                SimpleDateFormat timeFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
                timeFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
                params.put("Time",  timeFormat.format(new Date(vlr.getTime())));
                params.put("Lat", coordFormat.format(vlr.getLatitude())); // Double as String
                params.put("Lon", coordFormat.format(vlr.getLongitude())); // Double as string
                params.put("DvrID", String.valueOf(vlr.getDriver())); //Int as string
                params.put("VehID", String.valueOf(vlr.getVehicle())); //Int as string
                params.put("RteID", String.valueOf(vlr.getRoute())); //Int as string
                final float MPS_TO_MPH = 2.2369363f;
                // Converts metres per second to mph, e.g. 10 m/s becomes 22.369363.
                float speed = MPS_TO_MPH * vlr.getSpeed();
                params.put("Speed", coordFormat.format(speed)); // How fast we going? in mph
                params.put("Heading", String.valueOf(vlr.getBearing())); //Bearing in degrees.
                params.put("Stat", "0"); // Status flag - do not know what they mean
                params.put("Note", vlr.getNote());
                // Rounds to two decimals, e.g. 1234.567 becomes 123456.7, rounds to 123457, and is
                // sent as 1234.57.
                params.put("Odom", coordFormat.format((double)(Math.round((double)vlr.getOdometer()*100))/100)); // We need Odometer only to two dec point - so lets round it correctly.
                Log.v(LOG_CAT, "AVL post will go to " + postUrl);
                return params;
            }
        };
        queue.add(postRequest);
        try {
            answered.await();
        } catch (InterruptedException e) {
            appearsOffline = true;
        }
    }

    // Here comes handler via volleyPost()
    private ObjectCollectionRecord attemptToPostRecord(ObjectCollectionRecord ocRecord) {
        VehicleLocationRecord vlr = (VehicleLocationRecord)ocRecord.object;
        // Ensure we are not trying to resend identical record
        if (lastVLR != null
                && (lastVLR.getLatitude() > vlr.getLatitude()-0.0001 && lastVLR.getLatitude() < vlr.getLatitude()+0.0001) //TODO better precision evaluation
                && (lastVLR.getLongitude() > vlr.getLongitude()-0.0001 && lastVLR.getLongitude() < vlr.getLongitude()+0.0001)
                ) {
            Log.v(LOG_CAT, "Identical AVL Record detected. Deleting");
            return ocRecord; // Now its safe to delete
        }

        //Post to server and handle response within volleyPost
        volleyPost(vlr);
        // The answer has come, so a record that did not get through is kept for a later pass.
        return appearsOffline ? null : ocRecord;
    }



    /**
     * A null record means it is kept for a later pass.
     */
    private void deleteAfterPost(ObjectCollectionRecord ocr) {
        //May be ok to post record:
        if (ocr != null) deleteObjectCollectionRecord(ocr);
    }
    ///////////////  Database  ///////////////////////////

    private void addObjectCollectionRecord(Object vlr) {

        db.addObjectRecord(AVL_COLLECTION, vlr);

    }

    private void deleteObjectCollectionRecord(ObjectCollectionRecord ocr) {
        // The count covers rows remaining in the whole table, across all collections.
        int recCount = db.deleteObject(ocr);
        MLSGlobals.getInstance().updateGPSCount(recCount);
    }


    private void postAllPendingRecords() {
        List<ObjectCollectionRecord> aocr = db.getCollection(AVL_COLLECTION);
        int recordCount = aocr.size();

        Log.v(LOG_CAT, "AVL Collection size: " + recordCount + " loops[" + loopEntryCount +"]");
        Runtime rt = Runtime.getRuntime();
        Log.v(LOG_CAT, "maxMemory:" + rt.maxMemory());
        ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        Log.v(LOG_CAT, "memoryClass:" + am.getMemoryClass());
        // 0x100000 is one MiB, so both figures are in MB.
        long used = ( rt.totalMemory() - rt.freeMemory() ) / 0x100000L;
        long free = (rt.maxMemory () / 0x100000L ) - used;
        Log.v(LOG_CAT, "MemUsed[MB]:" + used);
        Log.v(LOG_CAT, "AvailHeap[MB]:" + free);


        // Reports the stored count before this pass deletes anything.
        MLSGlobals.getInstance().updateGPSCount(recordCount);

        // Static entry counter that is used only in the log line above.
        loopEntryCount ++;

        for (ObjectCollectionRecord ocr : aocr) {
            try {
                ocr = attemptToPostRecord(ocr);  //Post to server
                deleteAfterPost(ocr); //record may be deleted
                // Stops at the first sign of being offline so the remaining records stay stored
                // for the next intent.
                if (appearsOffline) { // If we are offline - lets get out and try later
                    break;
                }
            } catch (SQLiteException e) {
                Log.e("AVLPoster", "Database lock. Unable to handle AVL records. " + e.getMessage());
            }
        }
        loopEntryCount--;
    }

}
