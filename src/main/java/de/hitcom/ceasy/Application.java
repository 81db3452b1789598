/*
 * Runs once per process before any activity: plants debug logging, creates the shared network
 * checker, then readies the cache around a settings refresh.
 */
package de.hitcom.ceasy;

import app.cache.CacheManager;
import app.config.ConfigManager;
import app.config.NetworkChecker;
import timber.log.Timber;

/**
 * The app's start: loads the settings and prepares the offline cache before the first activity.
 */
public class Application extends android.app.Application {
    private static NetworkChecker networkChecker;

    public static NetworkChecker getNetworkChecker() {
        return networkChecker;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Timber.plant(new Timber.DebugTree());
        // Static, so getNetworkChecker() returns null until this has run.
        networkChecker = new NetworkChecker(this);
        CacheManager cacheManager = CacheManager.getInstance(this);
        // Registered before refresh(), with initialize() after it, so the cache works from the
        // refreshed settings.
        cacheManager.registerConfigReceiver();
        ConfigManager.getInstance(this).refresh();
        cacheManager.initialize();
    }
}
