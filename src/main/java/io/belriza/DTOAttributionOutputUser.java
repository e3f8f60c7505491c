/*
 * Wraps a user identifier read from the key id; a missing key throws JSONException, and a
 * malformed value makes UUID.fromString throw IllegalArgumentException.
 */
package io.belriza;

import androidx.annotation.NonNull;

import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

class DTOAttributionOutputUser {
    @NonNull private final UUID id;

    DTOAttributionOutputUser(@NonNull JSONObject json) throws JSONException {
        id = UUID.fromString(json.getString("id"));
    }

    @NonNull
    UUID getId() {
        return id;
    }
}
