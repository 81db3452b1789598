/*
 * Tests subclass this to share the per-test Robolectric application and a set of helpers:
 * useSettings swaps the configuration before an activity is built, and idle pumps the main looper.
 * After each test the server is stopped and the singleton fields are set to null by reflection.
 * The next test's getInstance calls therefore build new objects bound to its own application.
 */
package de.hitcom.ceasy;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.cache.CacheManager;
import app.config.ConfigManager;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import de.hitcom.ceasy.march.R;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.After;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

/**
 * Shared test plumbing: the app's settings rewritten where it reads them, a loopback web server,
 * the network switched off, and the app's process-wide singletons dropped after each test (a real
 * process starts the app once; Robolectric starts it for every test).
 */
public abstract class AppTestBase {
    /**
     * This is a field initializer, so subclass field initializers, which run after it, can already
     * use app.
     */
    protected final android.app.Application app = RuntimeEnvironment.getApplication();
    protected HttpServer server;

    @After
    public void resetProcess() throws Exception {
        if (server != null) {
            server.stop(0);
        }
        // Without the reset, a singleton would keep the previous test's application and state. The
        // field names must match the classes' private fields, or teardown fails with
        // NoSuchFieldException.
        setStatic(ConfigManager.class, "instance");
        setStatic(CacheManager.class, "instance");
        setStatic(LocalBroadcastManager.class, "mInstance");
    }

    private static void setStatic(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, null);
    }

    /**
     * Each call parses the raw resource afresh, so callers may change the returned object freely.
     */
    protected JSONObject bundledSettings() throws Exception {
        try (InputStream in = app.getResources().openRawResource(R.raw.settings)) {
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    /** Writes the settings as the app's local file, not yet expired, and has ConfigManager read them. */
    protected ConfigManager useSettings(JSONObject settings) throws Exception {
        // This changes the caller's object and needs a meta object in it; without one it throws
        // JSONException.
        settings.getJSONObject("meta").put("expires", "2999-01-01 00:00:00");
        File file = new File(app.getFilesDir(), "settings/settings.json");
        // Files.write truncates an existing file and needs the settings directory to exist
        // already.
        Files.write(file.toPath(), settings.toString().getBytes(StandardCharsets.UTF_8));
        ConfigManager config = ConfigManager.getInstance(app);
        // refresh makes the instance reread the file just written, so it must come after the
        // write.
        config.refresh();
        return config;
    }

    /** Runs what the paused main looper holds: broadcasts, posts, task continuations. */
    protected static void idle() {
        Shadows.shadowOf(Looper.getMainLooper()).idle();
    }

    protected void goOffline() {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network info, the connectivity manager reports that there is no
        // connection.
        Shadows.shadowOf(cm).setActiveNetworkInfo(null);
    }

    /** Starts a loopback server and returns its base URL, e.g. http://127.0.0.1:4711 */
    protected String startServer() throws IOException {
        // Port 0 lets the system pick a free port, and a backlog of 0 selects the default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    protected static void respond(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        // A length of -1 tells HttpServer there is no body; 0 would instead mean a chunked body of
        // unknown length.
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }
}
