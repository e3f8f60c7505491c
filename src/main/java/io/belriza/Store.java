/*
 * Keeps one attribution result in a private SharedPreferences file and reads it back.
 * setAttributionFinished writes the whole record in one pass and carries over the install app
 * version and the first attribution time. getStoredResponse rebuilds a response from that record,
 * and attributionAge reports the time between the first and last attribution.
 * getAppVersionAtInstall records the first version passed to it and returns that value from then
 * on. getStoredResponse returns null until setAttributionFinished has run with the current
 * VERSION.
 */
package io.belriza;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Date;
import java.util.UUID;

class Store {
    private static final String NAME = "belriza-attribution";
    /**
     * Written with every record. getStoredResponse discards any record whose stored version
     * differs, so raising this value makes existing data unreadable until setAttributionFinished
     * writes it again.
     */
    private static final int VERSION = 4;

    private static final String KEY_DATA_VERSION = "version";
    private static final String KEY_IS_CREATE_FINISHED = "is_create_finished";
    private static final String KEY_UUID = "uuid";

    private static final String KEY_CAMPAIGN_ID = "campaign_id";
    private static final String KEY_CAMPAIGN = "campaign";
    private static final String KEY_TYPE = "type";
    private static final String KEY_CHANNEL_ID = "channel_id";
    private static final String KEY_CHANNEL = "channel";
    private static final String KEY_NETWORK_ID = "network_id";
    private static final String KEY_NETWORK = "network";
    private static final String KEY_SUB_ID = "sub_id";
    private static final String KEY_SUB_APP_ID = "sub_app_id";
    private static final String KEY_AD_SET_ID = "ad_set_id";
    private static final String KEY_RECRUITER_ADVERTISER_ID = "recruiter_advertiser_id";
    private static final String KEY_RECRUITER_CLIENT_ID = "recruiter_client_id";
    private static final String KEY_CREATED_AT = "created_at";
    /**
     * Survives the clear in setAttributionFinished and is set only once, by
     * getAppVersionAtInstall.
     */
    private static final String KEY_INSTALL_APP_VERSION = "install_app_version";
    /**
     * First and last attribution times are epoch milliseconds, and attributionAge is their
     * difference.
     */
    private static final String KEY_FIRST_ATTRIBUTION_AT = "first_attribution_at";
    private static final String KEY_LAST_ATTRIBUTION_AT = "last_attribution_at";

    /**
     * Replaces the stored record with the given response and stamps the last attribution time as
     * now. The first attribution time and the install version are kept from earlier calls.
     */
    static void setAttributionFinished(@NonNull Context context, @NonNull AttributionResponse response) {

        SharedPreferences sp = context.getSharedPreferences(NAME, Context.MODE_PRIVATE);

        // Read before clear() wipes it; -1 means the version was never recorded.
        long appVersionAtInstall = sp.getLong(KEY_INSTALL_APP_VERSION, -1);

        long currentTS = System.currentTimeMillis();
        // Defaulting to now makes first and last equal on the very first call, so attributionAge
        // then returns 0.
        long firstAttributionAt = sp.getLong(KEY_FIRST_ATTRIBUTION_AT, currentTS);

        // clear() removes optional keys left over from an earlier response, so a response without
        // a sub id or recruiter does not inherit old values. The two preserved values are put back
        // below.
        SharedPreferences.Editor editor = sp.edit().clear()
                .putInt(KEY_DATA_VERSION, VERSION)
                .putBoolean(KEY_IS_CREATE_FINISHED, true)
                .putString(KEY_UUID, response.getUuid().toString())
                .putInt(KEY_CAMPAIGN_ID, response.getCampaign().getId())
                .putString(KEY_CAMPAIGN, response.getCampaign().getName())
                .putString(KEY_TYPE, response.getType())
                .putInt(KEY_CHANNEL_ID, response.getChannel().getId())
                .putString(KEY_CHANNEL, response.getChannel().getName())
                .putInt(KEY_NETWORK_ID, response.getNetwork().getId())
                .putString(KEY_NETWORK, response.getNetwork().getName())
                .putLong(KEY_CREATED_AT, response.getCreatedAt().getTime())
                .putLong(KEY_FIRST_ATTRIBUTION_AT, firstAttributionAt)
                .putLong(KEY_LAST_ATTRIBUTION_AT, currentTS);

        // Optional fields are written only when present; getStoredResponse reads an absent key as
        // null.
        if (response.getSubId() != null) {
            editor.putString(KEY_SUB_ID, response.getSubId());
        }
        if (response.getSubAppId() != null) {
            editor.putString(KEY_SUB_APP_ID, response.getSubAppId());
        }
        if (response.getAdSetId() != null) {
            editor.putString(KEY_AD_SET_ID, response.getAdSetId());
        }
        // The advertiser and client ids are stored together. getStoredResponse builds a recruiter
        // only when the advertiser id is non-empty.
        if (response.getRecruiter() != null) {
            editor.putString(KEY_RECRUITER_ADVERTISER_ID, response.getRecruiter().getAdvertiserId())
                    .putString(KEY_RECRUITER_CLIENT_ID, response.getRecruiter().getClientId());
        }
        // The install version is restored only if it existed before the clear, so an unrecorded
        // version stays unrecorded.
        if (appVersionAtInstall != -1) {
            editor.putLong(KEY_INSTALL_APP_VERSION, appVersionAtInstall);
        }

        // apply() writes to disk asynchronously, but reads in this process see the new values at
        // once.
        editor.apply();
    }

