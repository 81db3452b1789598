/*
 * Calls the WebViewClient, WebChromeClient, download listener and notification receiver of
 * BaseWebActivity directly, the way WebView and the platform would. It then checks the dialogs,
 * started intents, callbacks and download requests that result. Actions that need a permission run
 * in two steps: the handler requests the permission and holds the action. Only a granted
 * onRequestPermissionsResult under the same request code resumes it, which tests supply through
 * grant().
 */
package app.config;

import static android.Manifest.permission.*;
import static android.app.Activity.*;
import static android.content.DialogInterface.*;
import static android.content.Intent.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.*;
import android.content.pm.*;
import android.net.Uri;
import android.os.*;
import android.provider.MediaStore;
import android.view.View;
import android.webkit.*;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import de.hitcom.ceasy.*;

import java.io.File;
import java.lang.reflect.Proxy;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.*;

@RunWith(RobolectricTestRunner.class)
public class WebHandlersTest extends AppTestBase {
    static final String P = "https://app.example/";
    /**
     * act and web are replaced on every start() call; picked holds the last value that the file
     * chooser callback received.
     */
    BaseWebActivity act;
    WebView web;
    Uri[] picked;

    void start(Class<? extends BaseWebActivity> type) {
        String view = type == MainActivity.class ? "main" : "secondary";
        act = Robolectric.buildActivity(type, new Intent(app, type).putExtra("viewIdentifier", view)).setup().get();
        web = act.webView;
    }

    WebViewClient client() { return shadowOf(web).getWebViewClient(); }


    /**
     * Robolectric keeps the most recently shown dialog, so comparing instances shows whether a
     * call opened a new one.
     */
    static AlertDialog dialog() { return ShadowAlertDialog.getLatestAlertDialog(); }

