/*
 * User part of the attribution request: Android id, advertiser id and optional country code,
 * written as a flat JSON object.
 */
package io.belriza;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import org.json.JSONException;
import org.json.JSONObject;

class DTOAttributionInputUser implements JSONEncodable {
    @NonNull private final String androidId;
    @NonNull private final String advertiserId;
    @Nullable private final String countryIso;

    DTOAttributionInputUser(
            @NonNull String androidId,
            @NonNull String advertiserId,
            @Nullable String countryIso
    ) {
        this.androidId = androidId;
        this.advertiserId = advertiserId;
        this.countryIso = countryIso;
    }

    @NonNull
    @Override
    public JSONObject toJSON(@NonNull Formatter formatter) throws JSONException {
        JSONObject json = new JSONObject();
        json.put("androidId", this.androidId);
        json.put("advertiserId", this.advertiserId);
        // JSONObject.put with a plain null would remove the key, so JSONObject.NULL keeps
        // "countryIso" in the output as an explicit null.
        json.put("countryIso", this.countryIso != null ? this.countryIso : JSONObject.NULL);
        return json;
    }
}
