/*
 * Acts as a single shared cache controller: it stores and looks up CacheEntry records in
 * CacheDatabase, decides from the "cache" config rules whether a URL is cacheable and for how
 * long, and fills the database either by copying a bundled database file on first run or by
 * importing a downloaded JSON archive. Apps call initialize once at startup, which performs the
 * first-run copy and then broadcasts "CacheBootFinished". When registerConfigReceiver has been
 * called, a config update whose cacheArchive "created" date is newer marks an update as pending
 * and broadcasts "UpdatedCacheArchiveAvailable". startArchiveDownload then fetches the archive in
 * the background and streams it into the database in batches.
 */
package app.cache;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.database.sqlite.SQLiteException;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.JsonReader;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import app.config.ConfigManager;
import org.apache.commons.io.IOUtils;
import timber.log.Timber;
import app.util.ExceptionMatcher;
import app.util.RuleMatcher;
import app.util.UserAgentProvider;

import de.hitcom.ceasy.BuildConfig;
import de.hitcom.ceasy.cache.CacheDatabase;
import de.hitcom.ceasy.march.R;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class CacheManager {
    /**
     * Created by the first getInstance call and kept for the rest of the process.
     */
    private static CacheManager instance;

    /**
     * The context from the first getInstance call; later calls pass a context that is ignored.
     */
    private Context context;
    protected CacheDatabase cacheDatabase;

    /**
     * Set by markUpdatePending when a newer archive is announced and cleared by
     * startArchiveDownload.
     */
    protected boolean updatePending = false;

    protected CacheManager(Context context){
        this.context = context;
        this.cacheDatabase = new CacheDatabase(this.context);
    }

    /**
     * Only the first call creates the instance, so later context arguments have no effect.
     */
    public static CacheManager getInstance(Context context){
        if(instance == null){
            instance = new CacheManager(context);
        }
        return instance;
    }

    /**
     * Wraps the entry in a one-element list to reuse the batch insert. An SQLiteException from the
     * insert is caught and not passed back to the caller.
     */
    public void storeEntry(CacheEntry entry){
        List<CacheEntry> entries = new ArrayList<>();
        entries.add(entry);
        try{
            this.cacheDatabase.insertEntries(entries);
        }
        catch(SQLiteException e){
        }
    }

    /*
    - unpack bundled DB on first run
    - send broadcast when done
     */
    public void initialize(){
        // The broadcast below is sent whether or not the bundled copy ran, so listeners are told
        // on every start.
        this.initializeIfFirstRun(this.context);
        Intent cachePreboot = new Intent("CacheBootFinished");
        LocalBroadcastManager.getInstance(this.context)
                .sendBroadcast(cachePreboot);
    }

    protected void initializeIfFirstRun(Context context){
        // isInitialized reads "isInitial" with a default of true, so a fresh install copies the
        // database and then stores false. copyBundledDatabase catches its own I/O and
        // missing-resource errors, so the flag is written after any attempt.
        if(! this.isInitialized()) {
            this.copyBundledDatabase();
            SharedPreferences cacheSharedPreferences = context.getSharedPreferences("Cache", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = cacheSharedPreferences.edit();
            editor.putBoolean("isInitial", false);
            editor.apply();
        }
    }

    public boolean removeCachedEntry(Uri requestedUri){
        return this.cacheDatabase.deleteEntry(requestedUri.toString());
    }

    public CacheEntry getCachedEntry(Uri requestedUri){
        // Entries are looked up by the URI's full string form, the same key removeCachedEntry
        // deletes by.
        CacheEntry cachedEntry = this.cacheDatabase.findEntry(requestedUri.toString());
        // A stored 404 is handed back once and removed in the same call, so the next lookup for
        // that URI does not find it.
        if(cachedEntry != null && cachedEntry.getStatusCode() == HttpURLConnection.HTTP_NOT_FOUND){
            // Delete the stored CacheEntry, but still return it
            this.removeCachedEntry(requestedUri);
        }
        return cachedEntry;
    }

    public JSONObject findMatchingRule(Uri uri){
        ConfigManager configManager = ConfigManager.getInstance(this.context);
        JSONObject rules = (JSONObject) configManager.getValueAt("cache", "rules");
        JSONObject groups = (JSONObject) configManager.getValueAt("cache", "groups");

        // Rules are tried in list order and the first one that matches wins.
        List<JSONObject> rulesList = RuleMatcher.toObjectList(rules);
        for(JSONObject rule : rulesList){
            try {
                // find() matches anywhere in the URL, so a pattern such as "/css/" matches any URL
                // containing that path unless it is anchored.
                Pattern pattern = Pattern.compile(rule.getString("pattern"));
                if(pattern.matcher(uri.toString()).find()){
                    if(! ExceptionMatcher.matchesAny(rule.getJSONArray("except"), uri.toString())){
                        // JSONObject.get throws for a missing key, so a rule naming a group absent
                        // from "groups" ends in the catch below and is skipped. Missing "pattern"
                        // or "except" keys are skipped the same way.
                        JSONObject groupInfo = (JSONObject) groups.get(rule.getString("group"));
                        if(groupInfo != null){
                            // groupInfo is written into the rule object itself, so getTtl can read
                            // it from the returned rule.
                            rule.put("groupInfo", groupInfo);
                        }
                        return rule;
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * Returns seconds. For example, with defaultCacheTTL 3600 and a matching rule whose group has
     * ttl 600, the result is 600.
     */
    public int getTtl(Uri uri){
        ConfigManager configManager = ConfigManager.getInstance(this.context);
        int ttl = configManager.getInt("cache", "defaultCacheTTL");

        JSONObject matchingRule = this.findMatchingRule(uri);
        if(matchingRule != null){
            try {
                // get throws a JSONException when the rule has no groupInfo; the catch then falls
                // through to the default TTL.
                if(matchingRule.get("groupInfo") != null){
                    return ((JSONObject)matchingRule.get("groupInfo")).getInt("ttl");
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return ttl;
    }

    public void importArchive(InputStream inputStream){
        JsonReader jsonReader = null;
        List<CacheEntry> entries = new ArrayList<>();

        ConfigManager configManager = ConfigManager.getInstance(this.context);
        DateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        // Used as the creation time when the configured "created" string cannot be parsed.
        Date cacheArchiveCreated = new Date();
        try {
            cacheArchiveCreated = format.parse(configManager.getString("cacheArchive", "created"));
        } catch (ParseException e) {
            e.printStackTrace();
        }
        try {
            try {
                jsonReader = new JsonReader(new InputStreamReader(inputStream, StandardCharsets.UTF_8));
                // Expects a top-level array of objects with the keys "url", "status", "response"
                // (Base64 text) and "headers"; any other key is skipped.
                jsonReader.beginArray();
                while (jsonReader.hasNext()) {
                    jsonReader.beginObject();
                    String url = null;
                    int httpStatus = 0;
                    byte[] bodyBytes = null;
                    Map<String, String> headers = new HashMap<>();
                    while (jsonReader.hasNext()) {
                        String name = jsonReader.nextName();
                        switch (name) {
                            case "url":
                                url = jsonReader.nextString();
                                break;
                            case "status":
                                httpStatus = jsonReader.nextInt();
                                break;
                            case "response":
                                // The Base64 text becomes bytes here and is decoded by
                                // setEncodedBody below.
                                bodyBytes = jsonReader.nextString().getBytes();
                                break;
                            case "headers":
                                try {
                                    jsonReader.beginObject();
                                    while (jsonReader.hasNext()) {
                                        String headerName = jsonReader.nextName();
                                        String headerValue = jsonReader.nextString();
                                        headers.put(headerName, headerValue);
                                    }
                                    jsonReader.endObject();
                                }catch(IllegalStateException e){
                                    e.printStackTrace();
                                    jsonReader.skipValue();
                                }
                                break;
                            default:
                                jsonReader.skipValue();
                        }
                    }
                    jsonReader.endObject();
                    CacheEntry cacheEntry = new CacheEntry(url);
                    int ttl = this.getTtl(Uri.parse(url));
                    // Expiry counts from the archive's creation time, not from the import time. A
                    // ttl of 86400 gives created plus 86,400,000 ms.
                    Timestamp expires = new Timestamp(cacheArchiveCreated.getTime() + (ttl * 1000L));
                    // setExpiry takes a string, so the Timestamp is converted with toString and
                    // parsed back with Timestamp.valueOf.
                    cacheEntry.setExpiry(expires.toString());
                    cacheEntry.setStatusCode(httpStatus);
                    // An empty or absent body leaves the entry's body unset instead of decoding an
                    // empty string.
                    if (bodyBytes != null && bodyBytes.length > 0) {
                        cacheEntry.setEncodedBody(bodyBytes);
                    }
                    cacheEntry.setHeaders(headers);
                    entries.add(cacheEntry);
                    // Entries are written in groups of 30 to limit memory use while streaming a
                    // large archive.
                    if (entries.size() >= 30) {
                        this.cacheDatabase.insertBatch(entries, true);
                        entries.clear();
                    }
                }
                jsonReader.endArray();

            } catch (IOException | IllegalStateException | SQLiteException e) {
                Timber.e(e, "Error while importing cache archive!");
            } finally {
                if (jsonReader != null) {
                    IOUtils.closeQuietly(jsonReader);
                }
            }
            // Runs after the reader is closed, even after a read error, so entries parsed since
            // the last batch of 30 are still stored.
            this.cacheDatabase.insertEntries(entries);
        }catch(SQLiteException e){
            Timber.e(e, "Error while importing cache archive!");
        }
    }

    public void copyBundledDatabase(){
        long copyStart = System.currentTimeMillis();
        InputStream inputStream = null;
        OutputStream outputStream = null;
        try {
            // A missing raw resource throws Resources.NotFoundException, which is logged as a
            // warning below.
            AssetFileDescriptor assetFileDescriptor = this.context.getResources().openRawResourceFd(R.raw.cache);

            inputStream = assetFileDescriptor.createInputStream();
            // Overwrites the database file that CacheDatabase points to.
            outputStream = new FileOutputStream(this.cacheDatabase.databaseFile);
            float progress = 0;
            float last_progress = 0;
            int read = 0;
            int copied = 0;
            long size = assetFileDescriptor.getLength();
            byte[] bytes = new byte[1024];
            while ((read = inputStream.read(bytes)) > 0) {
                outputStream.write(bytes, 0, read);
                // copied does not yet include the current chunk, so progress reflects earlier
                // bytes. With size 100,000 and 1024-byte reads, the first broadcast comes when
                // copied is 6,144 (progress about 0.061), the next once progress passes about
                // 0.111.
                progress = ((float) copied) / size;
                // Inform others about the import progress in 5% steps.
                if(last_progress + 0.05 < progress) {
                    Intent intent = new Intent("CacheImportProgress");
                    intent.putExtra("progress", progress);
                    LocalBroadcastManager.getInstance(this.context).sendBroadcast(intent);
                    last_progress = progress;
                }
                copied = copied + read;
            }
            // The finally block closes both streams again quietly; this only matters when an
            // exception skips these lines.
            inputStream.close();
            outputStream.flush();
            outputStream.close();
        } catch (IOException e) {
            Timber.e(e, "Error while importing cache database!");
        } catch(Resources.NotFoundException e){
            Timber.w("Missing cache database in app package. Ignore!");
        } finally {
            IOUtils.closeQuietly(inputStream);
            IOUtils.closeQuietly(outputStream);
        }
    }

    /**
     * Archive update notices reach this class only after this registration.
     */
    public void registerConfigReceiver() {
        LocalBroadcastManager.getInstance(this.context)
                .registerReceiver(configReceiver, new IntentFilter("onConfigDidUpdate"));
    }

    public boolean isCacheable(Uri uri){
        JSONObject cacheRule = this.findMatchingRule(uri);
        return cacheRule != null;
    }

    /**
     * Stays false until initializeIfFirstRun has stored "isInitial" as false.
     */
    public boolean isInitialized() {
        SharedPreferences cacheSharedPreferences = this.context.getSharedPreferences("Cache", Context.MODE_PRIVATE);
        return ! cacheSharedPreferences.getBoolean("isInitial", true);
    }

    /**
     * Runs downloadArchive off the main thread and uses only the first URL passed to execute.
     */
    private class ArchiveDownloadTask extends AsyncTask<URL, Void, Void>{

        @Override
        protected Void doInBackground(URL... archiveUrl) {
            URL url = archiveUrl[0];
            CacheManager.this.downloadArchive(url);
            return null;
        }
    }

    void downloadArchive(URL url){
        try {
            HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
            String useragent = UserAgentProvider.getUserAgent();
            // The User-Agent is set before getInputStream, which opens the connection.
            urlConnection.setRequestProperty("User-Agent", useragent);
            // HttpURLConnection throws an IOException here for error responses, which the catch
            // logs; the import runs only for status 200.
            InputStream inputStream = urlConnection.getInputStream();
            if(urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK){
                this.importArchive(inputStream);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the running task, or null when no archive URL is configured or it is malformed;
     * MalformedURLException is caught as an IOException.
     */
    public AsyncTask<URL, Void, Void> startArchiveDownload(){
        this.updatePending = false;

        ConfigManager configManager = ConfigManager.getInstance(this.context);
        String url = configManager.getString("cacheArchive", "url");
        if(url != null){
            try {
                URL archiveUrl = new URL(url);
                ArchiveDownloadTask task = new ArchiveDownloadTask();

                return task.execute(archiveUrl);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * Mark an update of the cacheArchive to be pending.
     */
    public void markUpdatePending(){
        this.updatePending = true;
    }

    /**
     * Static, so it holds no CacheManager and gets the instance through the context passed to
     * onReceive.
     */
    private static BroadcastReceiver configReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            Date lastCreated = new Date();
            Date newCreated = lastCreated;
            // If the intent is invalid, then do not update. The created dates will
            // remain the same (lastCreate == newCreate).
            try {
                JSONObject lastConfig = new JSONObject(intent.getStringExtra("previousConfig"));
                JSONObject newConfig = new JSONObject(intent.getStringExtra("config"));
                JSONObject cacheArchiveConfigLast = lastConfig.getJSONObject("cacheArchive");
                JSONObject cacheArchiveConfigNew = newConfig.getJSONObject("cacheArchive");
                Date parsedLast = dateFormat.parse(cacheArchiveConfigLast.getString("created"));
                newCreated = dateFormat.parse(cacheArchiveConfigNew.getString("created"));
                // lastCreated is assigned only after both dates parse, so any failure leaves both
                // equal.
                lastCreated = parsedLast;
            } catch (JSONException | ParseException e) {
            }

            // Requires a strictly newer archive date and the CACHE_ARCHIVE_ENABLED build flag. It
            // only marks and announces the update; the download itself starts elsewhere.
            if(newCreated.after(lastCreated) && BuildConfig.CACHE_ARCHIVE_ENABLED){
                CacheManager cacheManager = CacheManager.getInstance(context);

                cacheManager.markUpdatePending();

                Intent cacheUpdateIntent = new Intent("UpdatedCacheArchiveAvailable");
                LocalBroadcastManager.getInstance(context).sendBroadcast(cacheUpdateIntent);
            }
        }
    };

}
