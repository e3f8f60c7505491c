/*
 * Bundles one log message with its fields and the app and SDK versions into the JSON body that the
 * HTTP logger posts. Encoding nests both versions as major/minor objects and passes the same
 * Formatter down to them.
 */
package io.belriza;

import androidx.annotation.NonNull;

import org.json.JSONException;
import org.json.JSONObject;

class DTOLogInput implements JSONEncodable {
    @NonNull private final String message;
    @NonNull private final JSONObject fields;
    @NonNull private final DTOInputVersion appVersion;
    @NonNull private final DTOInputVersion sdkVersion;

    DTOLogInput(@NonNull String message, @NonNull JSONObject fields, @NonNull DTOInputVersion appVersion, @NonNull DTOInputVersion sdkVersion) {
        this.message = message;
        this.fields = fields;
        this.appVersion = appVersion;
        this.sdkVersion = sdkVersion;
    }

    @Override
    @NonNull
    public JSONObject toJSON(@NonNull Formatter formatter) throws JSONException {
        final JSONObject json = new JSONObject();
        json.put("message", message);
        // The fields object is stored by reference, so anything added to it after construction but
        // before toJSON still appears in the output.
        json.put("fields", fields);
        json.put("appVersion", appVersion.toJSON(formatter));
        json.put("sdkVersion", sdkVersion.toJSON(formatter));
        return json;
    }
}
