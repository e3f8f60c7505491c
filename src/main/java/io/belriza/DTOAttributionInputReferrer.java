/*
 * The install referrer part of the attribution request. It copies the referrer string and two
 * timestamps, in seconds, from ReferrerDetails. toJSON converts the timestamps to Dates and
 * formats them through the given Formatter.
 */
package io.belriza;

import androidx.annotation.NonNull;

import com.android.installreferrer.api.ReferrerDetails;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Install referrer block of the attribution request, as the Play Store reported it.
 */
class DTOAttributionInputReferrer implements JSONEncodable {
    @NonNull private final String installReferrer;
    /**
     * These values are kept in seconds, as ReferrerDetails reports them, and converted only when
     * encoding.
     */
    private final long clickedAtSeconds;
    private final long installBeganAtSeconds;

    DTOAttributionInputReferrer(@NonNull ReferrerDetails details) {
        this.installReferrer = details.getInstallReferrer();
        this.clickedAtSeconds = details.getReferrerClickTimestampSeconds();
        this.installBeganAtSeconds = details.getInstallBeginTimestampSeconds();
    }

    @Override
    @NonNull
    public JSONObject toJSON(@NonNull Formatter formatter) throws JSONException {
        final JSONObject json = new JSONObject();
        json.put("installReferrer", installReferrer);
        // The Date constructor expects milliseconds, so for example 90 seconds becomes 90000 ms.
        // Because the multiplication is done in long, large values cannot overflow an int.
        json.put("clickedAt", formatter.formatDate(new Date(clickedAtSeconds * 1000L)));
        json.put("installBeganAt", formatter.formatDate(new Date(installBeganAtSeconds * 1000L)));
        return json;
    }
}
