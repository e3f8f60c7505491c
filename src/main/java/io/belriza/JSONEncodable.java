package io.belriza;

import androidx.annotation.NonNull;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A request body that encodes itself as a JSON object.
 */
interface JSONEncodable {
    @NonNull
    JSONObject toJSON(@NonNull Formatter formatter) throws JSONException;
}
