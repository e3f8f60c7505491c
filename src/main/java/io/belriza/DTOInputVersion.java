/*
 * Carries a major and minor version pair and encodes it as a JSON object with those two integer
 * keys, so 2 and 5 become {"major":2,"minor":5}; the Formatter argument satisfies JSONEncodable
 * but is not used.
 */
package io.belriza;

import androidx.annotation.NonNull;

import org.json.JSONException;
import org.json.JSONObject;

class DTOInputVersion implements JSONEncodable {
    private final int major;
    private final int minor;

    DTOInputVersion(int major, int minor) {
        this.major = major;
        this.minor = minor;
    }

    @Override
    @NonNull
    public JSONObject toJSON(@NonNull Formatter formatter) throws JSONException {
        final JSONObject json = new JSONObject();
        json.put("major", major);
        json.put("minor", minor);
        return json;
    }
}
