/*
 * A request body that links a user's uuid to a Firebase instance id. toJSON writes both values as
 * strings and does not use the formatter.
 */
package io.belriza;

import androidx.annotation.NonNull;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Links a user to a Firebase instance id.
 */
class DTOPublishFirebaseInstanceIdRequest implements JSONEncodable {
    @NonNull private final String uuid;
    @NonNull private final String firebaseInstanceId;

    DTOPublishFirebaseInstanceIdRequest(@NonNull String uuid, @NonNull String firebaseInstanceId) {
        this.uuid = uuid;
        this.firebaseInstanceId = firebaseInstanceId;
    }

    @Override
    @NonNull
    public JSONObject toJSON(@NonNull Formatter formatter) throws JSONException {
        final JSONObject json = new JSONObject();
        // The uuid is sent under the key "userId", not under its field name.
        json.put("userId", uuid);
        json.put("firebaseInstanceId", firebaseInstanceId);
        return json;
    }
}
