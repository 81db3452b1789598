/*
 * Builds MainActivity the way the launcher would, using the settings the app bundles. It checks
 * what startup produces: the app's own Application class, the settings file already in the files
 * directory, a toolbar built from the settings, and the start URL loaded.
 */
package de.hitcom.ceasy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.webkit.WebView;
import android.widget.LinearLayout;

import de.hitcom.ceasy.march.R;

import java.io.File;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import webcache.UrlView;

/** The app starts as the launcher does it, on its bundled settings. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest extends AppTestBase {
    @Test
    public void launcherShowsConfiguredToolbarAndLoadsStartUrl() {
        assertTrue(app instanceof Application);
        assertTrue(new File(app.getFilesDir(), "settings/settings.json").exists());

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        LinearLayout toolbar = activity.findViewById(R.id.toolbar);
        String[] titles = {"Start", "Neuigkeiten", "Info", "Konto"};
        assertEquals(titles.length, toolbar.getChildCount());
        for (int i = 0; i < titles.length; i++) {
            View item = toolbar.getChildAt(i);
            assertEquals(titles[i], item.getContentDescription());
            // Only index 1 lacks a click listener, the item that the settings leave disabled.
            assertEquals("disabled item has no click listener", i != 1, item.hasOnClickListeners());
        }
        // A toolbar item can carry an app action URL instead of a page URL.
        assertEquals("ceasy://showInfo", ((UrlView) toolbar.getChildAt(2)).getUrl());
        WebView webView = activity.findViewById(R.id.webView);
        assertEquals("https://app.example/", shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void startsWithEmptyOrAbsentCookies() throws Exception {
        // JSONObject.put with null removes the key, so the second pass starts with no cookies
        // entry at all; the test passes as long as setup throws nothing.
        for (Object cookies : new Object[] {new JSONObject(), null}) {
            useSettings(bundledSettings().put("cookies", cookies));
            Robolectric.buildActivity(MainActivity.class).setup();
        }
    }
}
