/*
 * Drives the web cache through the activity's WebViewClient against a local HTTP server: pages are
 * fetched and stored, served offline, force-reloaded or passed through, archives are downloaded
 * and imported, the bundled database is copied on first run, and newer archive dates are
 * announced. start() puts one rule with a 30-day group, an except pattern and an archive URL into
 * the settings; hits counts served pages and seen keeps the last request's headers.
 */
package app.cache;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.*;
import android.net.Uri;
import android.webkit.*;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import com.sun.net.httpserver.Headers;
import de.hitcom.ceasy.AppTestBase;
import de.hitcom.ceasy.MainActivity;
import de.hitcom.ceasy.march.R;
import java.io.ByteArrayInputStream;
import java.sql.Timestamp;
import java.util.*;
import org.json.*;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.*;

@RunWith(RobolectricTestRunner.class)
public class CacheJobsTest extends AppTestBase {
    /**
     * Archive creation date used by most tests; imported expiries are counted from it.
     */
    private static final String D = "2026-01-02 00:00:00";
    private final CacheManager cm = CacheManager.getInstance(app);
    private String base;
    private int hits, received;
    private Headers seen;
    private MainActivity activity;
    private WebView view;

    private JSONObject start(String created) throws Exception {
        base = startServer();
        // Built after base is set, since its URLs are made from base.
        String arc = archive(32);
        server.createContext("/", ex -> {
            seen = ex.getRequestHeaders();
            ex.getResponseHeaders().set("X-Test", "xv");
            boolean a = ex.getRequestURI().getPath().equals("/archive");
            // /archive returns the archive; any other path returns page1, page2 and so on,
            // counting hits.
            respond(ex, 200, "text/html; charset=utf-8", (a ? arc : "page" + ++hits).getBytes(UTF_8));
        });
        JSONObject s = bundledSettings(), c = s.getJSONObject("cache");
        // Anchored at the server's base with dots escaped, so only this server's URLs join group
        // month, except those containing skip.
        c.getJSONObject("rules").put("local", new JSONObject().put("pattern", "^" + base.replace(".", "\\.") + "/")
                .put("group", "month").put("except", new JSONArray().put("skip")));
        // 2592000 seconds is 30 days, the expiry offset checked below.
        c.getJSONObject("groups").put("month", new JSONObject().put("ttl", 2592000));
        s.getJSONObject("cacheArchive").put("url", base + "/archive").put("created", created);
        useSettings(s);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        view = activity.findViewById(R.id.webView);
        return s;
    }

    private String url(int i) {
        // Even indexes give URLs on the test server, which the rule matches; odd ones give a
        // foreign host no rule covers.
        return i % 2 == 0 ? base + "/a" + i : "http://x.example/" + i;
    }

    private String archive(int n) throws JSONException {
        JSONArray a = new JSONArray();
        for (int i = 0; i < n; i++) {
            a.put(new JSONObject().put("url", url(i)).put("status", 200)
                    .put("response", Base64.getEncoder().encodeToString(("body" + i).getBytes(UTF_8)))
                    .put("headers", new JSONObject().put("Content-Type", "text/plain")));
        }
        return a.toString();
    }

