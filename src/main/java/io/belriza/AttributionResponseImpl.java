/*
 * Immutable value implementation of the attribution response, with nested value types for id-name
 * pairs and the recruiter. The constructor sets each field once and the getters return them
 * unchanged. equals and hashCode cover every field, so two responses built from the same values
 * are equal and hash alike. Nullable fields go through a null-tolerant helper in equals and are
 * skipped in hashCode when null.
 */
package io.belriza;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Date;
import java.util.UUID;

class AttributionResponseImpl implements AttributionResponse {

    @NonNull private final UUID uuid;
    @NonNull private final IdString campaign;
    @NonNull private final String type;
    @NonNull private final IdString channel;
    @NonNull private final IdString network;
    @Nullable private final String subId;
    @Nullable private final String subAppId;
    @Nullable private final String adSetId;
    @Nullable private final Recruiter recruiter;
    @NonNull private final Date createdAt;

    /**
     * Callers must pass non-null values for the NonNull parameters, because equals and hashCode
     * call methods on those fields without checking them first.
     */
    AttributionResponseImpl(
            @NonNull UUID uuid,
            @NonNull IdString campaign,
            @NonNull String type,
            @NonNull IdString channel,
            @NonNull IdString network,
            @Nullable String subId,
            @Nullable String subAppId,
            @Nullable String adSetId,
            @Nullable Recruiter recruiter,
            @NonNull Date createdAt
    ) {
        this.uuid = uuid;
        this.campaign = campaign;
        this.type = type;
        this.channel = channel;
        this.network = network;
        this.subId = subId;
        this.subAppId = subAppId;
        this.adSetId = adSetId;
        this.recruiter = recruiter;
        this.createdAt = createdAt;
    }

    /**
     * Id-name pair used for campaign, channel and network.
     */
    static class IdStringImpl implements IdString {

        private final int id;
        @NonNull private final String name;

        IdStringImpl(int id, @NonNull String name) {
            this.id = id;
            this.name = name;
        }
        @Override
        public int getId() {
            return this.id;
        }

        @Override
        @NonNull
        public String getName() {
            return this.name;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            // Exact class comparison means an IdString from another implementation is never equal
            // to this one, even with the same id and name.
            if (o == null || getClass() != o.getClass()) return false;

            IdStringImpl idString = (IdStringImpl) o;

            if (id != idString.id) return false;
            return name.equals(idString.name);
        }

        @Override
        public int hashCode() {
            // Combines with a 31 multiplier: for id 3 and a name hash of 10, the result is 31*3+10
            // = 103.
            int result = id;
            result = 31 * result + name.hashCode();
            return result;
        }
    }

    @NonNull
    @Override
    public UUID getUuid() {
        return this.uuid;
    }

    @NonNull
    @Override
    public IdString getCampaign() {
        return this.campaign;
    }

    @NonNull
    @Override
    public String getType() {
        return this.type;
    }

    @NonNull
    @Override
    public IdString getChannel() {
        return this.channel;
    }

    @NonNull
    @Override
    public IdString getNetwork() {
        return this.network;
    }

    @Nullable
    @Override
    public String getSubId() {
        return this.subId;
    }

    @Nullable
    @Override
    public String getSubAppId() {
        return subAppId;
    }

    @Nullable
    @Override
    public String getAdSetId() {
        return adSetId;
    }

    @Nullable
    @Override
    public Recruiter getRecruiter() {
        return this.recruiter;
    }

    @NonNull
    @Override
    public Date getCreatedAt() {
        return this.createdAt;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        AttributionResponseImpl that = (AttributionResponseImpl) o;

        if (!uuid.equals(that.uuid)) return false;
        if (!campaign.equals(that.campaign)) return false;
        if (!type.equals(that.type)) return false;
        if (!channel.equals(that.channel)) return false;
        if (!network.equals(that.network)) return false;
        // Nullable fields use the helper below: two nulls match, but a null and a non-null do not.
        if (!equals(subId, that.subId)) return false;
        if (!equals(subAppId, that.subAppId)) return false;
        if (!equals(adSetId, that.adSetId)) return false;
        if (!equals(recruiter, that.recruiter)) return false;
        return createdAt.equals(that.createdAt);
    }

    /**
     * Reference equality covers both-null and same-object cases; otherwise it delegates to
     * o1.equals, which returns false for a null o2.
     */
    private static boolean equals(Object o1, Object o2) {
        return o1 == o2 || (o1 != null && o1.equals(o2));
    }

    @Override
    public int hashCode() {
        int result = uuid.hashCode();
        result = 31 * result + campaign.hashCode();
        result = 31 * result + type.hashCode();
        result = 31 * result + channel.hashCode();
        result = 31 * result + network.hashCode();
        // A null field leaves result unchanged instead of folding in a value, so subId null with
        // subAppId "x" hashes the same as subId "x" with subAppId null; equal objects still get
        // equal hashes.
        if (subId != null) result = 31 * result + subId.hashCode();
        if (subAppId != null) result = 31 * result + subAppId.hashCode();
        if (adSetId != null) result = 31 * result + adSetId.hashCode();
        if (recruiter != null) result = 31 * result + recruiter.hashCode();
        result = 31 * result + createdAt.hashCode();
        return result;
    }

    /**
     * Advertiser id and client id pair; equality and hash use both strings.
     */
    static class RecruiterImpl implements Recruiter {
        @NonNull
        private final String advertiserId;
        @NonNull
        private final String clientId;

        RecruiterImpl(@NonNull String advertiserId, @NonNull String clientId) {
            this.advertiserId = advertiserId;
            this.clientId = clientId;
        }

        @NonNull
        @Override
        public String getAdvertiserId() {
            return this.advertiserId;
        }

        @NonNull
        @Override
        public String getClientId() {
            return this.clientId;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            RecruiterImpl recruiter = (RecruiterImpl) o;

            if (!advertiserId.equals(recruiter.advertiserId)) return false;
            return clientId.equals(recruiter.clientId);
        }

        @Override
        public int hashCode() {
            int result = advertiserId.hashCode();
            result = 31 * result + clientId.hashCode();
            return result;
        }
    }

}
