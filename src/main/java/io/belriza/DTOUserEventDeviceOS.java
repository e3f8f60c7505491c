/*
 * Holds an OS release string and an API level. AttributionTask fills them from DeviceInfo's
 * getOSVersion and getOSLevel, and they are encoded as "version" and "level". The formatter is not
 * used.
 */
package io.belriza;

import androidx.annotation.NonNull;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Operating system release and API level.
 */
class DTOUserEventDeviceOS implements JSONEncodable {
    @NonNull private final String version;
    private final int level;

    DTOUserEventDeviceOS(@NonNull String version, int level) {
        this.version = version;
        this.level = level;
    }

    @Override
    @NonNull
    public JSONObject toJSON(@NonNull Formatter formatter) throws JSONException {
        final JSONObject json = new JSONObject();
        json.put("version", version);
        json.put("level", level);
        return json;
    }
}
