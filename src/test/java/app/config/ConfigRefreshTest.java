/*
 * Checks how ConfigManager chooses between the local settings file, its backup and a remote fetch.
 * Settings given a 2001 expiry push refresh toward going online; the tests then read startURL, the
 * file, the backup and the update broadcast.
 */
package app.config;

import static org.junit.Assert.*;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import de.hitcom.ceasy.AppTestBase;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** ConfigManager.refresh() as Application.onCreate runs it. */
@RunWith(RobolectricTestRunner.class)
public class ConfigRefreshTest extends AppTestBase {
    private final ConfigManager config = ConfigManager.getInstance(app);
    private final File file = config.getConfigFile(), bak = config.getBackupFile();

    private JSONObject settings(String startUrl) throws Exception {
        JSONObject s = bundledSettings().put("startURL", startUrl);
        // A past expiry, so refresh treats the file as out of date.
        s.getJSONObject("meta").put("expires", "2001-01-01 00:00:00");
        return s;
    }

    private String startUrlAfterRefresh(String startUrl) throws Exception {
        Files.writeString(file.toPath(), settings(startUrl).toString());
        config.refresh();
        return config.getString("startURL");
    }

    private void fetch(String url) {
        // Fetches, rereads the file and lets queued main-thread work, broadcasts included, run.
        config.fetchRemoteConfig(url);
        config.readConfigFile();
        idle();
    }

    @Test
    public void firstStartCopiesAndReadsBundledSettings() throws Exception {
        // Both sides go through JSONObject, so the copied file's formatting does not matter.
        assertEquals(bundledSettings().toString(), new JSONObject(Files.readString(file.toPath())).toString());
        assertEquals("https://app.example/", config.getString("startURL"));
    }

    @Test
    public void localFileKeptWhenUnexpiredOfflineOrFetchFails() throws Exception {
        bak.delete();
        useSettings(settings("https://a.example/"));
        assertEquals("https://a.example/", config.getString("startURL"));
        // useSettings alone makes no backup.
        assertFalse(bak.exists());

        assertEquals("https://b.example/", startUrlAfterRefresh("https://b.example/"));
        // Refreshing expired settings leaves a backup beside the file and still reads b from it.
        assertTrue(file.exists() && bak.exists());

        JSONObject noMeta = settings("https://d.example/");
        noMeta.remove("meta");
        Files.writeString(file.toPath(), noMeta.toString());
        bak.delete();
        // Settings without meta also lead refresh to make a backup.
        config.refresh();
        assertTrue(bak.exists());
        assertEquals("https://d.example/", config.getString("startURL"));

        bak.delete();
        goOffline();
        // Offline, refresh reads the file as it stands and makes no backup.
        assertEquals("https://c.example/", startUrlAfterRefresh("https://c.example/"));
        assertFalse(bak.exists());
    }

    @Test
    public void fetchedSettingsAreReadAndBroadcast() throws Exception {
        String old = Files.readString(file.toPath());
        String remote = settings("https://r.example/").toString();
        // A one-slot array so the handler's reply can be changed later in the test.
        String[] reply = {remote};
        List<String> headers = new ArrayList<>();
        String url = startServer() + "/settings";
        server.createContext("/settings", ex -> {
            headers.add(ex.getRequestHeaders().getFirst("User-Agent") + "|" + ex.getRequestHeaders().getFirst("Accept"));
            respond(ex, 200, "application/json", reply[0].getBytes());
        });
        List<Intent> got = new ArrayList<>();
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent i) {
                got.add(i);
            }
        }, new IntentFilter("onConfigDidUpdate"));

        fetch(url);
        // The backup holds the file as it was before the fetch replaced it.
        assertEquals(old, Files.readString(bak.toPath()));
        // The request carries the app User-Agent and asks for JSON.
        assertTrue(headers.get(0).endsWith("cEasyApp|application/json"));
        assertEquals("https://r.example/", config.getString("startURL"));
        fetch(url);
        // Two fetches of the same reply produce a single broadcast, holding the old and new
        // settings.
        assertEquals(1, got.size());
        assertEquals(new JSONObject(old).toString(), got.get(0).getStringExtra("previousConfig"));
        assertEquals(new JSONObject(remote).toString(), got.get(0).getStringExtra("config"));
        reply[0] = "<html>Wartung</html>";
        fetch(url);
        // A non-JSON reply leaves the stored settings untouched.
        assertEquals(remote, Files.readString(file.toPath()));
    }
}
