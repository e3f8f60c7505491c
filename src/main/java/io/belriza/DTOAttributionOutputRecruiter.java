/*
 * Holds the advertiser and client identifiers read from a JSON object; both keys are required, so
 * construction throws JSONException when either is missing, and the values never change
 * afterwards.
 */
package io.belriza;

import androidx.annotation.NonNull;

import org.json.JSONException;
import org.json.JSONObject;

class DTOAttributionOutputRecruiter {
    @NonNull private final String advertiserId;
    @NonNull private final String clientId;

    DTOAttributionOutputRecruiter(@NonNull JSONObject json) throws JSONException {
        advertiserId = json.getString("advertiserId");
        clientId = json.getString("clientId");
    }

    @NonNull
    String getAdvertiserId() {
        return advertiserId;
    }

    @NonNull
    String getClientId() {
        return clientId;
    }
}
