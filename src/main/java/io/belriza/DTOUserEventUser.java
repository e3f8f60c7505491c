/*
 * Describes the user identity attached to an event and encodes it to JSON. The Android and
 * advertiser identifiers and the user UUID are required, while country and locale may be null and
 * are then sent as explicit JSON nulls.
 */
package io.belriza;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

class DTOUserEventUser implements JSONEncodable {
    @NonNull private final String androidId;
    @NonNull private final String advertiserId;
    @Nullable private final String countryIso;
    @Nullable private final String localeCode;
    @NonNull private final UUID userId;

    DTOUserEventUser(@NonNull String androidId, @NonNull String advertiserId, @Nullable String countryIso, @Nullable String localeCode, @NonNull UUID userId) {
        this.androidId = androidId;
        this.advertiserId = advertiserId;
        this.countryIso = countryIso;
        this.localeCode = localeCode;
        this.userId = userId;
    }

    @Override
    @NonNull
    public JSONObject toJSON(@NonNull Formatter formatter) throws JSONException {
        final JSONObject json = new JSONObject();
        json.put("androidId", androidId);
        json.put("advertiserId", advertiserId);
        // JSONObject.NULL is used because put with a Java null removes the key; this keeps
        // countryIso and localeCode present in the output even when unknown.
        json.put("countryIso", countryIso == null ? JSONObject.NULL : countryIso);
        json.put("localeCode", localeCode == null ? JSONObject.NULL : localeCode);
        json.put("userId", userId.toString());
        return json;
    }
}
