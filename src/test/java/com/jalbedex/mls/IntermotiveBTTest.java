package com.jalbedex.mls;

import static com.jalbedex.mls.TestSupport.await;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static com.jalbedex.mls.TestSupport.broadcast;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Parcelable;

import com.jalbedex.mls.util.IntermotiveBTUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowLooper;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.UUID;

/** IntermotiveBT against Robolectric's Bluetooth shadows, driven by the intents the app sends. */
@RunWith(RobolectricTestRunner.class)
public class IntermotiveBTTest {

    private static final String VIN = "1FTBW3XM5HKA12345";
    private static final int UNCATEGORIZED = BluetoothClass.Device.Major.UNCATEGORIZED;
    private static final byte[] ASK_VF = IntermotiveBTUtils.createMessageBuffer("VF?");

    private Application app;
    private Uniscape uniscape;
    private MLSJavascriptInterface page;
    private BluetoothAdapter adapter;
    private ServiceController<IntermotiveBT> bt;
    private int startId;

    @Before
    public void setUp() throws ReflectiveOperationException {
        TestSupport.resetGlobals();
        app = RuntimeEnvironment.getApplication();
        uniscape = TestSupport.launchUniscape();
        page = TestSupport.page(uniscape);
        adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        bt = Robolectric.buildService(IntermotiveBT.class).create();
    }

