/*
 * Public read-only view of an attribution result: campaign, channel and network each as a numeric
 * id with a name, optional sub id, sub app id and ad set id, an optional recruiter, and a creation
 * time.
 */
package io.belriza;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Date;
import java.util.UUID;

@SuppressWarnings("unused")
public interface AttributionResponse {
        interface IdString {
            int getId();
            @NonNull String getName();
        }

        @NonNull UUID getUuid();
        IdString getCampaign();
        @NonNull String getType();
        @NonNull IdString getChannel();
        @NonNull IdString getNetwork();
        @Nullable String getSubId();
        @Nullable String getSubAppId();
        @Nullable String getAdSetId();

        interface Recruiter {
            @NonNull String getAdvertiserId();
            @NonNull String getClientId();
        }

        @Nullable Recruiter getRecruiter();

        @NonNull Date getCreatedAt();
}
