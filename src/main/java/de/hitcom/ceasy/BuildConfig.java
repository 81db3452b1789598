/*
 * Hand-written stand-in for the BuildConfig that the Android Gradle build generates; this Maven
 * build generates none. The values are those of a release build with both cache features on.
 */
package de.hitcom.ceasy;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final boolean CACHING_ENABLED = true;
    public static final boolean CACHE_ARCHIVE_ENABLED = true;
}