    /** Runs the intent that the app last sent to IntermotiveBT. */
    private void deliver() {
        bt.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, ++startId);
        ShadowLooper.idleMainLooper();
    }

    private static BluetoothDevice device(String address, String name, int majorClass, boolean bonded) {
        BluetoothDevice device = ShadowBluetoothDevice.newInstance(address);
        shadowOf(device).setName(name);
        shadowOf(device).setBluetoothClass(new BluetoothClass(majorClass));
        shadowOf(device).setFetchUuidsWithSdpResult(true);
        shadowOf(device).setBondState(bonded ? BluetoothDevice.BOND_BONDED : BluetoothDevice.BOND_NONE);
        return device;
    }

    private void bond(BluetoothDevice... devices) {
        shadowOf(adapter).setBondedDevices(new LinkedHashSet<>(Arrays.asList(devices)));
    }

    private void found(BluetoothDevice device) {
        broadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
    }

    /** Robolectric hands every device the same socket. */
    private static BluetoothSocket socket() throws Exception {
        return ShadowBluetoothDevice.newInstance("00:00:00:00:00:00").createRfcommSocketToServiceRecord(UUID.randomUUID());
    }

    private static void assertAskedForVf(BluetoothSocket socket) throws Exception {
        InputStream sent = shadowOf(socket).getOutputStreamSink();
        await(() -> sent.available() >= ASK_VF.length);
        byte[] frame = new byte[ASK_VF.length];
        assertEquals(ASK_VF.length, sent.read(frame));
        assertArrayEquals(ASK_VF, frame);
    }

    private static void feed(BluetoothSocket socket, byte[] frame) throws Exception {
        OutputStream box = shadowOf(socket).getInputStreamFeeder();
        box.write(frame);
        box.flush();
    }

    @Test
    public void discoveryKeepsLikelyBoxesAndUniscapeListsThemWhenItFinishes() {
        shadowOf(adapter).setEnabled(false);
        page.activateBTPairing();
        deliver();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, shadowOf(app).getNextStartedActivity().getAction());
        assertFalse(adapter.isDiscovering());

        shadowOf(adapter).setEnabled(true);
        page.activateBTPairing();
        deliver();
        assertTrue(adapter.isDiscovering());

        BluetoothDevice box = device("00:11:22:33:44:01", "PTM-" + VIN, UNCATEGORIZED, false);
        BluetoothDevice noSdp = device("00:11:22:33:44:03", "PTM-NOSDP", UNCATEGORIZED, false);
        shadowOf(noSdp).setFetchUuidsWithSdpResult(false);
        found(device("00:11:22:33:44:02", "iPhone", UNCATEGORIZED, false));
        found(noSdp);
        found(device("00:11:22:33:44:04", "Speaker", BluetoothClass.Device.Major.AUDIO_VIDEO, false));
        found(device("00:11:22:33:44:05", null, UNCATEGORIZED, false));
        found(box);
        assertEquals("VIN: " + VIN + " \nVersion: WAIT ", MLSGlobals.getInstance().getIntermotive().getRecordDisplay());

        broadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        AlertDialog list = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(1, shadowOf(list).getItems().length);
        assertEquals("PTM-" + VIN, shadowOf(list).getItems()[0].toString());

        broadcast(new Intent(BluetoothDevice.ACTION_PAIRING_REQUEST).putExtra(BluetoothDevice.EXTRA_DEVICE, box));
        assertNull(shadowOf(box).getPin());
        assertNull(shadowOf(box).getPairingConfirmation());

        list.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        ShadowLooper.idleMainLooper();
        deliver();
        assertFalse(adapter.isDiscovering());
    }

    /** Uniscape lists the device and the user picks it. */
    private void choose(BluetoothDevice device) {
        ArrayList<Parcelable> devices = new ArrayList<>();
        devices.add(device);
        broadcast(new Intent(Uniscape.SHOW_BLUETOOTH_DEVICES).putParcelableArrayListExtra(Uniscape.BLUETOOTH_DEVICES, devices));
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        deliver();
    }

    @Test
    public void aChosenDeviceIsBondedAndConnectedUntilTheServiceIsDestroyed() throws Exception {
        page.activateBTPairing();
        deliver();
        BluetoothDevice box = device("00:11:22:33:44:01", "PTM-" + VIN, UNCATEGORIZED, false);
        shadowOf(box).setCreatedBond(true);
        choose(box);
        assertEquals(BluetoothDevice.BOND_BONDED, box.getBondState());
        broadcast(new Intent(BluetoothDevice.ACTION_PAIRING_REQUEST).putExtra(BluetoothDevice.EXTRA_DEVICE, box));
        assertArrayEquals("1234".getBytes(), shadowOf(box).getPin());
        assertTrue(shadowOf(box).getPairingConfirmation());
        assertTrue(page.isIntermotiveConnected());
        BluetoothSocket socket = socket();
        assertAskedForVf(socket);

        bt.destroy();
        assertFalse(page.isIntermotiveConnected());
        await(() -> !socket.isConnected() && page.bluetoothState().equals("disconnected"));
    }

    @Test
    public void aDeviceWithoutANameIsListedByAddressAndConnects() throws Exception {
        BluetoothDevice nameless = device("00:11:22:33:44:01", null, UNCATEGORIZED, false);
        shadowOf(nameless).setCreatedBond(true);
        choose(nameless);
        assertEquals("00:11:22:33:44:01", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems()[0].toString());
        assertAskedForVf(socket());
        bt.destroy();
    }

    @Test
    public void aPlainStartConnectsTheBondedBoxAndAFailedConnectionIsNotReportedConnected() throws Exception {
        bond(device("00:11:22:33:44:01", "PTM", UNCATEGORIZED, true));
        Intent plain = new Intent(app, IntermotiveBT.class);
        bt.withIntent(plain).startCommand(0, ++startId);
        BluetoothSocket socket = socket();
        assertAskedForVf(socket);

        broadcast(new Intent(IntermotiveBTUtils.ACTION_REQUEST_BLUETOOTH_DISCONNECT));
        shadowOf(socket).setConnectException(new IOException("out of range"));
        bt.withIntent(plain).startCommand(0, ++startId);
        await(() -> !page.isIntermotiveConnected());
    }

    @Test
    public void connectByVinNeedsExactlyOneBondedMatchAndAnEmptyVinMeansThePrototype() throws Exception {
        bond(device("00:11:22:33:44:01", "PTM-1GCWGAF00000009", UNCATEGORIZED, true),
                device("00:11:22:33:44:02", "CAR-" + VIN + "1", UNCATEGORIZED, true),
                device("00:11:22:33:44:03", "CAR-" + VIN + "2", UNCATEGORIZED, true),
                device("00:11:22:33:44:04", "CAR-" + VIN + "3", UNCATEGORIZED, false));
        page.tryConnectToVIN(VIN);
        deliver();
        assertFalse(page.isIntermotiveConnected());
        page.tryConnectToVIN(VIN + "3");
        deliver();
        assertFalse(page.isIntermotiveConnected());
        page.tryConnectToVIN("");
        deliver();
        assertTrue(page.isIntermotiveConnected());
        page.tryConnectToVIN("");
        assertEquals(null, shadowOf(app).getNextStartedService());

        BluetoothSocket socket = socket();
        assertAskedForVf(socket);
        feed(socket, IntermotiveBTUtils.createMessageBuffer("\u0001\u0000\u000FB@0"));
        await(() -> page.getOdometerSource().equals("bluetooth"));
        assertEquals(1_000_000 / IntermotiveBTUtils.CHEVY_GM_DEFAULT_CALIBRATION, MLSGlobals.getInstance().getOdometer(), 0.01);
        bt.destroy();
    }

    @Test
    public void theAppAsksForVfThenReadsTheBoxsFramesUntilDisconnected() throws Exception {
        bond(device("00:11:22:33:44:01", "PTM-" + VIN, UNCATEGORIZED, true));
        page.tryConnectToVIN(VIN);
        deliver();
        BluetoothSocket socket = socket();
        assertAskedForVf(socket);
        assertEquals("connected", page.bluetoothState());

        feed(socket, IntermotiveBTUtils.createMessageBuffer("VF0000" + VIN + "V2.1"));
        await(() -> MLSGlobals.getInstance().isIntermotiveReady());
        assertEquals("VIN: " + VIN + " \nVersion: V2.1 ", MLSGlobals.getInstance().getIntermotive().getRecordDisplay());
        assertEquals("goodread", page.bluetoothState());

        page.setOdometerAdjustment(0, 12.5);
        deliver();
        feed(socket, IntermotiveBTUtils.createMessageBuffer("\u0001\u0000\u000FB@0"));
        await(() -> page.getOdometerSource().equals("bluetooth"));
        assertEquals(1_000_000 / IntermotiveBTUtils.FORD_DEFAULT_CALIBRATION + 12.5, MLSGlobals.getInstance().getOdometer(), 0.01);

        MLSGlobals.getInstance().setSocketState(IntermotiveBTUtils.SocketState.READ);
        byte[] corrupt = IntermotiveBTUtils.createMessageBuffer("\u0001\u0000\u001FB@0");
        corrupt[6]++;
        feed(socket, corrupt);
        await(() -> MLSGlobals.getInstance().getOdometer() > 100_000);
        assertEquals("read", page.bluetoothState());

        bt.withIntent(new Intent("com.jalbedex.mls.IntermotiveBT.stopDiscovery")).startCommand(0, ++startId);
        broadcast(new Intent(IntermotiveBTUtils.ACTION_REQUEST_BLUETOOTH_DISCONNECT));
        await(() -> !socket.isConnected() && page.bluetoothState().equals("disconnected"));
    }

    @Test
    public void bluetoothStateReportsTheAdapterThenTheSocket() {
        shadowOf(adapter).setState(BluetoothAdapter.STATE_OFF);
        assertEquals("off", page.bluetoothState());
        shadowOf(adapter).setState(BluetoothAdapter.STATE_TURNING_OFF);
        assertEquals("off", page.bluetoothState());
        shadowOf(adapter).setState(BluetoothAdapter.STATE_TURNING_ON);
        assertEquals("turningon", page.bluetoothState());
        shadowOf(adapter).setState(BluetoothAdapter.STATE_ON);
        for (IntermotiveBTUtils.SocketState state : IntermotiveBTUtils.SocketState.values()) {
            MLSGlobals.getInstance().setSocketState(state);
            assertEquals(state.name().toLowerCase(), page.bluetoothState());
        }
        assertFalse(page.isIntermotiveConnected());
        MLSGlobals.getInstance().setIntermotiveConnected(true);
        assertTrue(page.isIntermotiveConnected());
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        assertEquals("unavailable", page.bluetoothState());
    }
}