    void error(String url, boolean main, int code) {
        // WebResourceRequest is an interface, so a dynamic proxy implements it. getUrl yields the
        // given URL and every other method yields main, which suits isForMainFrame; the client
        // must therefore call no other method that returns a non-boolean value.
        Object req = Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {WebResourceRequest.class},
                (p, m, a) -> m.getName().equals("getUrl") ? Uri.parse(url) : main);
        client().onReceivedError(web, (WebResourceRequest) req, new WebResourceError() {
            public int getErrorCode() { return code; }
            public CharSequence getDescription() { return "e"; }
        });
        idle();
    }

    /**
     * Asserts that the last request asked for exactly these permissions, in this order. It grants
     * them in the shadow application so later permission checks pass. It then reports them all
     * granted, since an array of zeros equals PERMISSION_GRANTED, under the request's own code,
     * which it returns.
     */
    int grant(String... perms) {
        var req = shadowOf(act).getLastRequestedPermission();
        assertArrayEquals(perms, req.requestedPermissions);
        shadowOf(app).grantPermissions(perms);
        act.onRequestPermissionsResult(req.requestCode, perms, new int[perms.length]);
        return req.requestCode;
    }

    @Test
    public void errorDialogByCode() {
        start(MainActivity.class);
        // The error handler reacts only to main-frame errors for the page that was started here,
        // so each error on P opens a new dialog.
        client().onPageStarted(web, P, null);
        int[] codes = {-2, -4, -8, 9998, -6};
        String[] titles = {"Keine Verbindung", "Anmeldung fehlgeschlagen", "Keine Verbindung", "Nicht unterstützt", "Fehler"};
        for (int i = 0; i < codes.length; i++) {
            error(P, true, codes[i]);
            assertEquals(titles[i], shadowOf(dialog()).getTitle());
        }
        assertEquals("Die Seite konnte nicht geladen werden.", shadowOf(dialog()).getMessage());
        assertEquals("OK", dialog().getButton(BUTTON_POSITIVE).getText());
        AlertDialog last = dialog();
        // A different URL, or a subframe error on the started page, opens no dialog, so the latest
        // dialog is still the same instance.
        error(P + "x", true, -2);
        error(P + "x", true, -14);
        error(P, false, -6);
        assertSame(last, dialog());
    }

    void notify(Intent i) {
        // LocalBroadcastManager.sendBroadcast delivers through a main-thread handler, so it is
        // idle() that actually runs the receiver.
        LocalBroadcastManager.getInstance(app).sendBroadcast(i.setAction("onNotificationReceived").putExtra("title", "T"));
        idle();
    }

    @Test
    public void notificationDialog() {
        start(MainActivity.class);
        String url = P + "konto";
        notify(new Intent().putExtra("message", "M").putExtra("url", url));
        assertEquals("T", shadowOf(dialog()).getTitle());
        assertEquals("M", shadowOf(dialog()).getMessage());
        assertEquals("Schließen", dialog().getButton(BUTTON_NEGATIVE).getText());
        dialog().getButton(BUTTON_POSITIVE).performClick();
        idle();
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(SecondaryActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(url, next.getStringExtra("url"));
        notify(new Intent());
        assertEquals(View.GONE, dialog().getButton(BUTTON_POSITIVE).getVisibility());
        int shown = ShadowDialog.getShownDialogs().size();
        // A MainActivity that is created and then destroyed must have unregistered its receiver:
        // the next broadcast adds exactly one dialog, from act.
        Robolectric.buildActivity(MainActivity.class).setup().destroy();
        notify(new Intent());
        assertEquals(shown + 1, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void spinnerAndHttpAuth() {
        start(MainActivity.class);
        StringBuilder log = new StringBuilder();
        var handler = new HttpAuthHandler() {
            public void proceed(String user, String password) { log.append(user + ":" + password + " "); }
            public void cancel() { log.append("cancel"); }
        };
        client().onPageStarted(web, P + "intern/a", null);
        assertTrue(act.refreshLayout.isRefreshing());
        // Credentials are supplied only for the app's own host while a page under the intern path
        // is loading. Another host is cancelled, and so is the same host once a page outside
        // intern has started, which gives the log its order of proceed, cancel, cancel.
        client().onReceivedHttpAuthRequest(web, handler, "app.example", "r");
        client().onReceivedHttpAuthRequest(web, handler, "cdn.example", "r");
        client().onPageFinished(web, P + "intern/a");
        assertFalse(act.refreshLayout.isRefreshing());
        client().onPageStarted(web, P, null);
        client().onReceivedHttpAuthRequest(web, handler, "app.example", "r");
        assertEquals("intern:intern-passwort cancelcancel", log.toString());
    }

    Intent chooser(String type) {
        // The callback stores whatever the activity passes, including null, into picked; only one
        // accept type is offered.
        act.chromeClient.onShowFileChooser(web, v -> picked = v, new WebChromeClient.FileChooserParams() {
            public int getMode() { return MODE_OPEN; }
            public String[] getAcceptTypes() { return new String[] {type}; }
            public boolean isCaptureEnabled() { return false; }
            public CharSequence getTitle() { return null; }
            public String getFilenameHint() { return null; }
            public Intent createIntent() { return null; }
        });
        // A runtime permission request is recorded here too, as an intent with
        // ACTION_REQUEST_PERMISSIONS, so the returned intent is either that request or the
        // chooser.
        return shadowOf(act).getNextStartedActivityForResult().intent;
    }

    Uri[] result(int code, Intent data) {
        act.onActivityResult(2, code, data);
        return picked;
    }

    @Test
    public void fileChooser() {
        start(MainActivity.class);
        var camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = camera.activityInfo.name = "cam";
        // A resolvable camera activity lets the chooser offer an image capture intent among its
        // initial intents.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);

        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, chooser("").getAction());
        // picked is preset to a non-null array, so null afterwards proves that the denial called
        // the callback with null rather than leaving it uncalled.
        picked = new Uri[0];
        act.onRequestPermissionsResult(1006, new String[] {WRITE_EXTERNAL_STORAGE, CAMERA}, new int[] {-1, -1});
        assertNull(picked);
        start(MainActivity.class);
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, chooser("").getAction());
        assertEquals(1006, grant(WRITE_EXTERNAL_STORAGE, CAMERA));
        Intent c = shadowOf(act).getNextStartedActivityForResult().intent, get = c.getParcelableExtra(EXTRA_INTENT);
        assertEquals(ACTION_GET_CONTENT + " image/*", get.getAction() + " " + get.getType());
        Intent cam = (Intent) c.getParcelableArrayExtra(EXTRA_INITIAL_INTENTS)[0];
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, cam.getAction());
        assertEquals(act.cameraImageUri, cam.getParcelableExtra(MediaStore.EXTRA_OUTPUT));
        Uri file = Uri.parse("content://docs/1");
        assertArrayEquals(new Uri[] {file}, result(RESULT_OK, new Intent().setData(file)));

        // Permissions are now held, so the chooser starts at once, and a given accept type is
        // passed through unchanged.
        assertEquals("application/pdf", ((Intent) chooser("application/pdf").getParcelableExtra(EXTRA_INTENT)).getType());
        // A successful result without data, or with data that lacks a URI, yields the camera
        // picture's URI; a cancel yields null.
        assertArrayEquals(new Uri[] {act.cameraImageUri}, result(RESULT_OK, null));
        chooser("");
        assertArrayEquals(new Uri[] {act.cameraImageUri}, result(RESULT_OK, new Intent()));
        chooser("");
        assertNull(result(RESULT_CANCELED, null));
    }

    @Test
    public void geolocationAndResourcePermissions() {
        start(MainActivity.class);
        String[] got = {null};
        // The prompt holds the callback until location permission is granted. A denied result, and
        // an empty one as from a cancelled request, both leave the callback uncalled.
        act.chromeClient.onGeolocationPermissionsShowPrompt(P, (o, allow, retain) -> got[0] = o + allow);
        act.onRequestPermissionsResult(1001, new String[] {ACCESS_FINE_LOCATION}, new int[] {PackageManager.PERMISSION_DENIED});
        act.onRequestPermissionsResult(1001, new String[0], new int[0]);
        assertNull(got[0]);
        assertEquals(1001, grant(ACCESS_FINE_LOCATION));
        assertEquals(P + "true", got[0]);

        assertEquals(Boolean.TRUE, permit(P));
        assertEquals(Boolean.FALSE, permit("https://other.example/"));
    }

    /**
     * The answer is read right after onPermissionRequest returns, so null means the client
     * answered neither way synchronously.
     */
    Boolean permit(String origin) {
        Boolean[] granted = {null};
        act.chromeClient.onPermissionRequest(new PermissionRequest() {
            public Uri getOrigin() { return Uri.parse(origin); }
            public String[] getResources() { return new String[] {RESOURCE_VIDEO_CAPTURE}; }
            public void grant(String[] resources) { granted[0] = true; }
            public void deny() { granted[0] = false; }
        });
        return granted[0];
    }

    @Test
    public void downloadAfterStoragePermission() {
        start(MainActivity.class);
        var listener = shadowOf(web).getDownloadListener();
        var manager = shadowOf((DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE));
        // The first download arrives without storage permission, so it is held back, and an empty
        // permission result enqueues nothing.
        listener.onDownloadStart(P + "get?id=1", "ua", "attachment; filename=\"bericht.pdf\"", "application/pdf", 1);
        act.onRequestPermissionsResult(1003, new String[0], new int[0]);
        assertEquals(0, manager.getRequestCount());
        // Granting enqueues the held download; the next one, with permission already held, is
        // enqueued directly.
        assertEquals(1003, grant(WRITE_EXTERNAL_STORAGE));
        listener.onDownloadStart(P + "files/plan.pdf", "ua", null, "application/pdf", 1);
        assertEquals(2, manager.getRequestCount());
        File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        // The file name comes from the Content-Disposition filename when one is given, otherwise
        // from the URL's last path segment. Files go to the public Downloads folder.
        for (int i = 0; i < 2; i++) {
            Uri to = shadowOf(manager.getRequest(i)).getDestination();
            assertEquals(new File(dir, i == 0 ? "bericht.pdf" : "plan.pdf"), new File(to.getPath()));
        }
    }

    @Test
    public void backThroughHistoryViewsAndFinish() {
        start(MainActivity.class);
        shadowOf(web).setCanGoBack(true);
        act.onBackPressed();
        assertEquals(1, shadowOf(web).getGoBackInvocations());
        assertFalse(act.isFinishing());
        shadowOf(web).setCanGoBack(false);
        act.onBackPressed();
        assertTrue(act.isFinishing());

        start(SecondaryActivity.class);
        // Earlier starts are dropped so that the check sees only the intent from onBackPressed;
        // the secondary view returns to MainActivity instead of finishing.
        shadowOf(app).clearNextStartedActivities();
        act.onBackPressed();
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }
}
