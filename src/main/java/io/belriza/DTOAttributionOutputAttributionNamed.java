package io.belriza;

import androidx.annotation.NonNull;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Parsed id and name, as of a channel or a network; both keys are required.
 */
class DTOAttributionOutputAttributionNamed {
    private final int id;
    @NonNull private final String name;

    DTOAttributionOutputAttributionNamed(@NonNull JSONObject json) throws JSONException {
        id = json.getInt("id");
        name = json.getString("name");
    }

    int getId() {
        return id;
    }

    @NonNull
    String getName() {
        return name;
    }
}
