/*
 * Parses the attribution response JSON into user, attribution and optional recruiter parts, each
 * decoded by its own DTO constructor. A missing or non-object user or attribution makes the
 * constructor throw JSONException. The formatter goes only to attribution parsing, which is where
 * ParseException can come from.
 */
package io.belriza;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.text.ParseException;

import org.json.JSONException;
import org.json.JSONObject;

class DTOAttributionOutput {
    @NonNull private final DTOAttributionOutputUser user;
    @NonNull private final DTOAttributionOutputAttribution attribution;
    @Nullable private final DTOAttributionOutputRecruiter recruiter;

    DTOAttributionOutput(@NonNull JSONObject json, @NonNull Formatter formatter) throws JSONException, ParseException {
        this.user = new DTOAttributionOutputUser(json.getJSONObject("user"));
        this.attribution = new DTOAttributionOutputAttribution(json.getJSONObject("attribution"), formatter);
        // Recruiter becomes null both when the key is absent and when it holds JSON null; has is
        // checked first because get throws on a missing key.
        this.recruiter = json.has("recruiter") && json.get("recruiter") != JSONObject.NULL
                ? new DTOAttributionOutputRecruiter(json.getJSONObject("recruiter"))
                : null;
    }

    @NonNull
    DTOAttributionOutputUser getUser() {
        return this.user;
    }

    @NonNull
    DTOAttributionOutputAttribution getAttribution() {
        return this.attribution;
    }

    @Nullable
    DTOAttributionOutputRecruiter getRecruiter() {
        return this.recruiter;
    }
}
