/*
 * Holds the bundle loader state read from a private SharedPreferences file: experiment, current
 * path and hash, bundle version, app version and test group. The constructor loads it once, and
 * each broadcast this receiver gets reloads every field from the same file, so the getters return
 * whatever the file held at the last load. The registered flag is only stored here for callers;
 * this class never registers or unregisters itself.
 */
package io.belriza;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

class BundleVersionListener extends BroadcastReceiver implements BundleVersionProvider {
    private static final String NAME = "applike-bundleloader";

    private static final String KEY_EXPERIMENT = "experiment";
    private static final String KEY_CURRENT_PATH = "current_path";
    private static final String KEY_CURRENT_HASH = "current_hash";
    private static final String KEY_VERSION = "version";
    private static final String KEY_APP_VERSION = "app_version";
    private static final String KEY_TEST_GROUP = "test_group";

    @NonNull
    private final Logger logger;

    @Nullable private String experiment;
    @Nullable private String currentPath;
    @Nullable private String currentHash;
    private int version;
    private int appVersion;
    private int testGroup;
    private boolean registered;

    BundleVersionListener(@NonNull Context context, @NonNull Logger logger) {
        this.logger = logger;
        this.experiment = null;
        this.currentPath = null;
        this.currentHash = null;
        // These values are overwritten by the load at the end of the constructor; they match the
        // defaults used there for missing keys.
        this.version = -1;
        this.appVersion = 0;
        this.testGroup = 0;
        this.registered = false;
        this.loadDataFromSharedPreferences(context);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        loadDataFromSharedPreferences(context);
    }

    private void loadDataFromSharedPreferences(@NonNull Context context) {
        // Missing keys fall back to null for the strings, -1 for version, and 0 for app version
        // and test group.
        SharedPreferences sharedPreferences = context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
        experiment = sharedPreferences.getString(KEY_EXPERIMENT, null);
        currentPath = sharedPreferences.getString(KEY_CURRENT_PATH, null);
        currentHash = sharedPreferences.getString(KEY_CURRENT_HASH, null);
        version = sharedPreferences.getInt(KEY_VERSION, -1);
        appVersion = sharedPreferences.getInt(KEY_APP_VERSION, 0);
        testGroup = sharedPreferences.getInt(KEY_TEST_GROUP, 0);
        logger.debug("Loaded bundle version", new LoggerFieldsImpl().with("bundleVersion", version));
    }

    @Nullable
    String getExperiment() {
        return experiment;
    }

    @Nullable
    String getCurrentPath() {
        return currentPath;
    }

    @Nullable
    String getCurrentHash() {
        return currentHash;
    }

    @Override
    public int getVersion() {
        return version;
    }

    int getAppVersion() {
        return appVersion;
    }

    int getTestGroup() {
        return testGroup;
    }

    boolean isRegistered() {
        return registered;
    }

    void setRegistered(boolean registered) {
        this.registered = registered;
    }
}
