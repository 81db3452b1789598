/*
 * Hosts the WebView screen shared by the app's view activities and routes every URL it sees. A URL
 * goes to the view that the config assigns to it: it loads in this activity, starts another
 * activity through startViewActivity, or goes to the system when no view matches. URLs on the
 * app's own scheme are instead turned into actions by dispatchAppAction. The file chooser,
 * geolocation and download flows need runtime permissions, so each one parks its request in the
 * pending fields. onRequestPermissionsResult then resumes it, and onActivityResult completes the
 * chooser. onCreate must run initView first, because every other method relies on the webView and
 * configCache that it sets.
 */
package app.config;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.GeolocationPermissions;
import android.webkit.PermissionRequest;
import android.webkit.URLUtil;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import androidx.core.content.ContextCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import app.cache.CacheManager;
import de.hitcom.ceasy.BuildConfig;
import de.hitcom.ceasy.MainActivity;
import de.hitcom.ceasy.SecondaryActivity;
import de.hitcom.ceasy.march.R;
import de.hitcom.ceasy.web.WebViewSwipeRefreshLayout;
import timber.log.Timber;
import app.util.UserAgentProvider;
import webcache.CacheWebViewClient;
import webcache.UrlProvider;
import webcache.UrlView;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Subclasses only supply the activity class. onCreate reads the "viewIdentifier" extra and passes
 * it to initView, using "main" when the extra is absent.
 */
public abstract class BaseWebActivity extends Activity {
    /**
     * Assigned in initView. Almost every method dereferences it, so none may run before initView.
     */
    WebView webView;
    /**
     * Holds the WebView file-chooser callback that is still waiting for a result; at most one is
     * held. Whoever completes it, whether onActivityResult, onRequestPermissionsResult or a newer
     * chooser, also clears it.
     */
    protected ValueCallback<Uri[]> fileCallback;
    /**
     * The file URI of the temp photo made in openFileChooser. onActivityResult returns it when the
     * camera sends back no data URI.
     */
    protected Uri cameraImageUri;

    LinearLayout toolbar;
    WebViewSwipeRefreshLayout refreshLayout;

    /**
     * Kept as a field so onRequestPermissionsResult can reopen the file chooser after the
     * permission dialog.
     */
    WebChromeHandler chromeClient;

    /**
     * The ConfigManager singleton. It supplies view routing, toolbar menu items, dialog texts,
     * cookies and the start URL.
     */
    ConfigManager configCache;
    CacheManager cacheManager;
    /**
     * Compared in handleUrl and in back navigation. initView replaces it with the identifier the
     * activity was started for.
     */
    String viewIdentifier = "main";
    public final int hardwareLayerType = View.LAYER_TYPE_HARDWARE;
    public final int defaultCacheMode = 4;

    /**
     * These codes, plus the literal 1006 used by the file chooser, select the branch in
     * onRequestPermissionsResult.
     */
    private final int locationRequestCode = 1001;
    private final int storageRequestCode = 1003;

    /**
     * Kept only while the location permission dialog is open. It is invoked and cleared together
     * with geoOrigin once the permission is granted.
     */
    protected GeolocationPermissions.Callback geoPermissionCallback;
    protected String geoOrigin;

    /**
     * A download parked while the storage permission is requested. A second download before the
     * answer arrives overwrites it, so only the latest one is kept.
     */
    protected DownloadManager.Request pendingDownloadRequest;
    protected String pendingFileName;

    /**
     * The camera intent and chooser params parked while request 1006 is pending. openFileChooser
     * uses them once any permission comes back granted.
     */
    protected Intent pendingChooserIntent;
    protected WebChromeClient.FileChooserParams pendingChooserParams;

    public static void openUrlDefault(String url, Context context) {
        openUrl(url, context, false);
    }

