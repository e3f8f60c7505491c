/*
 * Builds an immutable attribution record from a decoded JSON object, reading every field once in
 * the constructor and exposing each through a plain getter. Required keys use the strict
 * JSONObject getters, so a missing id, name, type, channel, network or attributedAt makes
 * construction fail with JSONException. The three sub-identifiers may be absent or JSON null. The
 * timestamp is parsed by the supplied Formatter, which can raise ParseException.
 */
package io.belriza;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.text.ParseException;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

class DTOAttributionOutputAttribution {
    private final int id;
    @NonNull private final String name;
    @NonNull private final String type;
    @NonNull private final DTOAttributionOutputAttributionNamed channel;
    @NonNull private final DTOAttributionOutputAttributionNamed network;
    @Nullable private final String subId;
    @Nullable private final String subAppId;
    @Nullable private final String adSetId;
    @NonNull private final Date attributedAt;

    DTOAttributionOutputAttribution(@NonNull JSONObject json, @NonNull Formatter formatter) throws JSONException, ParseException {
        id = json.getInt("id");
        name = json.getString("name");
        type = json.getString("type");
        channel = new DTOAttributionOutputAttributionNamed(json.getJSONObject("channel"));
        network = new DTOAttributionOutputAttributionNamed(json.getJSONObject("network"));
        // Optional keys go through getNullableString, so both a missing key and an explicit JSON
        // null become a Java null instead of an exception.
        subId = getNullableString("subId", json);
        subAppId = getNullableString("subAppId", json);
        adSetId = getNullableString("adSetId", json);
        // The text must match the Formatter's UTC pattern with a literal trailing Z; any other
        // shape aborts construction with ParseException.
        attributedAt = formatter.parseDate(json.getString("attributedAt"));
    }

    @Nullable
    private static String getNullableString(@NonNull String name, @NonNull JSONObject json) throws JSONException {
        // Checked before calling getString so that a JSON null comes back as a Java null rather
        // than being handed to getString.
        if (!json.has(name) || json.get(name) == JSONObject.NULL)
            return null;
        return json.getString(name);
    }

    int getId() {
        return id;
    }

    @NonNull
    String getName() {
        return name;
    }

    @NonNull
    String getType() {
        return type;
    }

    @NonNull
    DTOAttributionOutputAttributionNamed getChannel() {
        return channel;
    }

    @NonNull
    DTOAttributionOutputAttributionNamed getNetwork() {
        return network;
    }

    @Nullable
    String getSubId() {
        return subId;
    }

    @Nullable
    String getSubAppId() {
        return subAppId;
    }

    @Nullable
    String getAdSetId() {
        return adSetId;
    }

    @NonNull
    Date getAttributedAt() {
        return attributedAt;
    }
}
