package io.belriza;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
/**
 * Reads facts about the app and the device for requests and events.
 */
class DeviceInfo {
    @NonNull
    private static final DeviceInfo INSTANCE = new DeviceInfo();

    @NonNull
    static DeviceInfo getInstance() {
        return INSTANCE;
    }

    /**
     * The app's versionCode, or null when the own package can't be found.
     */
    @Nullable
    Integer getAppVersion(@NonNull Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    @Nullable
    String getAndroidId(@NonNull Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /**
     * The SIM's country, or null when there is none.
     */
    @Nullable
    String getCountryIso(@NonNull Context context) {
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String countryIso = telephonyManager != null ? telephonyManager.getSimCountryIso() : null;
        return TextUtils.isEmpty(countryIso) ? null : countryIso;
    }

    @SuppressWarnings("deprecation") // Configuration.getLocales needs API 24
    @NonNull
    String getDeviceLocale(@NonNull Context context) {
        return context.getResources().getConfiguration().locale.toString();
    }

    /**
     * The type of the active network: "wifi", "mobile", "other", or "none" when not connected.
     */
    @NonNull
    String getConnectionType(@NonNull Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager != null ? connectivityManager.getActiveNetworkInfo() : null;
        if (networkInfo == null || !networkInfo.isConnected()) {
            return "none";
        }
        switch (networkInfo.getType()) {
            case ConnectivityManager.TYPE_WIFI:
                return "wifi";
            case ConnectivityManager.TYPE_MOBILE:
                return "mobile";
            default:
                return "other";
        }
    }

    @NonNull
    String getOSVersion() {
        return Build.VERSION.RELEASE;
    }

    int getOSLevel() {
        return Build.VERSION.SDK_INT;
    }
}
