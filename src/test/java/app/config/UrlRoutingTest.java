/*
 * Checks where BaseWebActivity sends each URL: into its own WebView, as an explicit intent to
 * MainActivity or SecondaryActivity carrying the URL and target view, or to the system as an
 * implicit intent. Results are read back from Robolectric shadows: the last URL the WebView
 * loaded, and the next activity the application started. Each assertion on an intent consumes one
 * recorded start.
 */
package app.config;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.provider.Settings;
import android.view.ViewGroup;
import android.webkit.WebView;

import de.hitcom.ceasy.AppTestBase;
import de.hitcom.ceasy.MainActivity;
import de.hitcom.ceasy.SecondaryActivity;
import de.hitcom.ceasy.march.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import webcache.CacheWebViewClient;

/** URL routing and app actions. */
@RunWith(RobolectricTestRunner.class)
public class UrlRoutingTest extends AppTestBase {
    private static final String START = "https://app.example/", OTHER = "https://other.example/";

    /**
     * setup() runs create, start and resume, so the returned activity has already loaded its start
     * URL into webView.
     */
    private BaseWebActivity main() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private String loaded(BaseWebActivity a) {
        return shadowOf(a.webView).getLastLoadedUrl();
    }

    /**
     * getNextStartedActivity removes the intent it returns and gives null once the queue is empty,
     * which the goBack check in appActions relies on.
     */
    private Intent next() {
        return shadowOf(app).getNextStartedActivity();
    }

    /**
     * The url extra is null when the target view is only brought forward and given nothing to
     * load.
     */
    private void assertView(Class<?> type, String url, String view) {
        Intent i = next();
        assertEquals(type.getName(), i.getComponent().getClassName());
        assertEquals(url, i.getStringExtra("url"));
        assertEquals(view, i.getStringExtra("viewIdentifier"));
    }

    private void assertSystem(String action, String url) {
        Intent i = next();
        assertEquals(action, i.getAction());
        assertEquals(url, i.getDataString());
    }

    /**
     * Child 3 is the fourth toolbar item, titled Konto according to AppStartTest; clicking it
     * starts SecondaryActivity with that item's URL.
     */
    @Test
    public void toolbarTabRoutes() {
        ((ViewGroup) main().findViewById(R.id.toolbar)).getChildAt(3).performClick();
        assertView(SecondaryActivity.class, START + "konto", "secondary");
    }

    @Test
    public void handleUrlFollowsViewRules() {
        BaseWebActivity a = main();
        for (String url : new String[] {START + "news", START + "hilfe"}) {
            a.handleUrl(url);
            assertEquals(url, loaded(a));
        }
        // A subpath of konto still belongs to the secondary view, so the view rule also covers
        // paths below it.
        a.handleUrl(START + "konto/1");
        assertView(SecondaryActivity.class, START + "konto/1", "secondary");
        for (String url : new String[] {START + "a.pdf", OTHER}) {
            a.handleUrl(url);
            assertSystem(Intent.ACTION_VIEW, url);
        }

        // Passing viewIdentifier makes this SecondaryActivity judge URLs as the secondary view, so
        // a main-view URL is sent back to MainActivity.
        BaseWebActivity b = Robolectric.buildActivity(SecondaryActivity.class, new Intent().putExtra("viewIdentifier", "secondary")).setup().get();
        b.handleUrl(START + "news");
        assertView(MainActivity.class, START + "news", "main");
        // The fresh secondary WebView has no history, so goBack switches to the main view without
        // a URL; with history it calls WebView.goBack instead, as appActions shows.
        b.handleUrl("ceasy://goBack");
        assertView(MainActivity.class, null, "main");
    }

    @Test
    public void switchingBackReusesTheRunningMainView() throws Exception {
        // The reuse simulated below is only what Android does when both activities are declared
        // singleTask, so the manifest is checked first.
        for (Class<?> type : new Class<?>[] {MainActivity.class, SecondaryActivity.class}) {
            assertEquals(ActivityInfo.LAUNCH_SINGLE_TASK,
                    app.getPackageManager().getActivityInfo(new ComponentName(app, type), 0).launchMode);
        }
        // The controller is kept so that later intents reach this same MainActivity instance
        // through onNewIntent.
        var mc = Robolectric.buildActivity(MainActivity.class).setup();
        BaseWebActivity a = mc.get();
        a.handleUrl(START + "hilfe");
        BaseWebActivity b = Robolectric.buildActivity(SecondaryActivity.class, new Intent().putExtra("viewIdentifier", "secondary")).setup().get();
        // the system's part: a singleTask activity already in the task gets the intent in onNewIntent
        b.onBackPressed();
        // Back from the secondary view starts MainActivity without a URL, and delivering that to
        // the running instance must leave the page it already shows, hilfe, untouched.
        mc.newIntent(next());
        assertEquals(START + "hilfe", loaded(a));
        // An intent that carries a URL, by contrast, loads that URL in the existing main WebView.
        b.handleUrl(START + "news");
        mc.newIntent(next());
        assertEquals(START + "news", loaded(a));
    }

