/*
 * The device block of a request: a connection type string plus a nested OS object. toJSON encodes
 * the OS part with the same formatter and places it under "os". DTOAttributionInputDevice reuses
 * this encoding unchanged.
 */
package io.belriza;

import androidx.annotation.NonNull;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Device block: the connection type and the operating system.
 */
class DTOUserEventDevice implements JSONEncodable {
    @NonNull private final String connectionType;
    @NonNull private final DTOUserEventDeviceOS os;

    DTOUserEventDevice(@NonNull String connectionType, @NonNull DTOUserEventDeviceOS os) {
        this.connectionType = connectionType;
        this.os = os;
    }

    @Override
    @NonNull
    public JSONObject toJSON(@NonNull Formatter formatter) throws JSONException {
        final JSONObject json = new JSONObject();
        json.put("connectionType", connectionType);
        json.put("os", os.toJSON(formatter));
        return json;
    }
}
