/*
 * Attribution request body: it gathers the app version, user, device and optional referrer parts
 * into one JSON object, each under its own key. Each part encodes itself with the same formatter.
 */
package io.belriza;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import org.json.JSONException;
import org.json.JSONObject;

class DTOAttributionInput implements JSONEncodable {
    @NonNull private final DTOInputVersion appVersion;
    @NonNull private final DTOAttributionInputUser user;
    @NonNull private final DTOAttributionInputDevice device;
    @Nullable private final DTOAttributionInputReferrer referrer;

    DTOAttributionInput(
            @NonNull DTOInputVersion appVersion,
            @NonNull DTOAttributionInputUser user,
            @NonNull DTOAttributionInputDevice device,
            @Nullable DTOAttributionInputReferrer referrer
    ) {
        this.appVersion = appVersion;
        this.user = user;
        this.device = device;
        this.referrer = referrer;
    }

    @NonNull
    @Override
    public JSONObject toJSON(@NonNull Formatter formatter) throws JSONException {
        JSONObject json = new JSONObject();
        json.put("appVersion", this.appVersion.toJSON(formatter));
        json.put("user", this.user.toJSON(formatter));
        json.put("device", this.device.toJSON(formatter));
        // A missing referrer is written as an explicit JSON null, so the "referrer" key is always
        // present instead of omitted.
        json.put("referrer", this.referrer != null ? this.referrer.toJSON(formatter) : JSONObject.NULL);
        return json;
    }
}
