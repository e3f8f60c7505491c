/*
 * Assembles a full user event payload from app and SDK versions, a bundle version, and the user,
 * device and event parts, each encoded by its own toJSON with the same Formatter. A random
 * identifier is generated once per instance, so encoding the same object twice yields the same id,
 * while every new event gets a fresh one.
 */
package io.belriza;

import androidx.annotation.NonNull;

import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

class DTOUserEvent implements JSONEncodable {
    @NonNull private final UUID id = UUID.randomUUID();
    @NonNull private final DTOInputVersion appVersion;
    @NonNull private final DTOInputVersion sdkVersion;
    private final int bundleVersion;
    @NonNull private final DTOUserEventUser user;
    @NonNull private final DTOUserEventDevice device;
    @NonNull private final DTOUserEventEvent event;

    DTOUserEvent(@NonNull DTOInputVersion appVersion, @NonNull DTOInputVersion sdkVersion, int bundleVersion, @NonNull DTOUserEventUser user, @NonNull DTOUserEventDevice device, @NonNull DTOUserEventEvent event) {
        this.appVersion = appVersion;
        this.sdkVersion = sdkVersion;
        this.bundleVersion = bundleVersion;
        this.user = user;
        this.device = device;
        this.event = event;
    }

    @Override
    @NonNull
    public JSONObject toJSON(@NonNull Formatter formatter) throws JSONException {
        final JSONObject json = new JSONObject();
        // The UUID is written in its standard hyphenated text form rather than as a nested object.
        json.put("id", id.toString());
        json.put("appVersion", appVersion.toJSON(formatter));
        json.put("sdkVersion", sdkVersion.toJSON(formatter));
        // Written as a bare integer, unlike the two structured version objects above it.
        json.put("bundleVersion", bundleVersion);
        json.put("user", user.toJSON(formatter));
        json.put("device", device.toJSON(formatter));
        json.put("event", event.toJSON(formatter));
        return json;
    }
}