    @Test
    public void webViewClientRoutesSchemes() {
        WebView v = main().webView;
        // shouldOverrideUrlLoading returns true for every URL the client handles itself, and false
        // only for URLs of the current view, which WebView then loads.
        CacheWebViewClient c = (CacheWebViewClient) shadowOf(v).getWebViewClient();
        assertTrue(c.shouldOverrideUrlLoading(v, "mailto:a@b.example"));
        assertSystem(Intent.ACTION_SENDTO, "mailto:a@b.example");
        assertTrue(c.shouldOverrideUrlLoading(v, "tel:123"));
        assertSystem(Intent.ACTION_DIAL, "tel:123");
        // With checkActivities on, Robolectric throws ActivityNotFoundException for an intent that
        // no activity resolves; the client still claims the URL and shows a Nicht unterstützt
        // dialog, which appears only once the main looper runs.
        shadowOf(app).checkActivities(true);
        assertTrue(c.shouldOverrideUrlLoading(v, "mailto:a@b.example"));
        idle();
        assertEquals("Nicht unterstützt", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        shadowOf(app).checkActivities(false);
        assertTrue(c.shouldOverrideUrlLoading(v, "ceasy://showInfo"));
        assertNotNull(shadowOf(v).getLastEvaluatedJavascript());
        assertTrue(c.shouldOverrideUrlLoading(v, START + "konto"));
        assertView(SecondaryActivity.class, START + "konto", "secondary");
        assertTrue(c.shouldOverrideUrlLoading(v, OTHER));
        assertSystem(Intent.ACTION_VIEW, OTHER);
        assertFalse(c.shouldOverrideUrlLoading(v, START + "news"));
    }

    @Test
    public void notificationUrlStartsNewTaskAndLoadsOnce() {
        // The start comes from the application context, as for a notification, so the intent needs
        // FLAG_ACTIVITY_NEW_TASK; the platform refuses activity starts outside an activity without
        // it.
        BaseWebActivity.openUrl(START + "konto", app, true);
        Intent i = next();
        assertTrue((i.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        var ac = Robolectric.buildActivity(SecondaryActivity.class, i).setup();
        BaseWebActivity a = ac.get();
        assertEquals(START + "konto", loaded(a));
        // Restarting must not load the intent's URL again, because it is loaded once on create; so
        // the blank page set here survives.
        a.webView.loadUrl("about:blank");
        ac.pause().stop().restart().start();
        assertEquals("about:blank", loaded(a));

        BaseWebActivity.openUrl(OTHER, app, true);
        assertTrue((next().getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }

    @Test
    public void appActions() {
        BaseWebActivity a = main();
        a.handleUrl(START + "news");
        // home loads START, and reloadPage then reloads that same page with the HitForceReloadURL
        // header set to true.
        a.handleUrl("ceasy://home");
        assertEquals(START, loaded(a));
        a.handleUrl("ceasy://reloadPage");
        assertEquals(START, loaded(a));
        assertEquals("true", shadowOf(a.webView).getLastAdditionalHttpHeaders().get("HitForceReloadURL"));
        // openBrowser and share take their target from the url query parameter and URL-decode it
        // first.
        String q = "?url=https%3A%2F%2Fx.example%2Fp";
        a.handleUrl("ceasy://openBrowser" + q);
        assertSystem(Intent.ACTION_VIEW, "https://x.example/p");
        a.handleUrl("ceasy://share" + q);
        Intent i = next();
        assertEquals(Intent.ACTION_SEND + " text/plain https://x.example/p",
                i.getAction() + " " + i.getType() + " " + i.getStringExtra(Intent.EXTRA_TEXT));
        a.handleUrl("ceasy://showInfo");
        assertEquals("window.dispatchEvent(new Event('cEasyAppInfo'));", shadowOf(a.webView).getLastEvaluatedJavascript());
        a.handleUrl("ceasy://settings");
        assertSystem(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, "package:" + app.getPackageName());
        a.handleUrl("ceasy://showView/secondary");
        assertView(SecondaryActivity.class, null, "secondary");
        shadowOf(a.webView).setCanGoBack(true);
        a.handleUrl("ceasy://goBack");
        assertEquals(1, shadowOf(a.webView).getGoBackInvocations());
        assertNull(next());

        a.handleUrl("ceasy://invalidateConfig");
        assertFalse(a.configCache.getConfigFile().exists() || a.configCache.getBackupFile().exists());
    }
}
