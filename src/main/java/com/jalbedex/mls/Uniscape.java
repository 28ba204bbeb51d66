/*
 * Runs a configurable web app inside a full-screen WebView and routes its links, alerts,
 * geolocation and storage requests through custom WebView callbacks. onCreate reads the base URL
 * from private preferences and loads it when it has a host; otherwise a dialog asks for one and
 * saves it. Every page load goes through the loadUrl overloads, which record lastRecordedUrl;
 * reload, saved state and restore all use that field. Two receivers are registered in onCreate and
 * unregistered in onDestroy: one tracks connectivity and the other handles this app's own
 * broadcasts. The action bar stays hidden except while a page loads, after a downward swipe, or
 * when a SHOW_MENU broadcast arrives.
 */
package com.jalbedex.mls;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ConsoleMessage;
import android.webkit.GeolocationPermissions;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.URLUtil;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;

import com.jalbedex.mls.util.IntermotiveBTUtils;
import com.jalbedex.mls.util.NetworkStateReceiver;

import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class Uniscape extends Activity {


  // Activity global constants
  public static final String SHOW_MENU = "com.jalbedex.mls.ShowMenu";
  /**
   * Broadcast action whose intent carries a parcelable list under BLUETOOTH_DEVICES; the receiver
   * passes that list to BTListDialog.displayBtList.
   */
  public static final String SHOW_BLUETOOTH_DEVICES = "com.jalbedex.mls.DeviceList";
  public static final String BLUETOOTH_DEVICES = "btList";

  // Private global constants
  private static final String INSTANCE_URL = "oneURL";
  private static final String ACTIVITY_SETTINGS_KEY = "UniscapeSettings";
  /**
   * Bundle key for the current page URL, written in onSaveInstanceState and read in
   * onRestoreInstanceState.
   */
  private static final String LAST_RECORDED_URL = "lastURL";

  // Private member
  private final Context context = this;
  private String instanceUrl;
  private SharedPreferences settings;
  protected WebView webView;
  private final Activity activity = this;
  protected FrameLayout layout;
  private ActionBar actionbar;
  private NetworkStateReceiver networkStateReceiver;
  private NetworkStateReceiver.NetworkStateReceiverListener networkStateReceiverListener;
  /**
   * Set by the network listener; onPrepareOptionsMenu uses it to enable or disable the
   * network-dependent menu items.
   */
  private boolean online = false;
  /**
   * Last URL handed to loadUrl, or the value restored from saved state; reload requests this URL.
   */
  private String lastRecordedUrl;
  private BroadcastReceiver broadcastReceiver = null;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setContentView(R.layout.uniscape);
    settings = this.getSharedPreferences(ACTIVITY_SETTINGS_KEY, Context.MODE_PRIVATE);
    instanceUrl = settings.getString(INSTANCE_URL, "https://");
    actionbar = this.getActionBar();
    // The bar starts hidden; the progress, swipe and broadcast handlers below show and hide it
    // later.
    actionbar.hide();

    networkStateReceiver = new NetworkStateReceiver();
    networkStateReceiverListener = new NetworkStateReceiver.NetworkStateReceiverListener() {

      @Override
      public void networkAvailable() {
        // Connectivity is back: mark the activity online and hide the no-network view.
        online = true;
        findViewById(R.id.noNetworkAvailable).setVisibility(View.INVISIBLE);
      }

      @Override
      public void networkUnavailable() {
        // Connectivity is lost: mark the activity offline and show the no-network view.
        online = false;
        findViewById(R.id.noNetworkAvailable).setVisibility(View.VISIBLE);
      }
    };
    networkStateReceiver.addListener(networkStateReceiverListener);
    // Registers for connectivity changes; onDestroy removes the listener and unregisters this
    // receiver.
    this.registerReceiver(networkStateReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));

    // Created once and reused for every device-list broadcast.
    final BTListDialog btListDialog = new BTListDialog(this);

    IntentFilter intentFilter = new IntentFilter();
    intentFilter.addAction(Uniscape.SHOW_BLUETOOTH_DEVICES);
    intentFilter.addAction(Uniscape.SHOW_MENU);
    broadcastReceiver = new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
        // Intents with no action are ignored, so the switch never compares a null string.
        if (intent != null && intent.getAction() != null) {
          switch (intent.getAction()) {
            case Uniscape.SHOW_BLUETOOTH_DEVICES:
              btListDialog.displayBtList(intent.getParcelableArrayListExtra(Uniscape.BLUETOOTH_DEVICES));
              break;
            case Uniscape.SHOW_MENU:
              actionbar.show();
              break;
          }
        }
      }
    };
    // One receiver handles both of this app's actions; onDestroy unregisters it.
    this.registerReceiver(broadcastReceiver,intentFilter);

    layout = findViewById(R.id.uniscapelayout);

    // The WebView is built in code and added at index 0. A FrameLayout draws earlier children
    // first, so views declared in the layout, such as the no-network view, appear on top of the
    // page.
    webView = new WebView(layout.getContext());
    webView.setId(R.id.webView);
    webView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
        ViewGroup.LayoutParams.MATCH_PARENT));

    layout.addView(webView, 0);

    // Must come after the WebView is created and assigned, because configureWebView reads the
    // webView field.
    configureWebView();

    /* An If to detect if there is a web-app url valid, in that case it
     * directly loads the web-app, if it is not the case, it opens a form
     * with url options */
    boolean hasValidConfig = false;
    if (URLUtil.isValidUrl(instanceUrl)) {
      try {
        hasValidConfig = !new URL(instanceUrl).getHost().isEmpty();
      }
      catch (MalformedURLException e) {}
    }

    if( hasValidConfig ) {
      loadUrl(webView, instanceUrl);
    }
    else {
      promptForInstanceUrl();
    }

  }

  /**
   * Applies all WebView settings and callbacks and registers the JavaScript bridge; it runs once,
   * before the first load.
   */
  private void configureWebView() {
    // A private "database" directory holds both the web SQL databases and the geolocation
    // database; the application cache uses the app's cache directory.
    String database_path = context.getDir("database", Context.MODE_PRIVATE).getPath();
    String databaseCache_path = activity.getCacheDir().getAbsolutePath();

    WebSettings webSettings = webView.getSettings();
    webSettings.setUseWideViewPort(true); /* forces tiny pages to take up full screen */
    webSettings.setJavaScriptEnabled(true);
    webSettings.setDatabaseEnabled(true);
    webSettings.setLoadWithOverviewMode(true);
    webSettings.setDatabasePath(database_path);
    webSettings.setGeolocationDatabasePath(database_path);
    webSettings.setDomStorageEnabled(true); /* configure the HTML5 Local Storage APIs */
    webSettings.setAppCacheMaxSize(8 * 1024 * 1024); // 8MB
    webSettings.setAppCachePath(databaseCache_path);
    webSettings.setAllowFileAccess(true);
    webSettings.setAppCacheEnabled(true);
    webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
    webSettings.setGeolocationEnabled(true);
    // setMediaPlaybackRequiresUserGesture only exists from API 17, so older devices skip the call.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) { /* autoplay video */
      webSettings.setMediaPlaybackRequiresUserGesture(false);
    }

    webView.setWebChromeClient(buildWebChromeClient());
    webView.setWebViewClient(buildWebViewClient());
    webView.setOnTouchListener(buildTouchListener());

    /* Expose the JavaScript interface to the web app */
    MLSJavascriptInterface mlsji = new MLSJavascriptInterface();
    // The bridge gets its Context before being registered, so calls made from page JavaScript can
    // use it right away.
    mlsji.setContext(context);
    webView.addJavascriptInterface(mlsji, MLSJavascriptInterface.JAVASCRIPT_OBJECT_NAME);
  }

  /**
   * Chrome client for JavaScript alerts, loading progress, quota requests, geolocation prompts and
   * console output.
   */
  private WebChromeClient buildWebChromeClient() {
    return new WebChromeClient() {

      private boolean ignoreAlerts = false;

      @Override
      public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
        if (ignoreAlerts) {
          result.confirm();
        } else {
          AlertDialog alert = new AlertDialog.Builder(context)
              .setTitle(R.string.new_javascript_dialog_title)
              .setMessage(message)
              .setPositiveButton(android.R.string.ok,
                  new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                      result.confirm();
                    }
                  }).setCancelable(false).create();

          alert.show();
        }
        return true;
      }

      // Progress goes from 0 to 100. Any value below 100 shows the loading title and the action
      // bar; reaching 100 restores the normal title and hides the bar.
      public void onProgressChanged(WebView view, int progress) {
        if (progress < 100) {
          activity.setTitle(R.string.title_bar_loading);
          actionbar.show();
        } else {
          activity.setTitle(R.string.title_bar);
          actionbar.hide();
        }
      }

      @Override
      public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize,
                                          long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
        // Grant a fixed quota when the database quota is exceeded
        long fiveMB = 5 * 1024 * 1024; // 5MB
        // The new quota is always 5 × 1024 × 1024 = 5,242,880 bytes, whatever estimatedSize or the
        // current quota is.
        quotaUpdater.updateQuota(fiveMB);
      }

      @Override
      public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
        callback.invoke(origin, isInstanceHost(origin) /* allow the web app only */, false /* retain */);
      }

      @Override
      public boolean onConsoleMessage(ConsoleMessage message) {
        // Page console output goes to the verbose log under the tag "WebChromeClient".
        Log.v(WebChromeClient.class.getSimpleName(),
              message.message()+" -- From line "+ message.lineNumber()+" of "+ message.sourceId());
        return true; // don't use the default handler
      }
    };
  }

  private WebViewClient buildWebViewClient() {
    return new WebViewClient() {
      private final String LOG_TAG = WebViewClient.class.getSimpleName();

      public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);

        // getCertificate returns null for a page that was not loaded over HTTPS, which takes the
        // "NOT SECURE" branch.
        if (view.getCertificate()!=null) {
          Log.v(LOG_TAG, url+ " loaded secure "+ view.getCertificate().getIssuedTo().getCName()+ " by "+ view.getCertificate().getIssuedTo().getCName());
        } else {
          Log.v(LOG_TAG, url + " loaded NOT SECURE");
        }
      }

      // Decides where each link goes. "intent:" URIs start another activity; map links and any
      // host other than the base URL's go to an outside app through ACTION_VIEW; everything else
      // loads here. The method always returns true, so the WebView never navigates by itself, and
      // in-app loads pass through loadUrl so lastRecordedUrl stays current.
      public boolean shouldOverrideUrlLoading(WebView view, String url) {
        if (url.matches("intent:(.*)")) {
          try {
            Intent intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
            // As in a browser, the link reaches only activities that take browsable links
            intent.addCategory(Intent.CATEGORY_BROWSABLE);
            // With the component and selector cleared, the page cannot choose a specific target;
            // Android resolves the intent only through intent filters.
            intent.setComponent(null);
            intent.setSelector(null);
            Log.i(getString(R.string.app_name), "Launching=" + intent.toUri(Intent.URI_INTENT_SCHEME));
            startActivity(intent);
          } catch (URISyntaxException e) {
            // A URI that cannot be parsed is only logged. The method still returns true, so
            // nothing loads.
            e.printStackTrace();
          } catch (ActivityNotFoundException e) {
            e.printStackTrace();
          }
        } else if (url.matches("(.*)maps.google.com(.*)") || url.matches("(.*)google.com/maps(.*)") || !isInstanceHost(url)) {
          // Hand map links to an external maps app, and other sites to the browser, away from MLSApp1_1
          try {
            Intent viewIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            Log.v(LOG_TAG, viewIntent.toUri(Intent.URI_INTENT_SCHEME));
            // If no app can handle the link, ActivityNotFoundException is caught and the page
            // stays where it was.
            startActivity(viewIntent);
          } catch (ActivityNotFoundException e) {
            e.printStackTrace();
          }
        } else {
          // A link on the base URL's host loads in this WebView through loadUrl, which records it.
          loadUrl(view, url);
        }
        return true;
      }

      @Override
      public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
        // Logs which of the four named certificate problems caused the error; other error codes
        // are not logged here.
        switch (error.getPrimaryError()) {
          case SslError.SSL_UNTRUSTED:
            Log.d(LOG_TAG, "ERR: Untrusted");
            break;
          case SslError.SSL_EXPIRED:
            Log.d(LOG_TAG, "ERR: Expired");
            break;
          case SslError.SSL_IDMISMATCH:
            Log.d(LOG_TAG, "ERR: ID Mismatch");
            break;
          case SslError.SSL_NOTYETVALID:
            Log.d(LOG_TAG, "ERR: Not yet valid");
            break;
        }

        SslCertificate certerror = error.getCertificate();
        SslCertificate.DName issuedby = certerror.getIssuedBy();
        SslCertificate.DName issuedto = certerror.getIssuedTo();

        Log.d(LOG_TAG, "CA-D: "+issuedby.getDName());
        Log.d(LOG_TAG, "CA-C: "+issuedby.getCName());
        Log.d(LOG_TAG, "CA-O: "+issuedby.getOName());
        Log.d(LOG_TAG, "CA-U: "+issuedby.getUName());
        Log.d(LOG_TAG, "D: "+issuedto.getDName());
        Log.d(LOG_TAG, "C: "+issuedto.getCName()); /* this is the hostname */
        Log.d(LOG_TAG, "O: "+issuedto.getOName());
        Log.d(LOG_TAG, "U: "+issuedto.getUName());

        // allowed issuers and domains
        if (issuedby.getOName().equalsIgnoreCase("ExampleOrg") ||
            issuedto.getCName().equalsIgnoreCase("rides.fleet.example") ||
            issuedto.getCName().equalsIgnoreCase("fleet.example") ||
            issuedto.getCName().equalsIgnoreCase("vpn-gateway.example") ||
            issuedto.getCName().equalsIgnoreCase("rides.partner.example")) {

          Log.w(LOG_TAG, "Ignoring SSL error because the OU "+issuedby.getOName()+" or CN "+issuedto.getCName()+" was explicitly permitted");
          handler.proceed();
        }
      }
    };
  }

  // GestureDetector used to hide or show the action bar on vertical swipes
  private View.OnTouchListener buildTouchListener() {
    // Sets fling thresholds in pixels and pixels per second. A fling counts only if the sideways
    // drift is at most 250 and the vertical travel is over 120 at more than 200 speed. For
    // example, a finger moving from y=600 to y=400 with 30 px of drift at velocityY −900 travels
    // 200 > 120 upward and hides the bar; the same motion downward shows it.
    final GestureDetector gestures = new GestureDetector(webView.getContext(),
        new GestureDetector.OnGestureListener() {
          private final int SWIPE_MIN_DISTANCE = 120;
          private final int SWIPE_MAX_OFF_PATH = 250;
          private final int SWIPE_THRESHOLD_VELOCITY = 200;
          @Override
          public boolean onDown(MotionEvent e) {
            return false;
          }

          @Override
          public void onShowPress(MotionEvent e) {

          }

          @Override
          public boolean onSingleTapUp(MotionEvent e) {
            return false;
          }

          @Override
          public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            return false;
          }

          @Override
          public void onLongPress(MotionEvent e) {

          }

          @Override
          public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            try {
              final float xDistance = Math.abs(e1.getX() - e2.getX());

              if (xDistance > SWIPE_MAX_OFF_PATH)
                return false;

              if(e1.getY() - e2.getY() > SWIPE_MIN_DISTANCE &&
                  Math.abs(velocityY) > SWIPE_THRESHOLD_VELOCITY) {
                actionbar.hide();
              }
              else if (e2.getY() - e1.getY() > SWIPE_MIN_DISTANCE &&
                  Math.abs(velocityY) > SWIPE_THRESHOLD_VELOCITY) {
                actionbar.show();
              }
            } catch (Exception e) {
            }
            // Returning false means the fling is not consumed, so the WebView still scrolls.
            return false;
          }
        });

    return new View.OnTouchListener() {
      @Override
      public boolean onTouch(View v, MotionEvent event) {
        // Every gesture callback here returns false, so the detector only watches; the WebView
        // still gets each touch event and handles its own scrolling and taps.
        return gestures.onTouchEvent(event);
      }
    };
  }



  @Override
  public void onDestroy() {
    super.onDestroy();
    // The listener is removed before its receiver is unregistered. Both receivers were registered
    // in onCreate and must be unregistered together.
    networkStateReceiver.removeListener(networkStateReceiverListener);

    this.unregisterReceiver(networkStateReceiver);
    this.unregisterReceiver(broadcastReceiver);
  }

  @Override
  protected void onSaveInstanceState(Bundle savedInstanceState) {
    // Save the state of the WebView
    super.onSaveInstanceState(savedInstanceState);

    // Saves the WebView's back/forward state into the same bundle. The URL is stored only when it
    // is not null or empty, which is why restore needs a fallback.
    webView.saveState(savedInstanceState);
    // Also keep the current URL
    String latestUrl = webView.getUrl();
    if (latestUrl != null && !latestUrl.isEmpty()) {
      savedInstanceState.putString(LAST_RECORDED_URL, latestUrl);
    }
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState) {
    // Restore the state of the WebView
    super.onRestoreInstanceState(savedInstanceState);
    // onRestoreInstanceState runs after onCreate, so the value set here replaces the one
    // onCreate's loadUrl recorded, and a later reload uses it.
    webView.restoreState(savedInstanceState);
    // Restore the last URL, falling back to the configured one
    lastRecordedUrl = savedInstanceState.getString(LAST_RECORDED_URL);
    if (lastRecordedUrl == null || lastRecordedUrl.isEmpty()) {
      lastRecordedUrl = instanceUrl;
    }
  }

  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {
    if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
      moveTaskToBack (true); // This leaves the activity open
    }
    return super.onKeyDown(keyCode, event);
  }

  /**
   * The single View parameter matches what Android requires of a click handler named in a layout
   * file.
   */
  public void openNetworkSettings(View v) {
    startActivity(new Intent(android.provider.Settings.ACTION_WIFI_SETTINGS));
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.uniscape_menu, menu);
    return super.onCreateOptionsMenu(menu);
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {

    if(!super.onPrepareOptionsMenu(menu)) { return false; }
    // These three items depend on the network and are greyed out while offline.
    menu.findItem(R.id.reload).setEnabled(online);
    menu.findItem(R.id.url).setEnabled(online);
    menu.findItem(R.id.clearcache).setEnabled(online);

    /* Label the Intermotive item depending on whether the Intermotive is ready */
    MenuItem intermotiveItem = menu.findItem(R.id.intermotive);
    // The title reflects the Intermotive state each time the menu opens. The condensed title is
    // used where space is tight.
    if(MLSGlobals.getInstance().isIntermotiveReady()) {
      intermotiveItem.setTitle(R.string.intermotive);
      intermotiveItem.setTitleCondensed("Intermtv");
    } else {
      intermotiveItem.setTitle(R.string.bluetooth);
      intermotiveItem.setTitleCondensed("BT");
    }

    return true;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {

    // The bar is hidden before any item runs, including items this activity does not handle.
    actionbar.hide();
    switch (item.getItemId()) {
      case R.id.rotate:
        startActivity(new Intent(android.provider.Settings.ACTION_DISPLAY_SETTINGS));
        return true;
      case R.id.reload:
        reload();
        return true;
      case R.id.url:
        promptForInstanceUrl();
        return true;
      case R.id.clearcache:
        clearCacheAndReload();
        return true;
      case R.id.intermotive:
        showIntermotive();
        return true;
      case R.id.log:
        startActivity(new Intent(this.context, LogView.class));
        return true;
      case R.id.requestPermissions:
        // recreate destroys and rebuilds the activity. onDestroy and onCreate run again, receivers
        // are registered again, and the saved base URL is loaded again.
        recreate();
        return true;
    default:
      return super.onOptionsItemSelected(item);
    }
  }

  private void reload() {

    // Clears the back history and switches the cache mode to LOAD_NO_CACHE. This mode stays in
    // effect for later loads as well, because nothing here sets it back to LOAD_DEFAULT.
    webView.clearHistory();
    webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
    Map<String, String> noCacheHeaders = new HashMap<String, String>(2);
    noCacheHeaders.put("Pragma", "no-cache");
    noCacheHeaders.put("Cache-Control", "no-cache");
    // Accept-Language is the default locale's toString form, for example "en_US".
    noCacheHeaders.put("Accept-Language", Locale.getDefault().toString());
    loadUrl(webView, lastRecordedUrl, noCacheHeaders);
  }

  private void clearCacheAndReload() {

    // Deletes web storage for all origins, then clears the HTTP cache including files on disk, and
    // only then reloads, so the reload fetches everything fresh.
    WebStorage.getInstance().deleteAllData();
    webView.clearCache(true);

    reload();
  }

  private void promptForInstanceUrl() {
    LayoutInflater factory = LayoutInflater.from(context);
    final View view = factory.inflate(R.layout.url_dialog, null);
    final EditText urlField = view.findViewById(R.id.urledit);
    // Fills in the current base URL and places the cursor at its end, so the user can edit it
    // directly.
    if (instanceUrl != null) {
      urlField.setText(instanceUrl);
      urlField.setSelection(instanceUrl.length(), instanceUrl.length());
    }

    // Each preset button replaces the field's text with its own label and moves the cursor to the
    // end.
    View.OnClickListener baseButtonListener = new View.OnClickListener() {
      public void onClick(View v) {
        Button activeButton = (Button) v;
        CharSequence text = activeButton.getText();
        urlField.setText(text);
        urlField.setSelection(text.length(), text.length());
      }
    };

    view.findViewById(R.id.https_button)
        .setOnClickListener(baseButtonListener);
    view.findViewById(R.id.http_button)
        .setOnClickListener(baseButtonListener);

    AlertDialog alert = new AlertDialog.Builder(context)
        .setTitle(R.string.urldialog_title)
        .setMessage(R.string.urldialog_message)
        .setView(view)
        .setCancelable(true)
        .setPositiveButton(android.R.string.ok,
            new DialogInterface.OnClickListener() {
              public void onClick(DialogInterface dialog, int whichButton) {
                // On OK, the text is saved and loaded exactly as typed. The host check in onCreate
                // only applies on the next start, and cancelling leaves the saved URL unchanged.
                instanceUrl = urlField.getText().toString();
                SharedPreferences.Editor editor = settings.edit();
                editor.putString(INSTANCE_URL, instanceUrl);
                // apply writes the preference in the background; the in-memory instanceUrl is
                // already updated for immediate use.
                editor.apply();
                loadUrl(webView, instanceUrl);
              }
            }
        ).create();

    alert.show();
  }

  private void showIntermotive() {
    // If an Intermotive is ready, shows its record. That dialog's cancel button starts a new
    // discovery in the IntermotiveBT service and then closes. If none is ready, discovery starts
    // right away with no dialog.
    if(MLSGlobals.getInstance().isIntermotiveReady()) {
      IntermotiveStateRecord intermotiveState = MLSGlobals.getInstance().getIntermotive();

      new MLSAlertDialog(this).enableDefaultOkButton()
          .setTitle(getString(R.string.intermotive_information_title))
          .setMessage(intermotiveState.getRecordDisplay())
          .setCancelClick(new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
              Intent startScan = new Intent(context, IntermotiveBT.class);
              startScan.setAction(IntermotiveBTUtils.START_DISCOVERY);
              context.startService(startScan);
              dialogInterface.dismiss();
            }
          })
          .setCancelButton(getString(R.string.intermotive_information_cancel_button))
          .showDialog();
    } else {
      Intent startScan = new Intent(context, IntermotiveBT.class);
      startScan.setAction(IntermotiveBTUtils.START_DISCOVERY);
      context.startService(startScan);
    }
  }

  private boolean isInstanceHost(String url) {
    String host = Uri.parse(url).getHost();
    return host != null && host.equalsIgnoreCase(Uri.parse(instanceUrl).getHost());
  }

  private void loadUrl(WebView view, String url) {
    // Loads the URL with no extra headers, using an empty map.
    loadUrl(view, url, new HashMap<String, String>(0));
  }

  private void loadUrl(WebView view, String url, Map<String, String> extraHeaders) {
    // The URL is recorded before loading. lastRecordedUrl is therefore the requested URL, not the
    // address a redirect might end on.
    lastRecordedUrl = url;
    view.loadUrl(url, extraHeaders);
  }
}
