/*
 * Runs a started service that finds a paired Bluetooth unit, opens a serial RFCOMM link to it and
 * turns its odometer messages into a calibrated distance stored in MLSGlobals. Start commands
 * choose the device: one picked by the user, one matched by VIN among bonded devices, a discovery
 * scan that broadcasts candidates, or, for any other action, the next bonded match in turn. A
 * SocketThread then connects, asks the unit for its information, polls the input stream every half
 * second, cuts the bytes into CR LF lines and routes each one by message type. The service and the
 * thread share the intermotiveThread field, and the thread keeps looping only while it is still
 * the one stored there. The single bluetoothReceiver answers pairing requests with a fixed PIN,
 * collects discovered devices and handles disconnect requests, and it ignores everything but
 * disconnects once discovery has been stopped.
 */
package com.jalbedex.mls;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.jalbedex.mls.util.IntermotiveBTUtils;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class IntermotiveBT extends Service {
    private static final String LOG_CAT = IntermotiveBT.class.getSimpleName();
    private static final UUID DEFAULT_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"); // Serial Port Service ID
    /**
     * PIN that setBluetoothPairingPin sends as UTF-8 bytes, and only to the device that
     * pairIntermotive last asked to bond with.
     */
    private static final String DEFAULT_BLUETOOTH_PAIRING_PIN = "1234";

    private BluetoothAdapter mBluetoothAdapter;
    /**
     * At most one connection thread at a time; null means none. connectToIntermotive sets it,
     * disconnect paths and onDestroy clear it, and a finishing thread clears it only while it is
     * still the current one.
     */
    private SocketThread intermotiveThread = null;

    /**
     * The user's odometer adjustment, applied after the per-model calibration. This offset belongs
     * to the service and is a different field from SocketThread.offset.
     */
    private Double factor = 1.0;
    private Double offset = 0.0;
    /**
     * Empty or null means only names starting with PTM or PROTO match in
     * detectExistingIntermotive; otherwise a bonded device's name must contain this text. Several
     * start paths, and detectExistingIntermotive itself, overwrite it.
     */
    private String expectedVIN;
    /**
     * Once true, the receiver drops every broadcast except disconnect requests, until
     * START_DISCOVERY sets it back to false.
     */
    private boolean  discoveryStopped = false;
    /**
     * Round-robin position for the default start action. It moves forward one place per attempt
     * and wraps to 0 when it runs past the end of the matches.
     */
    private int nextDeviceIndex = 0;
    private BluetoothDevice pairingDevice; // the device this service last asked to bond with

    @Override
    public void onCreate() {
        // A null adapter only shows a toast here, so later paths must check for null before they
        // use it.
        mBluetoothAdapter = MLSGlobals.getBluetoothAdapter(this);
        if( mBluetoothAdapter == null ) {
            Toast.makeText(this, "Bluetooth Unavailable", Toast.LENGTH_LONG).show();
        }
        expectedVIN = "";

        // At first only disconnect requests are registered. START_DISCOVERY later registers the
        // same receiver again with the discovery actions.
        final IntentFilter filter = new IntentFilter(IntermotiveBTUtils.ACTION_REQUEST_BLUETOOTH_DISCONNECT);
        registerLocalReceiver(filter);
    }

    private void registerLocalReceiver(IntentFilter filter) {
        // On API 33 and later the receiver is registered as not exported, so other apps cannot
        // send it the custom disconnect action. Older releases have no such flag.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(bluetoothReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(bluetoothReceiver, filter);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if(mBluetoothAdapter != null) mBluetoothAdapter.cancelDiscovery();
        // One unregister call removes both registrations of this receiver, the one made here and
        // the discovery one.
        unregisterReceiver(bluetoothReceiver);

        // Cancel the thread that completed the connection
        if (intermotiveThread != null) {
            // close sets the thread's closed flag, so its read loop returns false and run ends.
            // Because the field is then nulled, the thread leaves intermotiveThread untouched.
            intermotiveThread.close();
            // Reset the connection state.
            MLSGlobals.getInstance().setIntermotiveConnected(false);
            MLSGlobals.getInstance().setIntermotive(null);
            intermotiveThread = null;
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The system passes a null intent only when it restarts a sticky service, and
        // START_NOT_STICKY keeps that from happening.
        if(intent == null) return START_NOT_STICKY;

        // A null action is mapped to an empty string so the switch does not throw, and it falls
        // through to the default branch.
        switch(intent.getAction() == null ? "" : intent.getAction()){
            case IntermotiveBTUtils.DEVICE_CHOSEN:
                BluetoothDevice sentBTDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                String sentBTDeviceName = sentBTDevice.getName();

                mBluetoothAdapter.cancelDiscovery();

                // The VIN is the device name after its first four characters. For example, a name
                // of "ABCD1234" gives "1234", while a name of four characters or fewer gives an
                // empty VIN.
                expectedVIN = sentBTDeviceName != null && sentBTDeviceName.length() > 4 ? sentBTDeviceName.substring(4) : "";
                // pairIntermotive returns the device only when the createBond call went through
                // and null otherwise, and connectToIntermotive ignores null. The socket connect
                // can start while bonding is still in progress.
                connectToIntermotive(pairIntermotive(sentBTDevice));
                break;
            case IntermotiveBTUtils.CONNECT_BY_VIN:
                String vin = intent.getStringExtra(MLSJavascriptInterface.EXTRA_VIN);
                // Nothing happens when the same VIN is requested and a thread already exists. A
                // new VIN or a missing thread forces a fresh lookup.
                if( !TextUtils.equals(expectedVIN, vin) || intermotiveThread == null ) {
                    // This must run first, because connectToIntermotive does nothing while
                    // intermotiveThread is set.
                    disconnectIntermotive();

                    // This call also stores vin in expectedVIN.
                    Set<BluetoothDevice> pairedDevices = detectExistingIntermotive(vin);
                    BluetoothDevice[] devices = new BluetoothDevice[pairedDevices.size()];
                    // Only exactly one matching bonded device is connected. Zero matches or
                    // several matches leave the service idle.
                    if (pairedDevices.size() == 1) {
                        pairedDevices.toArray(devices);

                        BluetoothDevice device = devices[0];
                        if (device != null) {
                            connectToIntermotive(pairIntermotive(device));
                        }
                    }
                }
                break;

            case IntermotiveBTUtils.START_DISCOVERY:
                // If the adapter is off, assertBTStateOn asks the user to enable it and returns
                // false, so discovery has to be requested again later.
                if( !assertBTStateOn() ) break;
                disconnectIntermotive();

                // Clearing the VIN makes later default-action lookups fall back to the PTM or
                // PROTO name rule.
                expectedVIN = "";
                discoveryStopped = false;

                // ACTION_UUID and ACTION_BOND_STATE_CHANGED are registered, but onReceive maps
                // them to -1 and ignores them.
                IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
                filter.addAction(BluetoothDevice.ACTION_UUID);
                filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
                filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
                filter.addAction(BluetoothDevice.ACTION_PAIRING_REQUEST);
                filter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
                registerLocalReceiver(filter);
                mBluetoothAdapter.startDiscovery();

                break;
            case IntermotiveBTUtils.STOP_DISCOVERY:
                // Setting this flag makes the receiver ignore late discovery broadcasts that
                // arrive after the cancel.
                discoveryStopped = true;
                if(mBluetoothAdapter != null) mBluetoothAdapter.cancelDiscovery();

                break;
            case IntermotiveBTUtils.SET_ODOMETER_ADJUSTMENT:
                // When an extra is missing, the defaults of 1.0 and 0.0 leave the calibrated
                // distance unchanged.
                factor = intent.getDoubleExtra(MLSJavascriptInterface.EXTRA_FACTOR, 1.0);
                offset = intent.getDoubleExtra(MLSJavascriptInterface.EXTRA_OFFSET, 0.0);
                break;
            default:
                // Every other action, including an empty one, tries one bonded match per call
                // while no thread exists. With three matches, calls use indexes 0, 1 and 2; on the
                // fourth call the index is 3, so it resets to 0, connects to the first device and
                // becomes 1.
                if( intermotiveThread == null ) {
                    Set<BluetoothDevice> existingDevices = detectExistingIntermotive(expectedVIN);

                    if (existingDevices.size() > 0) {
                        // The order comes from the LinkedHashSet built out of the adapter's bonded
                        // set.
                        Object[] deviceArray = existingDevices.toArray();
                        if(nextDeviceIndex < deviceArray.length ) {
                            BluetoothDevice sentBTDevicePotential = (BluetoothDevice) deviceArray[nextDeviceIndex];

                            if(sentBTDevicePotential != null) {
                                // These devices are already bonded, so this path connects without
                                // calling pairIntermotive.
                                connectToIntermotive(sentBTDevicePotential);
                            }
                        }
                        else {
                            nextDeviceIndex = 0;
                            BluetoothDevice sentBTDevicePotential = (BluetoothDevice) deviceArray[nextDeviceIndex];

                            if(sentBTDevicePotential != null) {
                                connectToIntermotive(sentBTDevicePotential);
                            }

                        }
                        nextDeviceIndex++;
                    }
                }
        }

        return START_NOT_STICKY; // Returns this so if the system kills the service it does not restart.
    }

    /**
     * Returns true only if the adapter reports STATE_ON at the second check. startActivity does
     * not wait for the user, so a call made while the adapter is off normally returns false.
     */
    private boolean assertBTStateOn(){
        try{
            if( mBluetoothAdapter == null ) {
                Log.w(LOG_CAT, "Bluetooth adapter was null");
                //TODO send broadcast to notify error.
                return false;
            }
            if( mBluetoothAdapter.getState() != BluetoothAdapter.STATE_ON ) {
                Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                enableBtIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(enableBtIntent);
            }
            if(mBluetoothAdapter.getState() == BluetoothAdapter.STATE_ON ){
                return true;
            }
        }
        catch( SecurityException e ) {
            // A missing Bluetooth permission shows up as a SecurityException, and the toast is the
            // only report of it.
            Toast.makeText(this, "Bluetooth permission required", Toast.LENGTH_SHORT).show();
            return false;
        }
        return false;
    }

    /**
     * Filters the bonded devices down to named devices whose major class is uncategorized and
     * whose bond state is BONDED. Then it applies either the prototype-name rule or the VIN rule.
     * It also writes requestedVIN into expectedVIN, and it returns an empty set when there is no
     * adapter.
     */
    private Set<BluetoothDevice> detectExistingIntermotive(String requestedVIN){
        expectedVIN = requestedVIN;

        Set<BluetoothDevice> discoveredDevices = new HashSet<>();

        if( mBluetoothAdapter == null ) {
             Log.w(LOG_CAT, "Bluetooth adapter was null");
             //TODO send broadcast to notify error.
             return discoveredDevices;
        }
        Set<BluetoothDevice> availableDevices  = mBluetoothAdapter.getBondedDevices();
        Set<BluetoothDevice> pairedDevices = new LinkedHashSet<>();
        boolean isPairedIntermotiveDevice;

        if(availableDevices != null && availableDevices.size() > 0){
            for(BluetoothDevice device: availableDevices){
                if(device.getName() == null) continue; // nothing to match a VIN or prototype against
                boolean isUncategorized = device.getBluetoothClass().getMajorDeviceClass() == BluetoothClass.Device.Major.UNCATEGORIZED;
                boolean isPrototype = device.getName().startsWith("PTM") || device.getName().startsWith("PROTO");

                if(isUncategorized){
                    isPairedIntermotiveDevice = device.getBondState() == BluetoothDevice.BOND_BONDED;
                    // A null VIN and an empty VIN are handled the same way.
                    if(expectedVIN == null){
                        if(isPrototype && isPairedIntermotiveDevice) {
                            pairedDevices.add(device);
                        }
                        continue;
                    }
                    if(expectedVIN.length() == 0){
                        if(isPrototype && isPairedIntermotiveDevice) {
                            pairedDevices.add(device);
                        }
                        continue;
                    }
                    // This is a substring match, so the VIN "123" matches a device named
                    // "UNIT-X123".
                    if(isPairedIntermotiveDevice && device.getName().contains(expectedVIN)) {
                        pairedDevices.add(device);
                    }
                }
            }
        }

        return pairedDevices;
    }

    /**
     * Records pairingDevice before the reflective createBond call, so that a pairing request
     * arriving during bonding is answered with the PIN. The boolean that createBond returns is not
     * checked. Every reflection failure is printed and yields null, which stops the caller from
     * connecting.
     */
    private BluetoothDevice pairIntermotive(BluetoothDevice btDevice){

        if(btDevice == null){
            Toast.makeText(this, "Unable to pair Intermotive device.", Toast.LENGTH_SHORT).show();
            return null;
        }
        pairingDevice = btDevice;
        try
        {
            Method method = btDevice.getClass().getMethod("createBond", (Class []) null);
            method.invoke(btDevice, (Object[]) null);
            return btDevice;
        }
        catch (NoSuchMethodException e)
        {
            e.printStackTrace();
        }
        catch (IllegalArgumentException e)
        {
            e.printStackTrace();
        }
        catch (IllegalAccessException e)
        {
            e.printStackTrace();
        }
        catch( InvocationTargetException e)
        {
            e.printStackTrace();
        }
        return null;
    }

    private void disconnectIntermotive(){
        // The global connection state is cleared before the thread is closed, so observers see the
        // disconnect even if close fails.
        MLSGlobals.getInstance().setIntermotiveConnected(false);
        MLSGlobals.getInstance().setIntermotive(null);
        // Cancel the thread that tryies to connect.
        if (intermotiveThread != null) {
            intermotiveThread.close();
            intermotiveThread = null;
        }
    }

    /**
     * Guards against a null device and against an existing thread, so at most one SocketThread is
     * ever started here.
     */
    private void connectToIntermotive(BluetoothDevice mmDevice){
        if(mmDevice == null) return;
        if(intermotiveThread != null) return;

        try {
            // Discovery is cancelled because a scan that is still running slows down RFCOMM
            // connections. A SecurityException here is logged and the connect goes ahead anyway.
            mBluetoothAdapter.cancelDiscovery();
        }
        catch(SecurityException e){
            Log.d(LOG_CAT, "Could not cancel discovery", e);
        }

        if(intermotiveThread == null) {
            intermotiveThread = new SocketThread(mmDevice);
            try{
                // The connection is flagged before the socket opens, and run resets the flag to
                // false if connect fails.
                MLSGlobals.getInstance().setIntermotiveConnected(true);
                intermotiveThread.start();
            }
            catch(IllegalThreadStateException e){
                //thread already started.
            }
        }
    }

    /**
     * This thread runs during a connection with a remote device.
     * It handles all incoming and outgoing transmissions.
     */
    private class SocketThread extends Thread {

        /**
         * Compared with the first two bytes of a line that failed its checksum, to tell a partial
         * read from garbage.
         */
        private static final byte V = 0x56;
        private static final byte F = 0x46;

        /**
         * Collects raw bytes across reads until processBuffer cuts complete CR LF lines out of it.
         * An incomplete tail stays here until the next read.
         */
        private ByteArrayOutputStream mmByteOutStream;
        private final BluetoothDevice mmDevice;
        private InputStream mmInStream;
        private OutputStream mmOutStream;
        private BluetoothSocket mmSocket;

        private BufferedInputStream mmBufInStream;

        private UUID deviceUUID;
        /**
         * Starts as true, so read returns false until a socket connect succeeds.
         */
        private boolean closed = true;
        /**
         * Divisor for the raw distance count. connect replaces it based on the device name, and
         * any name that no case sets keeps this default.
         */
        private double odometerCalibration = IntermotiveBTUtils.MID_DUTY_DEFAULT_CALIBRATION;
        /**
         * The thread's own counter, reset in connect. processBuffer re-sends the information
         * request after each line while it is below 3, and routeMessage adds it to the raw count.
         */
        private int offset = 0;

        SocketThread(BluetoothDevice device) {
            mmDevice = device;
        }

        @Override
        public void run() {

            // This guard only trips if run is called again on a thread whose socket is already
            // connected.
            if(mmSocket != null && mmSocket.isConnected()){
                Log.e(LOG_CAT,"A thread should not be restarted. Please don't call this function directly.");
            }else if(!connect()){
                Log.e(LOG_CAT, "Failed to Connect socket.");
                // Undoes the connected flag that connectToIntermotive set before starting the
                // thread.
                MLSGlobals.getInstance().setIntermotiveConnected(false);
                MLSGlobals.getInstance().setSocketState(IntermotiveBTUtils.SocketState.DISCONNECTED);
            }else {
                MLSGlobals.getInstance().setSocketState(IntermotiveBTUtils.SocketState.CONNECTED);
                // Keep listening to the InputStream while connected
                while (read() && mmSocket.isConnected() && this == intermotiveThread) {
                    try {
                        processBuffer();
                        // Bytes that arrive during the pause wait in the stream and are taken on
                        // the next read, up to 1024 at a time.
                        sleep(500); // Sleep for .5 seconds between reads.
                    } catch (InterruptedException e) {
                        break;
                    }
                }
            }
            // Called after a failed connect as well. close does nothing if no socket was ever
            // created.
            close();
            if (intermotiveThread == this) intermotiveThread = null; // a newer thread keeps its place
        }

        /**
         * Picks the calibration from the device name, opens the RFCOMM socket, gets the streams,
         * drops any input already waiting and sends the information request. It returns true only
         * if the socket still reports connected at the end.
         */
        private boolean connect(){
            boolean connected = false;

            if(deviceUUID == null) deviceUUID = DEFAULT_UUID;
            if(mmDevice == null) return false;

            //TODO: Move this code somewhere else, maybe tie it to an enum.
            // A name too short to hold a product ID keeps the default calibration.
            String name = mmDevice.getName();
            // A name longer than six characters gives a product ID of at least three characters,
            // so charAt(1) and charAt(2) below are in range. For example, the name "ABCDxFU" gives
            // "xFU", whose F then U selects MID_DUTY_DEFAULT_CALIBRATION.
            String productID = name != null && name.length() > 6 ? name.substring(4) : "";
            // An empty product ID becomes a space and hits default, keeping the initial
            // calibration. V without U and D without R also keep it.
            switch(productID.isEmpty() ? ' ' : productID.charAt(1)) {
                case 'F':
                    if (productID.charAt(2) == 'U' || productID.charAt(2) == 'V') {
                        odometerCalibration = IntermotiveBTUtils.MID_DUTY_DEFAULT_CALIBRATION;
                    } else
                        odometerCalibration = IntermotiveBTUtils.FORD_DEFAULT_CALIBRATION;
                    break;
                case 'V':
                    if (productID.charAt(2) == 'U') {
                        odometerCalibration = IntermotiveBTUtils.MID_DUTY_DEFAULT_CALIBRATION;
                    }
                    break;
                case 'H':
                    odometerCalibration = IntermotiveBTUtils.MID_DUTY_DEFAULT_CALIBRATION;
                    break;
                case 'G':
                    odometerCalibration = IntermotiveBTUtils.CHEVY_GM_DEFAULT_CALIBRATION;
                    break;
                case 'D':
                    if (productID.charAt(2) == 'R') {
                        odometerCalibration = IntermotiveBTUtils.MID_DUTY_HI_RES_CALIBRATION;
                    }
                    break;
                default:
                    break;
            }
            offset = 0; //Explict overkill

            try {
                // The socket looks up the serial-port UUID on the remote device through SDP when
                // it connects.
                mmSocket = mmDevice.createRfcommSocketToServiceRecord(deviceUUID);
            } catch (IOException e) {
                e.printStackTrace();
                return false;
            }

            // Connect the device through the socket.
            try {
                // connect blocks until the link is up or fails, which is why it runs on this
                // thread.
                mmSocket.connect();
                // closed is cleared only after a successful connect, and that is what lets read
                // start delivering data.
                closed = false;
            } catch (IOException e) {
                Log.e(LOG_CAT, "BT socket error", e);
                // close marks the socket state DISCONNECTED, and run sets the same state again
                // after this returns false.
                close();
                return false;
            }

            // Get the BluetoothSocket input and output streams
            try {
                // A failure here is only logged. The final isConnected check still decides what
                // connect returns.
                mmInStream = mmSocket.getInputStream();
                mmBufInStream = new BufferedInputStream(mmInStream);
                mmOutStream = mmSocket.getOutputStream();
                mmByteOutStream = new ByteArrayOutputStream();
            } catch (IOException e) {
                Log.d(LOG_CAT, "Could not get Input Stream.", e);
            } catch( NullPointerException e ){
                Log.d(LOG_CAT, "NULL. Could not get Input Stream. Probably permissions.", e);
            }
            // Drops bytes already waiting, so the first parsed lines follow the information
            // request sent next.
            clearBuffer();
            // The reply arrives later as INFORMATION_RESP and is handled in routeMessage.
            getIntermotiveInformation();

            if(mmSocket != null && mmSocket.isConnected()){
                connected = true;
            }

            return connected;
        }

        /**
         * Repeats while more than nine bytes are buffered and the previous pass found a line. Each
         * line is checksum-checked, routed and may trigger another information request. For
         * example, with 25 bytes and CR LF at indexes 11 and 12, the first 13 bytes become a line
         * and the other 12 are kept; if they hold no CR LF, the loop stops.
         */
        private void processBuffer(){
            byte[] buffer = null;
            boolean lineRead = true;

            while (mmByteOutStream.size() > 9 && lineRead) {
                lineRead = false;
                buffer = null; // a line is routed only once
                try {
                    byte bytes[] = mmByteOutStream.toByteArray();
                    // The search begins at index 9, so the shortest line taken is ten bytes, with
                    // CR at index 8 and LF at index 9.
                    int i = 9;
                    while (i < bytes.length) {
                        // Look for a CR LF line ending
                        if (((bytes[i - 1] == IntermotiveBTUtils.CR) && (bytes[i] == IntermotiveBTUtils.LF))) {
                            buffer = Arrays.copyOf(bytes, i + 1);  // save the line including CR LF
                            byte[] bytesLeft = Arrays.copyOfRange(bytes, i + 1, bytes.length);
                            // clear the received data
                            mmByteOutStream.reset();
                            // write back remaining bytes (after using copyOfRange)
                            mmByteOutStream.write(bytesLeft);
                            lineRead = true;
                            break;
                        } else {
                            i++;
                        }
                    }

                    // With no complete line yet, the buffered bytes are left in place for the next
                    // read.
                    if(buffer == null) break;

                    //Validate checksum
                    if(IntermotiveBTUtils.validateChecksum(buffer)) {
                        MLSGlobals.getInstance().setSocketState(IntermotiveBTUtils.SocketState.GOODREAD);
                    }else{
                        if(buffer[0] == V && buffer[1] == F){
                            MLSGlobals.getInstance().setSocketState(IntermotiveBTUtils.SocketState.READ);
                        }
                    }
                    routeMessage(buffer);

                    // Starting from 0, the offset update in routeMessage keeps the counter at 0,
                    // so the request repeats after each line until MLSGlobals reports the unit
                    // ready.
                    if(!MLSGlobals.getInstance().isIntermotiveReady() && offset < 3){
                        getIntermotiveInformation();
                    }

                } catch (IOException e) {
                    // write(byte[]) is declared on OutputStream to throw IOException, although it
                    // writes into memory here. After any catch, the loop condition is checked
                    // again with lineRead as it stood.
                    Log.e(LOG_CAT, "Write buffer error.", e);
                    MLSGlobals.getInstance().setSocketState(IntermotiveBTUtils.SocketState.FAILED);
                } catch (IndexOutOfBoundsException e) {
                    Log.e(LOG_CAT, "Read error. Index Bounds Exception.", e);
                    MLSGlobals.getInstance().setSocketState(IntermotiveBTUtils.SocketState.FAILED);
                } catch (IllegalArgumentException e) {
                    Log.e(LOG_CAT, "Read error. Argument Exception.", e);
                    MLSGlobals.getInstance().setSocketState(IntermotiveBTUtils.SocketState.ERROR);
                } catch (NullPointerException e) {
                    Log.e(LOG_CAT, "Read error. Buffer is null.", e);
                    MLSGlobals.getInstance().setSocketState(IntermotiveBTUtils.SocketState.FAILED);
                }
            }
        }

        private void clearBuffer(){
            try {
                    // skip may skip fewer bytes than requested, and anything left over is parsed
                    // as ordinary input.
                    mmBufInStream.skip(mmBufInStream.available());
            } catch (IOException e) {
                Log.e(LOG_CAT, "Problem resetting buffer.", e);
            }
        }

        /**
         * Polls available() without pausing until it appends one chunk of up to 1024 bytes and
         * returns true. It returns false when closed is set, possibly by close from another
         * thread, or after an error that ends the loop.
         */
        private boolean read() {
            byte[] buffer = new byte[1024];  // buffer store for the stream

			if(closed) {
				return false;
			}

            while( mmInStream != null && !closed) {
                try {
                    // Read from the InputStream
                    if(mmBufInStream.available() > 0 ) {
                        int bytesRead = mmBufInStream.read(buffer);  // Get number of bytes and message in "buffer"
                        if (bytesRead > 0) {
                            mmByteOutStream.write(Arrays.copyOf(buffer, bytesRead));
                            return true;
                        }
                    }
                } catch (IOException e) {
                    Log.e(LOG_CAT, "Read error. IO Exception. "+e.getMessage());
                    MLSGlobals.getInstance().setSocketState(IntermotiveBTUtils.SocketState.ERROR);
                    break;
                } catch ( Exception e) {
                    Log.e(LOG_CAT, String.format("Read error. %s %s",e.getMessage(),e.getCause()));
                    MLSGlobals.getInstance().setSocketState(IntermotiveBTUtils.SocketState.ERROR);
                    // Only exceptions that carry a message end the loop. One without a message
                    // leaves read polling again.
                    if(e.getMessage() != null) break;
                }
            }
            return false;
        }


        private void routeMessage(byte[] bytes) {
            int inBytesCount = bytes.length;
            byte[] responseBuffer;

            // Classification is left to IntermotiveBTUtils, and every line is logged whatever its
            // type.
            int messageType = IntermotiveBTUtils.getMessageType(bytes);
            IntermotiveBTUtils.logBTMessage(bytes);

            switch (messageType) {
                case IntermotiveBTUtils.BROADCAST_RESP:
                    // Distance value is in bytes 1 to 4
                    responseBuffer = Arrays.copyOfRange(bytes, 1, 5);

                    // The calibration factor is chosen per device model in connect().
                    offset = offset > 0 ? offset + 1 : 0; // Only increments once the offset is already positive.
                    // Example: a count of 10000 with calibration 1000, factor 1.0 and a user
                    // offset of 2.5 gives 10000 / 1000 * 1.0 + 2.5 = 12.5.
                    double raw = IntermotiveBTUtils.byteArrayToInt(responseBuffer) + offset;
                    double odomCal = (raw / odometerCalibration);
                    // IntermotiveBT.this.offset is the user offset from the start command, not the
                    // thread's counter, which shadows the name.
                    double position = odomCal * factor + IntermotiveBT.this.offset;

                    // The stored odometer is updated only when the new value differs from the
                    // current one, and it is narrowed to float when stored.
                    if( position != MLSGlobals.getInstance().getOdometer() ) {
                        MLSGlobals.getInstance().setOdometer((float)position , IntermotiveBTUtils.OdomSource.BLUETOOTH);
                    }
                    break;
                case IntermotiveBTUtils.PRETRIP_RESP:
                    // Nothing to do for this message type.
                    break;
                case IntermotiveBTUtils.INTERMOTIVE_INFORMATION_RESP:
                    //Check length of bytes:
                    if (inBytesCount > 26) {
                        //Valid Intermotive, extract info
                        responseBuffer = Arrays.copyOfRange(bytes, 6, 23);
                        // The name comes from bytes 6 to 22 and the serial from bytes 23 to 26, so
                        // a line needs at least 27 bytes, which the length check above ensures.
                        String deviceName = IntermotiveBTUtils.getBTMessage(responseBuffer);

                        responseBuffer = Arrays.copyOfRange(bytes, 23, 27);
                        String deviceSN = IntermotiveBTUtils.getBTMessage(responseBuffer);

                        MLSGlobals.getInstance().setIntermotive(new IntermotiveStateRecord(deviceName,deviceSN));
                        MLSGlobals.getInstance().setIntermotiveConnected(true);

                    } else {
                        // Message too short.
                        MLSGlobals.getInstance().setSocketState(IntermotiveBTUtils.SocketState.READ);
                    }
                    break;
                case IntermotiveBTUtils.UNKNOWN_RESP:
                    // An unknown response and any type not listed both mark the socket FAILED.
                    MLSGlobals.getInstance().setSocketState(IntermotiveBTUtils.SocketState.FAILED);
                    break;
                default:
                    Log.e(LOG_CAT, "Unrecognized message response type.");
                    MLSGlobals.getInstance().setSocketState(IntermotiveBTUtils.SocketState.FAILED);
            }
        }

        /* Shuts down the connection */
        void close() {

            // A socket that was never created leaves closed at its initial true value and sets no
            // state.
            if(mmSocket == null){
                return;
            }

            try {
                mmSocket.close();
            } catch (IOException e) {
                Log.e(LOG_CAT, "Could not close socket. " + e.getMessage());
            }
            // Setting closed makes a read loop running on another thread exit and return false.
            closed = true;
            MLSGlobals.getInstance().setSocketState( IntermotiveBTUtils.SocketState.DISCONNECTED );
        }

        void getIntermotiveInformation(){
            try {
                // If getting the streams failed, mmOutStream is null, and the resulting
                // NullPointerException falls into the last catch, where it is only logged.
                mmOutStream.write(IntermotiveBTUtils.createMessageBuffer("VF?"));
            } catch (IOException e) {
                Log.e(LOG_CAT, "IO Error sending message.", e);
            } catch (IllegalArgumentException e) {
                Log.e(LOG_CAT, "Argument Error sending message", e);
            } catch (Exception e) {
                Log.e(LOG_CAT, "Unexpected Error sending message.", e);
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means the service can only be started, never bound.
        return null;
    }

    private final BroadcastReceiver bluetoothReceiver = new BroadcastReceiver()
    {
        // Keyed by address, so repeated found events for one device keep a single entry. It is
        // never cleared, so devices from earlier scans appear in later lists.
        Map<String, BluetoothDevice> deviceList = new HashMap<String, BluetoothDevice>();

        @Override
        public void onReceive(Context context, Intent intent)
        {
            if(intent == null)
            {
                return;
            }

            // Disconnect requests still pass after discovery is stopped, so the thread can always
            // be closed.
            if(discoveryStopped && !IntermotiveBTUtils.ACTION_REQUEST_BLUETOOTH_DISCONNECT.equals(intent.getAction())){
                return;
            }

            BluetoothDevice device;
            String action = intent.getAction();

            int actionEnumIndex;
            // Maps each action to an index. ACTION_UUID, ACTION_BOND_STATE_CHANGED and any other
            // action get -1 and are ignored.
            switch (action){
                case BluetoothDevice.ACTION_PAIRING_REQUEST:
                    actionEnumIndex = 0;
                    break;
                case BluetoothAdapter.ACTION_DISCOVERY_STARTED:
                    actionEnumIndex = 1;
                    break;
                case BluetoothDevice.ACTION_FOUND:
                    actionEnumIndex = 2;
                    break;
                case BluetoothAdapter.ACTION_DISCOVERY_FINISHED:
                    actionEnumIndex = 3;
                    break;
                case IntermotiveBTUtils.ACTION_REQUEST_BLUETOOTH_DISCONNECT:
                    actionEnumIndex = 4;
                    break;
                default:
                    actionEnumIndex = -1;
                    break;
            }

            switch(actionEnumIndex)
            {
                case 0:
                    try {
                        // BluetoothDevice equality compares addresses, so only the device that
                        // pairIntermotive recorded is given the PIN and the confirmation.
                        device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                        // Only the device that this service asked to bond with gets the PIN and the confirmation.
                        if(device.equals(pairingDevice)) setBluetoothPairingPin(device, context);
                    } catch(IllegalArgumentException e) {
                        e.printStackTrace();
                    }
                    break;
                case 1:
                    MLSGlobals.getInstance().setSocketState(IntermotiveBTUtils.SocketState.DISCOVERY);
                    break;
                case 2:
                    device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

                    // Candidates are stored only if they pass the filter, and they are sent out
                    // only when discovery finishes.
                    if( isPotentialIntermotiveDevice(device) ) {
                        deviceList.put(device.getAddress(), device);
                    }
                    break;

                case 3:
                    // No broadcast is sent when nothing was found, so the receiving screen gets no
                    // empty list.
                    MLSGlobals.getInstance().setSocketState(IntermotiveBTUtils.SocketState.NONE);
                    // ACTION_DISCOVERY_FINISHED does not return a device on the intent.

                    // Send the discovered devices via broadcast.
                    if (deviceList.size() > 0) {
                        Intent btListIntent = new Intent();
                        btListIntent.setAction(Uniscape.SHOW_BLUETOOTH_DEVICES);
                        // The values are copied into an ArrayList because the parcelable extra
                        // requires one.
                        btListIntent.putParcelableArrayListExtra(Uniscape.BLUETOOTH_DEVICES, new ArrayList<>(deviceList.values()));
                        sendBroadcast(btListIntent);
                    }
                    break;
                case 4:
                    // Unlike disconnectIntermotive, this path leaves the connected flag and the
                    // record in MLSGlobals as they are. Nulling the field makes the closing thread
                    // skip its own reset.
                    if(intermotiveThread != null){
                        intermotiveThread.close();
                        intermotiveThread = null;
                    }
                    break;
                default:
                    break;
            }
        }

        // Rejects devices with no name, devices where an SDP UUID fetch cannot be started, devices
        // whose major class is not uncategorized, and a few excluded or empty names. Every other
        // device is accepted, and PTM names also publish a placeholder record.
        private Boolean isPotentialIntermotiveDevice(BluetoothDevice device){
            BluetoothClass btClass = device.getBluetoothClass();
            String deviceName = device.getName();

            if(deviceName == null) return false;

            //check if the device support initiatring a rfcomm socket connection
            if (!device.fetchUuidsWithSdp())
                return false;

            if(btClass.getMajorDeviceClass() != BluetoothClass.Device.Major.UNCATEGORIZED){
                return false;
            }
            //ignore phones
            if(deviceName.equals("iPod") || deviceName.equals("iPad") || deviceName.equals("iPhone") || deviceName.isEmpty()//TODO: Maybe not the best way to exlcude devices.
                    ){
                return false;
            }

            if(deviceName.startsWith("PTM")){
                // Stores the name without its first four characters and the serial "WAIT" until an
                // information reply replaces the record.
                MLSGlobals.getInstance().setIntermotive(new IntermotiveStateRecord(deviceName.substring(4),"WAIT"));
                return true;
            }

            return true;
        }

        // Below KitKat, the pairing request is left for the user to answer.
        private void setBluetoothPairingPin(BluetoothDevice device, Context context) {
            if(Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                Log.w(LOG_CAT, "Bluetooth pairing without PIN not supported");
                return;
            }
            try {
                // The confirmation and the PIN are set through reflection. Any failure, including
                // a missing method, is caught and logged, and the system dialog is then not
                // closed.
                Method setPairingConfirmation = device.getClass().getMethod("setPairingConfirmation", boolean.class);
                setPairingConfirmation.invoke(device, true);
                Method setPin = device.getClass().getMethod("setPin", byte[].class);
                setPin.invoke(device,(Object)DEFAULT_BLUETOOTH_PAIRING_PIN.getBytes(StandardCharsets.UTF_8));

                //Prevent the system dialog to pop up
                context.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
            } catch (Exception e) {
                Log.e(LOG_CAT, "Could not set Bluetooth pairing PIN", e);
            }
        }
    };
}