    /**
     * Static so it can be called with any Context, including from notifications. It asks the
     * config which view handles the URI, starts that view's activity if there is one, and
     * otherwise gives the URI to the system with ACTION_VIEW.
     */
    public static void openUrl(String url, Context context, Boolean isNotification) {
        Uri uri = Uri.parse(url);

        ConfigManager configManager = ConfigManager.getInstance(context);

        String viewIdentifier = configManager.findViewForUri(uri);
        if (viewIdentifier != null) {
            Log.d("WebView", "show view with identifier: " + viewIdentifier);
            startViewActivity(viewIdentifier, url, context, isNotification);
        } else {
            Log.d("WebView", "show view with fallback view identifier");
            try {
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, uri);
                browserIntent.putExtra("isNotification", isNotification);
                if(isNotification) {
                    // Starting an activity from a context that is not an activity, such as a
                    // notification, needs a new task.
                    browserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                }
                context.startActivity(browserIntent);
            } catch (ActivityNotFoundException e) {
                Timber.e(e, "Activity for url %s not found!", url);
            }
        }
    }

    public static void showView(String viewIdentifier, String url, Context context) {
        startViewActivity(viewIdentifier, url, context, false);
    }

    /**
     * Maps only "secondary" and "main" to activity classes. Any other identifier, null included,
     * starts nothing without any notice. For example, showView("main", null, ctx) starts
     * MainActivity with noReload=true, so the page already shown stays.
     */
    public static void startViewActivity(String viewIdentifier, String url, Context context, Boolean isNotification) {
        Class<?> activityClass = null;
        if (viewIdentifier != null) {
            if (viewIdentifier.equals("secondary")) {
                activityClass = SecondaryActivity.class;
            } else if (viewIdentifier.equals("main")) {
                activityClass = MainActivity.class;
            }
        }

        if (activityClass != null) {
            Log.d("WebView", "creating intent");

            Intent intent = new Intent(context, activityClass);
            if(isNotification) {
                // setFlags replaces all existing flags rather than adding to them.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            intent.putExtra("isNotification", isNotification);
            intent.putExtra("viewIdentifier", viewIdentifier);
            if (url != null) {
                intent.putExtra("url", url);
                Log.d("WebView", "adding url: " + url);
            } else {
                // loadIntent sees this extra and leaves the current page loaded instead of going
                // to the start URL.
                intent.putExtra("noReload", true);
            }

            context.startActivity(intent);
        }
    }

    public CacheManager getCacheManager() {
        return cacheManager;
    }

    /**
     * An inner class, so it calls the activity's permission and start methods directly and shares
     * its pending fields.
     */
    public class WebChromeHandler extends WebChromeClient {

        /**
         * createTempFile appends a random suffix to the "JPEG_<yyyyMMdd_HHmmss>_" prefix, so two
         * photos taken in the same second still get distinct files.
         */
        private File createImageFile() throws IOException {
            String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
            String imageFileName = "JPEG_" + timeStamp + "_";
            File storageDir = getExternalCacheDir();
            if (!storageDir.exists()) {
                Timber.d("Create photo storage dir!");
                storageDir.mkdirs();
            }
            return File.createTempFile(imageFileName, ".jpg", storageDir);
        }

        /**
         * Checks only storage and camera permissions.
         *
         * @return permitted map of granted permissions by key
         */
        @TargetApi(Build.VERSION_CODES.M)
        public Map<String, Integer> getGrantedPermissions() {
            // The map holds at most the keys "storage" and "camera". onRequestPermissionsResult
            // only checks whether it is empty, so one granted permission is enough to open the
            // chooser.
            Map<String, Integer> permitted = new HashMap<>();
            if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) ==
                            PackageManager.PERMISSION_GRANTED) {
                permitted.put("storage", PackageManager.PERMISSION_GRANTED);
            }
            if (checkSelfPermission(Manifest.permission.CAMERA) ==
                            PackageManager.PERMISSION_GRANTED) {
                permitted.put("camera", PackageManager.PERMISSION_GRANTED);
            }
            return permitted;

        }

        /**
         * Helper function to open the file-chooser dialog with selector
         * @param chooser pre-defined intent for the file chooser
         * @param params file chooser params in use
         */
        public void openFileChooser(Intent chooser, FileChooserParams params) {
            // The chooser argument is the camera capture intent. EXTRA_OUTPUT makes the camera
            // write the full image into the temp file. If the file cannot be created, the camera
            // option is left out.
            Timber.d("openFileChooser Lollipop");

            File file = null;
            try {
                file = createImageFile();
                chooser.putExtra("PhotoPath", file);
            } catch (IOException e) {
                Timber.e(e, "Error creating temp file for chooser image");
            }
            Intent cameraIntent = null;
            if (file != null) {
                cameraImageUri = Uri.fromFile(file);
                chooser.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(file));
                cameraIntent = chooser;
            }

            Intent getIntent = new Intent(Intent.ACTION_GET_CONTENT);
            getIntent.addCategory(Intent.CATEGORY_OPENABLE);
            String allowedType = params.getAcceptTypes()[0];
            getIntent.setType(allowedType.isEmpty() ? "image/*" : allowedType);

            // The camera intent appears as an extra option next to the content picker in the same
            // system chooser.
            Intent[] intentArray = (cameraIntent != null) ? new Intent[]{cameraIntent}
                    : new Intent[]{};

            Intent chooserIntent = Intent.createChooser(getIntent, "Datei w\u00e4hlen");
            chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, intentArray);
            // Request code 2 is what onActivityResult matches to deliver the picked file to
            // fileCallback.
            startActivityForResult(chooserIntent, 2);
        }

        @Override
        public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback,
                                         FileChooserParams fileChooserParams) {
            Timber.d("onShowFileChooser");
            // An older chooser that never finished is answered with null first, so the page
            // waiting on it is released before the new callback replaces it.
            if (fileCallback != null) {
                fileCallback.onReceiveValue(null);
            }
            fileCallback = filePathCallback;

            // setup camera intent first
            Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            // Runtime permission checks apply only from M upward. On older releases the chooser
            // opens at once.
            if (cameraIntent.resolveActivity(getPackageManager()) != null &&
                    Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // requesting camera-intent requires permission check first

                List<String> toRequest = new ArrayList<String>();
                if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        != PackageManager.PERMISSION_GRANTED) {
                    toRequest.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
                }
                if (checkSelfPermission(Manifest.permission.CAMERA)
                        != PackageManager.PERMISSION_GRANTED) {
                    toRequest.add(Manifest.permission.CAMERA);
                }

                // If any permission is missing, the intent and params are parked and true is
                // returned. The chooser then opens later from onRequestPermissionsResult under
                // code 1006.
                if (toRequest.size() > 0) {
                    pendingChooserIntent = cameraIntent;
                    pendingChooserParams = fileChooserParams;
                    requestPermissions(toRequest.toArray(new String[0]), 1006);
                    return true;
                }
            }

            // else: request not needed, no camera intent or permissions exist
            openFileChooser(cameraIntent, fileChooserParams);

            // Returning true tells the WebView that this handler takes charge of invoking
            // filePathCallback.
            return true;
        }

        @Override
        public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
            // On older releases, or when fine location is already granted, the origin is allowed
            // at once. Otherwise the callback waits in the fields until onRequestPermissionsResult
            // handles locationRequestCode.
            if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) &&
                    (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) !=
                            PackageManager.PERMISSION_GRANTED)) {
                // store origin and callback...
                geoPermissionCallback = callback;
                geoOrigin = origin;

                requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                        locationRequestCode);
            } else {
                // The trailing true asks the WebView to retain this decision for the origin. The
                // path after a permission grant passes false instead.
                callback.invoke(origin, true, true);
            }
        }

        /**
         * Grants the requested resources to web content whose origin is handled by a configured view.
         * @param request from the client
         */
        @Override
        public void onPermissionRequest(PermissionRequest request) {
            Timber.d("Webview Resource Request");
            Uri origin = request.getOrigin();
            // Every requested resource is granted when the origin maps to any configured view. A
            // null or unmapped origin is denied.
            if (origin != null && configCache.findViewForUri(origin) != null) {
                request.grant(request.getResources());
            } else {
                request.deny();
            }
        }
    }

    public String getViewIdentifier() {
        return viewIdentifier;
    }

    /**
     * The host of an app-scheme URL selects the action, and unknown hosts do nothing. Actions that
     * touch the WebView go through runOnUiThread, so the WebView is used only on the UI thread
     * whichever thread calls in.
     */
    public void dispatchAppAction(String host, Uri uri) {
        switch (host) {
            case "home":
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        webView.stopLoading();
                        // Passing null makes loadIntent fall through to the configured start URL,
                        // which is routed by handleUrl.
                        loadIntent(null);
                    }
                });
                break;

            case "reloadPage":
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Map<String, String> extraHeaders = new HashMap<>();
                        // Reloads the current page's original URL with this extra request header
                        // set to "true".
                        extraHeaders.put("HitForceReloadURL", "true");
                        webView.loadUrl(webView.getOriginalUrl(), extraHeaders);
                    }
                });
                break;

            case "reloadCache":
                showReloadCacheDialog();
                break;

            case "openBrowser":
                if (uri != null) {
                    // The target address comes from the "url" query parameter, not from the action
                    // URI itself.
                    String url2open = uri.getQueryParameter("url");
                    Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url2open));
                    startActivity(i);
                }
                break;

            case "invalidateConfig":
                configCache.deleteConfig();
                break;

            case "share":
                // Unlike openBrowser, this case reads the query parameter without checking uri for
                // null first.
                shareUrl(uri.getQueryParameter("url"));
                break;

            case "showInfo":
                Timber.i("showInfo");
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Tells the loaded page, through a window event, to show its info. The
                        // result of the script is ignored.
                        webView.evaluateJavascript("window.dispatchEvent(new Event('cEasyAppInfo'));", null);
                    }
                });
                break;

            case "goBack":
                // Does the same as onBackPressed except the last step: at the start of main's
                // history it does nothing instead of closing the activity.
                final BaseWebActivity activity = this;

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (webView.canGoBack()) {
                            webView.goBack();
                        } else if (!activity.getViewIdentifier().equals("main")) {
                            BaseWebActivity.showView("main", null, activity);
                        }
                    }
                });
                break;

            case "settings":
                // Opens the system settings screen for this app's own package.
                Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                Uri packageUri = Uri.fromParts("package", getPackageName(), null);
                intent.setData(packageUri);
                startActivity(intent);
                break;

            case "showView":
                String view2show = null;
                // The first path segment names the view. For example, an app-scheme URL with host
                // showView and path /secondary opens SecondaryActivity. With no segment the
                // identifier is null, and startViewActivity starts nothing.
                if (uri.getPathSegments().size() >= 1) {
                    view2show = uri.getPathSegments().get(0);
                }
                BaseWebActivity.showView(view2show, null, this);
                break;
        }
    }

    public void stopRefreshing() {
        refreshLayout.setRefreshing(false);
    }

    /**
     * Toolbar items are UrlView instances that are cast to UrlProvider. An item whose URL is null
     * ignores the click, and any other URL goes through the normal routing in handleUrl.
     */
    protected View.OnClickListener tabClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            String url = ((UrlProvider)v).getUrl();
            if (url != null) {
                handleUrl(url);
            }
        }
    };

    /**
     * Both receivers use the local broadcast manager and are unregistered in onDestroy.
     */
    public void registerReceivers() {
        LocalBroadcastManager.getInstance(this).registerReceiver(webErrorReceiver, new IntentFilter("onWebViewError"));
        LocalBroadcastManager.getInstance(this).registerReceiver(notificationReceiver, new IntentFilter("onNotificationReceived"));
    }

    /**
     * Checks in order: the "url" extra, then the data URI, then "noReload", and falls back to the
     * configured start URL. For a non-http data URI the real address is taken from its "url" query
     * parameter. A null intent goes straight to the start URL.
     */
    public void loadIntent(Intent intent) {
        if (intent != null && intent.hasExtra("url")) {
            String url = intent.getStringExtra("url");
            Log.d("WebView", "load intent with url: " + url);

            webView.loadUrl(url);
        } else if (intent != null && intent.getData() != null) {
            String url = intent.getData().toString();
            Log.d("WebView", "load intent with get data");
            // startsWith("http") matches both http and https schemes.
            if (!intent.getData().getScheme().startsWith("http")) {
                url = intent.getData().getQueryParameter("url");
            }

            webView.loadUrl(url);
        } else if(intent != null && intent.hasExtra("noReload")) {
            // simply do nothing...
        } else {
            String url = configCache.getEntry("startURL").toString();
            handleUrl(url);
        }
    }

    /**
     * Routing rule: a null view id goes to the system, "_DEFAULT_" or this activity's own id loads
     * here, and any other id opens that view's activity. For example, a URL configured for
     * "secondary" clicked in main starts SecondaryActivity with the URL as an extra.
     */
    public void handleUrl(String url) {
        webView.stopLoading();
        Uri uri = Uri.parse(url);

        if (uri.getScheme().equals("ceasy")) {
            dispatchAppAction(uri.getHost(), uri);
        } else {

            String viewId = configCache.findViewForUri(uri);
            if (viewId == null || viewId.equals("_DEFAULT_") || viewId.equals(getViewIdentifier())) {
                if (viewId == null) {
                    Timber.d("Weitergabe URL an System: %s", url);
                    try {
                        Intent browserIntent = new Intent(Intent.ACTION_VIEW, uri);
                        startActivity(browserIntent);
                    } catch (ActivityNotFoundException e) {
                        Timber.e(e);
                    }
                } else {
                    webView.loadUrl(url);
                }
            } else {
                BaseWebActivity.showView(viewId, url, webView.getContext());
            }
        }
    }

    /**
     * For host-lookup and file-not-found errors a dialog appears only when the failing URL is the
     * page itself, so a failed subresource stays silent. Every other error code always shows the
     * dialog.
     */
    protected BroadcastReceiver webErrorReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String url = intent.getStringExtra("url");
            String currentUrl = intent.getStringExtra("currentUrl");
            int code = intent.getIntExtra("errorCode", 0);

            // In case of codes ERROR_HOST_LOOKUP or ERROR_FILE_NOT_FOUND
            // show dialog only if url was main file
            if ((code == WebViewClient.ERROR_HOST_LOOKUP || code == WebViewClient.ERROR_FILE_NOT_FOUND)
                    &&
                    !currentUrl.equals(url)) {
                return;
            }

            showErrorDialog(intent.getIntExtra("errorCode", 0), context);
        }
    };

    /**
     * Shows the pushed title and message. The show button is added only when a URL came with it,
     * and that URL is routed through openUrlDefault.
     */
    protected BroadcastReceiver notificationReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String url = intent.getStringExtra("url");
            String title = intent.getStringExtra("title");
            String message = intent.getStringExtra("message");

            AlertDialog.Builder alert = new AlertDialog.Builder(BaseWebActivity.this);

            alert.setTitle(title)
                    .setMessage(message);
            if (url != null) {
                alert.setPositiveButton(R.string.show, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        BaseWebActivity.openUrlDefault(url, BaseWebActivity.this);
                    }
                });
            }

            alert.setNegativeButton(R.string.dismiss, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });

            alert.create().show();
        }
    };

    /**
     * Calls super.onCreate itself, so onCreate must call this method instead. The order matters:
     * the content view comes before findViewById, configCache before the menu and cookies, and the
     * WebView setup before the first loadIntent.
     */
    protected void initView(String identifier, Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        registerReceivers();

        int statusBarColor;
        // When the status bar color resource does not exist, the toolbar color is used instead.
        try {
            statusBarColor = ContextCompat.getColor(this, R.color.statusBarBackgroundColor);
        } catch(Resources.NotFoundException e) {
            // if not defined, use same color as toolbar
            statusBarColor = ContextCompat.getColor(this, R.color.toolbarBackgroundColor);
        }
        getWindow().setStatusBarColor(statusBarColor);


        viewIdentifier = identifier;
        Context ctx = getApplicationContext();
        configCache = ConfigManager.getInstance(ctx);

        cacheManager = CacheManager.getInstance(ctx);

        webView = findViewById(R.id.webView);

        toolbar = findViewById(R.id.toolbar);
        toolbar.setBackgroundColor(ContextCompat.getColor(this, R.color.toolbarBackgroundColor));
        // Each menu map gives a title (content description), a url (click target) and an icon
        // name. A "disabled" key of any value leaves the item without a click listener.
        List<Map<String, String>> items = configCache.getMenuItems(identifier);
        for(Map<String, String> item : items) {
            UrlView menuItem = new UrlView(this);
            if (item.containsKey("title")) {
                menuItem.setContentDescription(item.get("title"));
            }
            if (item.containsKey("url")) {
                menuItem.setUrl(item.get("url"));
            }
            // With a weight of 1 on every item, the items share the toolbar width equally.
            LinearLayout.LayoutParams parms = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
            menuItem.setLayoutParams(parms);
            if (item.containsKey("icon") && !item.get("icon").equals("")) {
                try {
                    // An unknown icon name yields resource id 0. getDrawable then throws
                    // NotFoundException, which is swallowed, so the item shows no image.
                    Drawable iconDrawable = ContextCompat.getDrawable(this, getResources().getIdentifier("action_" + item.get("icon"), "drawable", getPackageName()));
                    if (iconDrawable != null) {
                        menuItem.setImageDrawable(iconDrawable);
                    }
                } catch (Resources.NotFoundException e) {
                }
            }
            menuItem.setBackground(null);
            if (!item.containsKey("disabled")) {
                menuItem.setOnClickListener(tabClickListener);
            }
            toolbar.addView(menuItem);
        }

        refreshLayout = findViewById(R.id.refresh);
        // The listener would send a reloadPage action, but setEnabled(false) below turns the swipe
        // gesture off, so it fires only if the layout is enabled again.
        refreshLayout.setWebView(webView);
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        dispatchAppAction("reloadPage", null);
                    }
                });
            }
        });

        // Disable entirely.
        refreshLayout.setEnabled(false);

        // Must run after webView is assigned, because accepting third-party cookies is set on that
        // WebView.
        syncCookies();

        WebSettings webSettings = webView.getSettings();

        webSettings.setJavaScriptEnabled(true);
        webSettings.setGeolocationEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setAllowContentAccess(true);
        webSettings.setAllowFileAccess(true);
        webSettings.setUserAgentString(UserAgentProvider.getUserAgent());
        // Remote content debugging is enabled only when the installed app is marked debuggable.
        if ((0 != (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE))) {
            WebView.setWebContentsDebuggingEnabled(true);
        }

        // Debug builds bypass the HTTP cache, and release builds use the WebView's default cache
        // behaviour.
        if (BuildConfig.DEBUG) {
            // make sure we have a cookie manager as default and disable server caching
            java.net.CookieHandler.setDefault( new java.net.CookieManager() );
            webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        } else {
            webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
        }

        // Use Hardware acceleration
        webView.setLayerType(hardwareLayerType, null);

        CacheWebViewClient client = new CacheWebViewClient(this);
        webView.setWebViewClient(client);

        chromeClient = new WebChromeHandler();
        webView.setWebChromeClient(chromeClient);
        webView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimeType, long contentLength) {
                Uri uri = Uri.parse(url);
                // The file name is guessed from the URL, the content disposition and the mime
                // type, and is used as the name in the Downloads folder.
                String fileName = URLUtil.guessFileName(url, contentDisposition, mimeType);
                DownloadManager.Request req = new DownloadManager.Request(uri);
                // This notification is displayed automatically by OS
                req.setVisibleInDownloadsUi(true);
                req.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);

                // if storage permission not granted, request it, otherwise the request can not be resolved
                // due to the downloads dir as target
                if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) && (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)) {
                    pendingDownloadRequest = req;
                    pendingFileName = fileName;
                    requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                            storageRequestCode);
                } else {
                    enqueueDownload(req, fileName);
                }
            }
        });

        Log.d("WebView", "onCreate: load(getIntent)");
        // a notification's address is loaded in onStart, once
        if (!getIntent().getBooleanExtra("isNotification", false)) {
            loadIntent(getIntent());
        }
    }

    protected void showReloadCacheDialog() {
        // The texts come from the config's "reloadCacheDialog" entry. Any missing key throws
        // JSONException, and then no dialog is shown.
        final JSONObject texts = configCache.getTexts("reloadCacheDialog");
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(true);
        try {
            builder.setTitle(texts.getString("headline"));
            // The "[FileSize]" placeholder in the body is replaced by the cache archive's
            // human-readable size taken from the config.
            builder.setMessage(texts.getString("body").replace("[FileSize]", configCache.getString("cacheArchive", "humanReadableFileSize")));
            builder.setNegativeButton(texts.getString("buttonCancel"), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                }
            });

            builder.setPositiveButton(texts.getString("buttonOK"), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    cacheManager.startArchiveDownload();
                }
            });

            builder.create().show();
        } catch (JSONException e) {
            Timber.w(e, "Error while trying to display reload cache dialog");
        }
    }

    /**
     * The "cookies" config entry is an object whose values each hold name, value and domain. For
     * example, {"a":{"name":"sid","value":"1","domain":"d"}} gives setCookie("d", "sid=1"). A
     * malformed entry is skipped on its own.
     */
    protected void syncCookies() {
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);
        cookieManager.acceptThirdPartyCookies(webView);

        try {
            JSONObject cookies = (JSONObject) configCache.getEntry("cookies");

            JSONArray keys = cookies == null ? null : cookies.names();
            for(int index = 0; keys != null && index < keys.length(); ++ index) {
                try {
                    JSONObject cookie = cookies.getJSONObject(keys.getString(index));
                    String cvalue = cookie.getString("name") + "=" + cookie.getString("value");
                    cookieManager.setCookie(cookie.getString("domain"), cvalue);
                } catch (JSONException e) {
                    Timber.w(e, "Error while setting cookies in WebView cookie manager");
                }
            }
        } catch (ClassCastException e) {
            // cookies entry is not a JSON object
        }
    }

    protected void shareUrl(String url2share) {
        Timber.d("share url %s", url2share);

        // The send intent starts directly, without a chooser wrapper, so the system's default
        // handling decides which app shares the text.
        Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
        sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, url2share);
        sharingIntent.setType("text/plain");
        startActivity(sharingIntent);
    }

    /**
     * Host-lookup and timeout errors share the no-connection texts, 9998 uses the
     * missingIntentHandler texts, and every other code falls to the generic texts. The dialog is
     * built on the UI thread. A text set missing a key shows nothing.
     */
    public void showErrorDialog(int errorCode, Context ctx) {
        JSONObject dialogTexts;
        switch (errorCode) {
            case WebViewClient.ERROR_HOST_LOOKUP: // No Connection
                dialogTexts = configCache.getTexts("noConnectionDialog");
                break;
            case WebViewClient.ERROR_AUTHENTICATION: // Invalid credentials errors
                dialogTexts = configCache.getTexts("invalidCredentials");
                break;
            case WebViewClient.ERROR_TIMEOUT: // On timeout use no connection dialog
                dialogTexts = configCache.getTexts("noConnectionDialog");
                break;
            case 9998: // Something's wrong with intents
                dialogTexts = configCache.getTexts("missingIntentHandler");
                break;
            default: // Something general bad
                dialogTexts = configCache.getTexts("genericErrorDialog");
                break;
        }

        final BaseWebActivity activity = this;
        final JSONObject dialogTextsFinal = dialogTexts;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                    builder.setTitle(dialogTextsFinal.getString("headline"))
                            .setMessage(dialogTextsFinal.getString("body"))
                            .setPositiveButton(dialogTextsFinal.getString("buttonOK"), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.cancel();
                                }
                            });

                    builder.create().show();
                } catch (JSONException e) {
                    Timber.w(e, "Error while trying to display error dialog");
                }
            }
        });
    }

    public void startRefreshing() {
        refreshLayout.setRefreshing(true);
    }

    // Handler for permission requests to handle the outcome
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        Timber.d("onRequestPermissionsResult %d", requestCode);
        // Location and storage look only at the first grant result. The file chooser, request
        // 1006, opens when either storage or camera is granted, and only if both are denied does
        // the page receive null.
        switch (requestCode) {
            case locationRequestCode:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED && geoOrigin != null && geoPermissionCallback != null) {
                    // Allowed without retaining, unlike the direct grant in
                    // onGeolocationPermissionsShowPrompt.
                    geoPermissionCallback.invoke(geoOrigin, true, false);
                    geoPermissionCallback = null;
                    geoOrigin = null;
                }
                break;
            case storageRequestCode:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    enqueueDownload(pendingDownloadRequest, pendingFileName);
                    pendingDownloadRequest = null;
                    pendingFileName = null;
                }
                break;
            case 1006:
                if ((Build.VERSION.SDK_INT < Build.VERSION_CODES.M) ||
                        (chromeClient.getGrantedPermissions().size() > 0)) {
                    chromeClient.openFileChooser(pendingChooserIntent, pendingChooserParams);
                } else if (fileCallback != null) {
                    // denied: the page gets no file
                    fileCallback.onReceiveValue(null);
                    fileCallback = null;
                }
                break;
        }
    }

    @Override
    public void onBackPressed() {
        // Steps back through the page history first, then returns to the main view, and only
        // leaves the activity when already on main with no history left.
        if (webView.canGoBack()) {
            webView.goBack();
        } else if (!getViewIdentifier().equals("main")) {
            BaseWebActivity.showView("main", null, this);
        } else {
            super.onBackPressed();  // Default action
        }
    }

    @Override
    protected void onDestroy() {
        // Unregistering comes before destroying the WebView, so a late broadcast cannot show a
        // dialog for a destroyed screen.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(webErrorReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(notificationReceiver);
        if (webView != null) {
            webView.destroy();
        }

        super.onDestroy();
    }

    @Override
    public void onConfigurationChanged(Configuration config) {
        super.onConfigurationChanged(config);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStart() {
        // Notification-started intents load here, and the extra is removed first so a later
        // onStart does not load the same intent again.
        super.onStart();
        Log.d("WebView", "onStart: load(getIntent)");
        Intent intent = getIntent();
        if(intent != null && intent.getBooleanExtra("isNotification", false)) {
            intent.removeExtra("isNotification");
            loadIntent(intent);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @SuppressLint("MissingSuperCall")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Intent i = getIntent();
        String identifier = "main";
        if (i.getStringExtra("viewIdentifier") != null) {
            identifier = i.getStringExtra("viewIdentifier");

        }
        initView(identifier, savedInstanceState);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // When the activity receives a new intent, its URL is loaded through the same precedence
        // rules as on creation.
        loadIntent(intent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // For request 2 with a pending callback, a cancelled result gives null. An OK result gives
        // the returned data URI, or the camera file URI when there is no data or no data URI. In
        // every case the callback is completed once and cleared.
        Uri[] result = null;
        Timber.d("activity result received: " + requestCode + " | result: " + resultCode);
        if (requestCode == 2 && fileCallback != null) {

            if (resultCode == RESULT_OK) {

                if (data == null) {
                    // If there is not data, then we may have taken a photo
                    if(cameraImageUri != null) {
                        Timber.d("received result2: %s", cameraImageUri);
                        result = new Uri[]{cameraImageUri};
                    }
                }
                else {
                    Uri dataResult = data.getData();
                    if (dataResult == null) {
                        dataResult = cameraImageUri;
                    }

                    if (dataResult != null) {
                        Timber.d("received result: %s", dataResult.toString());
                        result = new Uri[]{dataResult};
                    }
                }
            }

            fileCallback.onReceiveValue(result);
            fileCallback = null;

        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * The file is saved in the public Downloads directory under the guessed name. A failure to
     * enqueue is only logged, and the download is dropped.
     */
    protected void enqueueDownload(DownloadManager.Request req, String fileName) {
        try {
            File saveDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
            req.setDestinationUri(Uri.parse(saveDir.toURI() + "/" + fileName));
            DownloadManager manager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);

            if (manager != null) {
                manager.enqueue(req);
            }
        } catch (IllegalStateException | SecurityException e) {
            Timber.w(e);
        }
    }
}