    /**
     * Returns -1 if no attribution was ever stored; otherwise returns last minus first in
     * milliseconds. For example, first 1000 and last 61000 give 60000.
     */
    static long attributionAge(@NonNull Context context) {
        SharedPreferences sp = context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
        long firstAttributionAt = sp.getLong(KEY_FIRST_ATTRIBUTION_AT, -1);
        if (firstAttributionAt == -1) {
            return -1;
        }
        // Defaulting last to first yields 0 when only the first time is present.
        long lastAttributionAt = sp.getLong(KEY_LAST_ATTRIBUTION_AT, firstAttributionAt);
        return lastAttributionAt - firstAttributionAt;
    }

    /**
     * Rebuilds the response saved by setAttributionFinished. Returns null when no uuid is stored
     * or the stored data version is not VERSION.
     */
    @Nullable
    static AttributionResponse getStoredResponse(@NonNull Context context) {

        SharedPreferences sp = context.getSharedPreferences(NAME, Context.MODE_PRIVATE);

        String uuid = sp.getString(KEY_UUID, "");
        int dbVersion = sp.getInt(KEY_DATA_VERSION, 0);

        // For example, a record written under version 3 yields null here rather than a partly
        // matching response.
        if (TextUtils.isEmpty(uuid) || dbVersion != VERSION) {
            return null;
        }

        // Missing ints read as 0, and missing required strings become empty strings below, so a
        // partial record still builds.
        int campaignId = sp.getInt(KEY_CAMPAIGN_ID, 0);
        String campaign = sp.getString(KEY_CAMPAIGN, null);
        String type = sp.getString(KEY_TYPE, null);
        int channelId = sp.getInt(KEY_CHANNEL_ID, 0);
        String channel = sp.getString(KEY_CHANNEL, null);
        int networkId = sp.getInt(KEY_NETWORK_ID, 0);
        String network = sp.getString(KEY_NETWORK, null);
        String subId = sp.getString(KEY_SUB_ID, null);
        String subAppId = sp.getString(KEY_SUB_APP_ID, null);
        String adSetId = sp.getString(KEY_AD_SET_ID, null);
        String recAdvId = sp.getString(KEY_RECRUITER_ADVERTISER_ID, null);
        String recClientId = sp.getString(KEY_RECRUITER_CLIENT_ID, null);

        // Falls back to the current time when no creation time was saved.
        long createdAt = sp.getLong(KEY_CREATED_AT, System.currentTimeMillis());

        // UUID.fromString throws IllegalArgumentException if the stored uuid is not in UUID form.
        // Empty optional strings come back as null.
        return new AttributionResponseImpl(
                UUID.fromString(uuid),
                new AttributionResponseImpl.IdStringImpl(campaignId, campaign != null ? campaign : ""),
                type != null ? type : "",
                new AttributionResponseImpl.IdStringImpl(channelId, channel != null ? channel : ""),
                new AttributionResponseImpl.IdStringImpl(networkId, network != null ? network : ""),
                TextUtils.isEmpty(subId) ? null : subId,
                TextUtils.isEmpty(subAppId) ? null : subAppId,
                TextUtils.isEmpty(adSetId) ? null : adSetId,
                TextUtils.isEmpty(recAdvId) ? null :
                        new AttributionResponseImpl.RecruiterImpl(recAdvId, recClientId != null ? recClientId : ""),
                new Date(createdAt)
        );
    }

    /**
     * Returns the version recorded on the first call and ignores later arguments. For example, a
     * first call with 12 stores 12, and a later call with 15 still returns 12.
     */
    static long getAppVersionAtInstall(@NonNull Context context, long appVersion) {
        SharedPreferences sp = context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
        long versionCodeAtInstall = sp.getLong(KEY_INSTALL_APP_VERSION, -1);
        if (versionCodeAtInstall == -1) {
            // Passing -1 stores the "unrecorded" sentinel, so the next call replaces it.
            sp.edit().putLong(KEY_INSTALL_APP_VERSION, appVersion).apply();
            versionCodeAtInstall = appVersion;
        }
        return versionCodeAtInstall;
    }
}
