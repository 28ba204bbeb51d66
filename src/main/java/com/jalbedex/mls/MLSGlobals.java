/*
 * Process-wide holder of shared state: the latest odometer value with its source, a GPS count, the
 * Intermotive connection and socket state, and the last Intermotive record. A single lazily
 * created instance is reached through getInstance, while the Bluetooth helpers are static and need
 * only a Context.
 */
package com.jalbedex.mls;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.os.Build;

import com.jalbedex.mls.util.IntermotiveBTUtils;

class MLSGlobals {

    /**
     * volatile ensures other threads see a fully constructed instance once they read it as
     * non-null in getInstance.
     */
    private static volatile MLSGlobals instance = null;

    private int gpsCount;

    private IntermotiveBTUtils.OdomSource odomsource = IntermotiveBTUtils.OdomSource.NONE;
    private float odometer = 0;

    private boolean intermotiveConnected;
    private IntermotiveBTUtils.SocketState socketState = IntermotiveBTUtils.SocketState.NONE;

    private IntermotiveStateRecord intermotive;

    static MLSGlobals getInstance(){

        // The outer check skips locking once the instance exists; the inner check stops two
        // threads that both saw null from each creating one.
        if(instance == null){
            // dual-checked locking
            synchronized(MLSGlobals.class) {
                if(instance == null) {
                    instance = new MLSGlobals();
                }
            }
        }

        return instance;
    }

    private MLSGlobals(){

    }

    float getOdometer(){ return this.odometer; }

    IntermotiveBTUtils.OdomSource getOdomSource(){
        return this.odomsource;
    }

    /**
     * Stores value and source together; the location service passes ESTIMATE for distances it
     * computes from GPS fixes.
     */
    void setOdometer(float odometer, IntermotiveBTUtils.OdomSource odomsource){

        this.odometer = odometer;
        this.odomsource = odomsource;
    }

    void updateGPSCount(int gpscount){
        this.gpsCount = gpscount;
    }

    int getGPSCount(){
        return this.gpsCount;
    }

    IntermotiveBTUtils.SocketState getSocketState(){
        return this.socketState;
    }

    void setSocketState(IntermotiveBTUtils.SocketState socketState){ this.socketState = socketState; }

    static BluetoothAdapter getBluetoothAdapter(Context context) {

        // From JELLY_BEAN_MR2 the adapter comes from BluetoothManager; if that service is missing,
        // or on older releases, the default adapter is used.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            BluetoothManager bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);

            if (bluetoothManager != null) {
                return bluetoothManager.getAdapter();
            }
        }

        return BluetoothAdapter.getDefaultAdapter();
    }

    static int getBluetoothState(Context context){

        BluetoothAdapter bluetoothAdapter = getBluetoothAdapter(context);

        // Integer.MIN_VALUE marks a missing adapter, a value outside the BluetoothAdapter state
        // constants.
        return bluetoothAdapter == null ? Integer.MIN_VALUE : bluetoothAdapter.getState();
    }

    boolean isIntermotiveConnected(){

        return intermotiveConnected;
    }

    void setIntermotiveConnected(boolean connected){ intermotiveConnected = connected; }

    Boolean isIntermotiveReady(){
        // Ready requires both a live connection and a stored record.
        return (intermotiveConnected && intermotive != null);
    }

    IntermotiveStateRecord getIntermotive(){

        // Never returns null: without a stored record each call builds a new placeholder whose two
        // fields read "Value not yet initialized".
        return (intermotive != null ? intermotive : new IntermotiveStateRecord(
                "Value not yet initialized", "Value not yet initialized"));
    }

    void setIntermotive(IntermotiveStateRecord intermotiveStateRecord){
        intermotive = intermotiveStateRecord;
    }
}
