/*
 * Robolectric tests that drive the Uniscape activity and check what it does through Robolectric
 * shadows: started activities and services, loaded URLs, dialogs, toasts and the action bar. They
 * cover the address prompt, the network banner, the options menu, the Bluetooth broadcasts and the
 * web clients. Each test starts from a reset MLSGlobals and launches Uniscape through TestSupport,
 * usually with HOME saved as its address. Connectivity is changed by swapping the shadow's active
 * network and then broadcasting the change. Further tests cover saved state across recreation, the
 * copyable MLSAlertDialog and LogView.
 */
package com.jalbedex.mls;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static com.jalbedex.mls.TestSupport.HOME;
import static com.jalbedex.mls.TestSupport.broadcast;
import static com.jalbedex.mls.TestSupport.launchUniscape;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.os.Parcelable;
import android.provider.Settings;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class UniscapeTest {

    /**
     * Both menu paths that reach the box expect this service action: the dialog's negative button,
     * and a direct tap while not connected.
     */
    private static final String START_DISCOVERY = "com.jalbedex.mls.IntermotiveBT.startDiscovery";

    private Application app;

    /**
     * The menu test writes the connected flag and the box record into MLSGlobals. Without the
     * reset, those values would change the menu title seen in later tests.
     */
    @Before
    public void setUp() throws ReflectiveOperationException {
        TestSupport.resetGlobals();
        app = RuntimeEnvironment.getApplication();
    }

    /**
     * A null network info reads as offline. Setting the shadow alone sends no event, so the
     * broadcast is what makes Uniscape's receiver look at connectivity again.
     */
    private void setOnline(boolean online) {
        NetworkInfo network = online ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null;
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(network);
        broadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    /**
     * Idles the main looper after the click so that work started by the button's listener has run
     * before the caller asserts.
     */
    private static void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        ShadowLooper.idleMainLooper();
    }

    /**
     * Each call takes one intent off the shadow's queue and returns null once it is empty, which
     * is how the test asserts that no activity was started.
     */
    private Intent nextActivity() {
        return shadowOf(app).getNextStartedActivity();
    }

    /**
     * Takes one started service off the queue. It throws if none was started, so a missing service
     * fails the test at once.
     */
    private String nextServiceAction() {
        return shadowOf(app).getNextStartedService().getAction();
    }

    /**
     * With no saved address, the prompt appears and nothing loads until OK is pressed. The https
     * button replaces the field's text rather than appending to it. The address saved by OK is
     * then used by the next launch, which shows no prompt.
     */
    @Test
    public void addressPromptOffersSchemesSavesAndLoadsTheAddressThenIsSkipped() {
        Uniscape first = launchUniscape(null).get();
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        EditText field = prompt.findViewById(R.id.urledit);
        prompt.findViewById(R.id.http_button).performClick();
        assertEquals("http://", field.getText().toString());
        prompt.findViewById(R.id.https_button).performClick();
        assertEquals("https://", field.getText().toString());
        assertNull(shadowOf(first.webView).getLastLoadedUrl());

        field.setText(HOME);
        click(prompt, DialogInterface.BUTTON_POSITIVE);
        assertEquals(HOME, shadowOf(first.webView).getLastLoadedUrl());

        // Clears the recorded dialogs so that the final assertNull can only see a prompt opened by
        // the second launch.
        ShadowAlertDialog.reset();
        Uniscape next = launchUniscape(null).get();
        assertEquals(HOME, shadowOf(next.webView).getLastLoadedUrl());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    /**
     * The banner is VISIBLE while offline and INVISIBLE, not GONE, while online.
     */
    @Test
    public void networkBannerFollowsConnectivityAndOpensWifiSettings() {
        Uniscape uniscape = launchUniscape(HOME).get();
        View banner = uniscape.findViewById(R.id.noNetworkAvailable);
        setOnline(false);
        assertEquals(View.VISIBLE, banner.getVisibility());
        setOnline(true);
        assertEquals(View.INVISIBLE, banner.getVisibility());

        banner.performClick();
        assertEquals(Settings.ACTION_WIFI_SETTINGS, nextActivity().getAction());
    }

    @Test
    public void optionsMenuFollowsConnectivityAndTheBoxAndEachItemActs() {
        ActivityController<Uniscape> controller = launchUniscape(HOME);
        Uniscape uniscape = controller.get();
        Menu menu = shadowOf(uniscape).getOptionsMenu();
        // onPrepareOptionsMenu is called by hand so that the items reflect the connectivity and
        // box state just set.
        setOnline(false);
        uniscape.onPrepareOptionsMenu(menu);
        assertFalse(menu.findItem(R.id.reload).isEnabled());
        assertFalse(menu.findItem(R.id.url).isEnabled());
        assertFalse(menu.findItem(R.id.clearcache).isEnabled());
        // While not connected, the box item carries the bluetooth title. Once the flag and a
        // record are both set, it carries the intermotive title.
        assertEquals(uniscape.getString(R.string.bluetooth), menu.findItem(R.id.intermotive).getTitle().toString());

        setOnline(true);
        MLSGlobals.getInstance().setIntermotiveConnected(true);
        MLSGlobals.getInstance().setIntermotive(new IntermotiveStateRecord("1FTBW3XM5HKA12345", "V2.1"));
        uniscape.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.reload).isEnabled());
        assertTrue(menu.findItem(R.id.url).isEnabled());
        assertTrue(menu.findItem(R.id.clearcache).isEnabled());
        assertEquals(uniscape.getString(R.string.intermotive), menu.findItem(R.id.intermotive).getTitle().toString());

        shadowOf(uniscape).clickMenuItem(R.id.rotate);
        assertEquals(Settings.ACTION_DISPLAY_SETTINGS, nextActivity().getAction());
        shadowOf(uniscape).clickMenuItem(R.id.log);
        assertEquals(LogView.class.getName(), nextActivity().getComponent().getClassName());

        shadowOf(uniscape).clickMenuItem(R.id.reload);
        assertEquals(HOME, shadowOf(uniscape.webView).getLastLoadedUrl());
        assertEquals("no-cache", shadowOf(uniscape.webView).getLastAdditionalHttpHeaders().get("Pragma"));
        assertFalse(shadowOf(uniscape.webView).wasClearCacheCalled());
        shadowOf(uniscape).clickMenuItem(R.id.clearcache);
        assertTrue(shadowOf(uniscape.webView).wasClearCacheCalled());

        shadowOf(uniscape).clickMenuItem(R.id.url);
        assertEquals(HOME, ((EditText) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.urledit)).getText().toString());

        // While connected, the box item opens a dialog whose message holds the first value given
        // to the record. Its negative button starts discovery.
        shadowOf(uniscape).clickMenuItem(R.id.intermotive);
        AlertDialog box = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowOf(box).getMessage().toString().contains("1FTBW3XM5HKA12345"));
        click(box, DialogInterface.BUTTON_NEGATIVE);
        assertEquals(START_DISCOVERY, nextServiceAction());
        // Once disconnected, the item starts discovery directly. The latest dialog is still the
        // same object, which proves that no new dialog opened.
        MLSGlobals.getInstance().setIntermotiveConnected(false);
        shadowOf(uniscape).clickMenuItem(R.id.intermotive);
        assertEquals(START_DISCOVERY, nextServiceAction());
        assertTrue(ShadowAlertDialog.getLatestAlertDialog() == box);

        // After the looper runs, the controller holds a different Uniscape instance, so this item
        // ends with the activity being recreated.
        shadowOf(uniscape).clickMenuItem(R.id.requestPermissions);
        ShadowLooper.idleMainLooper();
        assertNotSame(uniscape, controller.get());
    }

    /**
     * The action bar starts hidden and the SHOW_MENU broadcast shows it. An empty device list only
     * raises a toast. A non-empty list opens a dialog of device names, and picking one starts a
     * DeviceChosen service carrying that device.
     */
    @Test
    public void broadcastsShowTheMenuAndTheDeviceListWhosePicksGoToIntermotiveBT() {
        Uniscape uniscape = launchUniscape(HOME).get();
        assertFalse(uniscape.getActionBar().isShowing());
        broadcast(new Intent(Uniscape.SHOW_MENU));
        assertTrue(uniscape.getActionBar().isShowing());

        broadcast(new Intent(Uniscape.SHOW_BLUETOOTH_DEVICES)
                .putParcelableArrayListExtra(Uniscape.BLUETOOTH_DEVICES, new ArrayList<Parcelable>()));
        assertEquals(uniscape.getString(R.string.no_devices_found), ShadowToast.getTextOfLatestToast());

        BluetoothDevice box = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55");
        shadowOf(box).setName("PTM-1FTBW3XM5HKA12345");
        ArrayList<Parcelable> found = new ArrayList<>();
        found.add(box);
        Intent deviceList = new Intent(Uniscape.SHOW_BLUETOOTH_DEVICES)
                .putParcelableArrayListExtra(Uniscape.BLUETOOTH_DEVICES, found);
        broadcast(deviceList);
        AlertDialog list = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("PTM-1FTBW3XM5HKA12345", shadowOf(list).getItems()[0].toString());
        shadowOf(list).clickOnItem(0);
        Intent chosen = shadowOf(app).getNextStartedService();
        assertEquals("com.jalbedex.mls.DeviceChosen", chosen.getAction());
        assertEquals(box, chosen.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE));

        // Sending the same list again opens a fresh dialog, whose neutral button stops discovery.
        broadcast(deviceList);
        click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_NEUTRAL);
        assertEquals("com.jalbedex.mls.IntermotiveBT.stopDiscovery", nextServiceAction());
    }

    @Test
    public void webClientsHandleAlertsLinksLocationSslErrorsAndProgress() {
        Uniscape uniscape = launchUniscape(HOME).get();
        WebView web = uniscape.webView;
        WebChromeClient chrome = shadowOf(web).getWebChromeClient();
        WebViewClient client = shadowOf(web).getWebViewClient();

        final boolean[] confirmed = {false};
        // onJsAlert returning true means Uniscape handles the alert itself. Its OK button confirms
        // the JsResult, and the receiver records that result.
        assertTrue(chrome.onJsAlert(web, HOME, "Trip added", new JsResult(new JsResult.ResultReceiver() {
            @Override
            public void onJsResultComplete(JsResult result) {
                confirmed[0] = result.getResult();
            }
        })));
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Trip added", shadowOf(alert).getMessage().toString());
        click(alert, DialogInterface.BUTTON_POSITIVE);
        assertTrue(confirmed[0]);

        // An intent link that names a package starts an activity in that package.
        client.shouldOverrideUrlLoading(web, "intent://scan/#Intent;scheme=zxing;package=com.example.scanner;end");
        assertEquals("com.example.scanner", nextActivity().getPackage());
        // For an intent link that names a component, the launched intent has no component and
        // carries the BROWSABLE category.
        client.shouldOverrideUrlLoading(web, "intent:#Intent;component=com.jalbedex.mls/.LogView;end");
        Intent link = nextActivity();
        assertNull(link.getComponent());
        assertTrue(link.hasCategory(Intent.CATEGORY_BROWSABLE));
        // A link to another host opens as ACTION_VIEW outside the app, and the web view keeps its
        // page. A link under HOME loads inside the web view and starts no activity.
        client.shouldOverrideUrlLoading(web, "https://maps.google.com/?q=depot");
        Intent maps = nextActivity();
        assertEquals(Intent.ACTION_VIEW, maps.getAction());
        assertEquals(Uri.parse("https://maps.google.com/?q=depot"), maps.getData());
        assertEquals(HOME, shadowOf(web).getLastLoadedUrl());
        client.shouldOverrideUrlLoading(web, HOME + "/trips");
        assertEquals(HOME + "/trips", shadowOf(web).getLastLoadedUrl());
        assertNull(nextActivity());
        client.shouldOverrideUrlLoading(web, "http://other.example/news");
        assertEquals(Uri.parse("http://other.example/news"), nextActivity().getData());
        assertEquals(HOME + "/trips", shadowOf(web).getLastLoadedUrl());

        // Geolocation is granted to the saved address's origin and refused to others. The arrays
        // let the callbacks report back.
        final boolean[] located = new boolean[2];
        chrome.onGeolocationPermissionsShowPrompt("https://fleet.example/", (origin, allow, retain) -> located[0] = allow);
        chrome.onGeolocationPermissionsShowPrompt("https://other.example/", (origin, allow, retain) -> located[1] = allow);
        assertTrue(located[0]);
        assertFalse(located[1]);

        // A counter in an array, because the anonymous handler can only change an effectively
        // final local's contents.
        final int[] proceeded = {0};
        SslErrorHandler handler = new SslErrorHandler() {
            @Override
            public void proceed() {
                proceeded[0]++;
            }
        };
        // The handler proceeds when the certificate is issued to the saved host, or by the issuer
        // used in the third call. A certificate issued to another host by another issuer is not
        // proceeded, so the count ends at 2.
        client.onReceivedSslError(web, handler, sslError("CN=other.example", "O=Unknown CA"));
        assertEquals(0, proceeded[0]);
        client.onReceivedSslError(web, handler, sslError("CN=fleet.example", "O=Unknown CA"));
        client.onReceivedSslError(web, handler, sslError("CN=other.example", "O=ExampleOrg"));
        assertEquals(2, proceeded[0]);

        // Below 100 the loading title shows and the action bar is shown. At 100 the normal title
        // returns and the bar hides.
        chrome.onProgressChanged(web, 40);
        assertEquals(uniscape.getString(R.string.title_bar_loading), uniscape.getTitle().toString());
        assertTrue(uniscape.getActionBar().isShowing());
        chrome.onProgressChanged(web, 100);
        assertEquals(uniscape.getString(R.string.title_bar), uniscape.getTitle().toString());
        assertFalse(uniscape.getActionBar().isShowing());
    }

    /**
     * Builds an untrusted-certificate error for HOME with the given subject and issuer and no
     * validity dates, through a deprecated constructor.
     */
    @SuppressWarnings("deprecation")
    private static SslError sslError(String issuedTo, String issuedBy) {
        return new SslError(SslError.SSL_UNTRUSTED, new SslCertificate(issuedTo, issuedBy, (Date) null, null), HOME);
    }

    /**
     * After navigating to /trips and recreating the activity, reload loads /trips. The current
     * address therefore survives recreation, not just the saved preference.
     */
    @Test
    public void savedStateKeepsTheCurrentAddressForReload() {
        ActivityController<Uniscape> controller = launchUniscape(HOME);
        Uniscape uniscape = controller.get();
        shadowOf(uniscape.webView).getWebViewClient().shouldOverrideUrlLoading(uniscape.webView, HOME + "/trips");
        controller.recreate();
        shadowOf(controller.get()).clickMenuItem(R.id.reload);
        assertEquals(HOME + "/trips", shadowOf(controller.get().webView).getLastLoadedUrl());
    }

    /**
     * A long press on the dialog's message copies its text to the clipboard and shows a toast.
     */
    @Test
    public void alertDialogCopiesItsMessageOnLongPress() {
        Uniscape uniscape = launchUniscape(HOME).get();
        new MLSAlertDialog(uniscape).setMessage("VIN: 1FTBW3XM5HKA12345").showDialog();
        TextView message = ShadowAlertDialog.getLatestAlertDialog().findViewById(android.R.id.message);
        assertTrue(message.performLongClick());
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("VIN: 1FTBW3XM5HKA12345", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals(uniscape.getString(R.string.text_copied), ShadowToast.getTextOfLatestToast());
    }

    /**
     * LogView shows only lines with the app's tags, newest first. Each line has the form "short
     * date:level/tag: message", so SomeOtherTag is left out and the warning comes before the
     * earlier info line.
     */
    @Test
    public void logViewShowsTheAppsTaggedLinesNewestFirstWithTheDate() {
        Log.i("IntermotiveBT", "first line");
        Log.i("SomeOtherTag", "not shown");
        Log.w("WebViewClient", "second line");
        LogView logView = Robolectric.buildActivity(LogView.class).setup().get();
        String text = ((TextView) logView.findViewById(R.id.logText)).getText().toString();
        String date = DateFormat.getDateInstance(DateFormat.SHORT).format(new Date());
        assertTrue(text, text.startsWith(date + ":W/WebViewClient: second line\n" + date + ":I/IntermotiveBT: first line\n"));
        assertFalse(text.contains("SomeOtherTag"));
    }
}