    private WebResourceResponse get(String url, String method, Map<String, String> headers) {
        // Calls the client as the web view would; null means the web view loads the request
        // itself.
        return shadowOf(view).getWebViewClient().shouldInterceptRequest(view, new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return method; }
            public Map<String, String> getRequestHeaders() { return headers; }
        });
    }

    // as the web view reads it: headers first, then the data
    private static String read(WebResourceResponse r) throws Exception {
        r.getResponseHeaders();
        return new String(r.getData().readAllBytes(), UTF_8);
    }

    private String page(String url) throws Exception {
        return read(get(url, "GET", null));
    }

    private String stored(String url) {
        CacheEntry e = cm.cacheDatabase.findEntry(url);
        return e == null ? null : new String(e.getBody(), UTF_8);
    }

    private void count(String action) {
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            public void onReceive(Context c, Intent i) { received++; }
        }, new IntentFilter(action));
    }

    @Test
    public void onlinePageFetchedAndStored() throws Exception {
        start(D);
        WebResourceResponse r = get(base + "/p", "GET", null);
        assertEquals("text/html", r.getMimeType());
        assertEquals("page1", read(r));
        assertEquals(200, r.getStatusCode());
        assertTrue(r.getResponseHeaders().containsValue("xv"));
        // The server sees the app User-Agent and the HitProxyRequest header on the cache's own
        // fetch.
        assertTrue(seen.getFirst("User-Agent").endsWith("cEasyApp"));
        assertEquals("true", seen.getFirst("HitProxyRequest"));
        assertEquals("page1", stored(base + "/p"));
        // The group ttl of 2592000 s gives 2592000000 ms from now, allowed one minute of drift.
        long t = cm.cacheDatabase.findEntry(base + "/p").getExpiry().getTime() - System.currentTimeMillis();
        assertEquals(2592000000L, t, 60000);
    }

    @Test
    public void offlineCacheErrorPages404OnceRedirect() throws Exception {
        start(D);
        page(base + "/p");
        CacheEntry gone = new CacheEntry(base + "/gone"), moved = new CacheEntry(base + "/old");
        gone.setStatusCode(404);
        gone.setBody("missing".getBytes(UTF_8));
        moved.setStatusCode(301);
        moved.setHeaders(new HashMap<>(Map.of("location", base + "/p")));
        cm.storeEntry(gone);
        cm.storeEntry(moved);
        goOffline();
        assertEquals("page1", page(base + "/p"));
        // The stored 301 is followed to /p and answered from that stored body.
        assertEquals("page1", page(base + "/old"));
        // A URL with no stored entry gets the bundled error page in UTF-8.
        WebResourceResponse r = get("https://app.example/nirgends", "GET", null);
        assertEquals("UTF-8", r.getEncoding());
        assertTrue(read(r).contains("<title>Keine Verbindung"));
        // The first offline request for the stored 404 returns its body; the second returns the
        // error page, still with status 404.
        r = get(base + "/gone", "GET", null);
        assertEquals("missing", read(r));
        assertEquals(404, r.getStatusCode());
        r = get(base + "/gone", "GET", null);
        assertTrue(read(r).startsWith("<h1>Keine Verbindung</h1><p>Bitte"));
        assertEquals(404, r.getStatusCode());
        // Only the first online request reached the server.
        assertEquals(1, hits);
    }

    @Test
    public void fetchFailForceReloadAndPassThrough() throws Exception {
        start(D);
        page(base + "/p");
        activity.dispatchAppAction("reloadPage", null);
        idle();
        // reloadPage makes the web view reload with extra headers; passing those makes the client
        // fetch again although /p is cached.
        assertEquals("page2", read(get(base + "/p", "GET", shadowOf(view).getLastAdditionalHttpHeaders())));
        // The forced reply is in the store once the page has finished.
        shadowOf(view).getWebViewClient().onPageFinished(view, base + "/p");
        assertEquals("page2", stored(base + "/p"));
        // Null means passed through: the proxy header, a POST, an except match and a host outside
        // every rule.
        assertNull(get(base + "/p", "GET", Map.of("HitProxyRequest", "true")));
        assertNull(get(base + "/p", "POST", null));
        assertNull(get(base + "/skip", "GET", null));
        assertNull(get("https://elsewhere.example/", "GET", null));
        server.createContext("/down", ex -> respond(ex, 500, "text/html", ("down" + ++hits).getBytes(UTF_8)));
        // A 500 reply under forced reload yields the error page; hits 3 counts page1, page2 and
        // down3.
        assertTrue(read(get(base + "/down", "GET", Map.of("HitForceReloadURL", "true"))).startsWith("<h1>Keine Verbindung</h1>"));
        assertEquals(3, hits);
        server.stop(0);
        // With the server stopped, stored page2 answers both a normal and a forced request, and an
        // uncached URL gets the error page.
        assertEquals("page2", page(base + "/p"));
        assertEquals("page2", read(get(base + "/p", "GET", Map.of("HitForceReloadURL", "true"))));
        assertTrue(page(base + "/neu").startsWith("<h1>Keine Verbindung</h1>"));
    }

    @Test
    public void reloadCacheDialogImportsArchive() throws Exception {
        start(D);
        // Runs async tasks inline so download and import finish within idle().
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        activity.handleUrl("ceasy://reloadCache");
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Die Offline-Daten (1,2 MB) werden heruntergeladen.", shadowOf(d).getMessage());
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        for (int i = 0; i < 32; i++) {
            CacheEntry e = cm.cacheDatabase.findEntry(url(i));
            assertEquals("body" + i, stored(url(i)));
            assertEquals("text/plain", e.getMimeType());
            assertEquals(200, e.getStatusCode());
            // Even URLs take the 30-day ttl from the archive date, 2026-01-02 to 2026-02-01; odd
            // URLs, outside every rule, get one hour after it.
            assertEquals(Timestamp.valueOf(i % 2 == 0 ? "2026-02-01 00:00:00" : "2026-01-02 01:00:00"), e.getExpiry());
        }
    }

    @Test
    public void malformedArchiveAndMissingUrl() throws Exception {
        JSONObject s = start(D);
        String a = archive(3);
        // Cut nine characters past the last opening brace, the third entry is incomplete: entries
        // parsed before the break are kept, it is not.
        cm.importArchive(new ByteArrayInputStream(a.substring(0, a.lastIndexOf('{') + 9).getBytes(UTF_8)));
        assertEquals("body1", stored(url(1)));
        assertNull(stored(url(2)));
        useSettings(s.put("cacheArchive", new JSONObject().put("url", "kein:url")));
        assertNull(cm.startArchiveDownload());
        useSettings(s.put("cacheArchive", new JSONObject()));
        assertNull(cm.startArchiveDownload());
        assertNull(seen);
    }

    @Test
    public void initializeCopiesOnFirstRunOnly() throws Exception {
        String err = "https://app.example/app/error/noConnection";
        assertNotNull(stored(err));
        // Deleting a row copied from the bundled database shows whether the next initialize copies
        // again.
        cm.cacheDatabase.deleteEntry(err);
        count("CacheBootFinished");
        cm.initialize();
        idle();
        assertEquals(1, received);
        assertNull(stored(err));
        // Clearing the Cache preferences and closing the open database lets initialize treat this
        // as a first run and reopen the copied file.
        app.getSharedPreferences("Cache", 0).edit().clear().commit();
        cm.cacheDatabase.close();
        cm.initialize();
        idle();
        assertEquals(2, received);
        assertNotNull(stored(err));
    }

    @Test
    public void onlyNewerArchiveMarksPending() throws Exception {
        // Registered before start(), so an announcement during setup would also count.
        count("UpdatedCacheArchiveAvailable");
        JSONObject s = start("2026-01-01 00:00:00");
        useSettings(s.put("cacheArchive", new JSONObject().put("created", "2025-12-31 00:00:00")));
        idle();
        // an unreadable or missing date is announced neither way
        for (String created : new String[] {"gestern", "2025-12-31 00:00:00", null, "2025-12-31 00:00:00"}) {
            useSettings(s.put("cacheArchive", new JSONObject().put("created", created)));
        }
        idle();
        assertFalse(cm.updatePending);
        assertEquals(0, received);
        // One second after the start's date is the first to mark an update and broadcast once.
        useSettings(s.put("cacheArchive", new JSONObject().put("created", "2026-01-01 00:00:01")));
        idle();
        assertTrue(cm.updatePending);
        assertEquals(1, received);
    }
}
