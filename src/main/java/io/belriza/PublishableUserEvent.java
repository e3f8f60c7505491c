/*
 * Holds one event's name, three dimensions, numeric value and optional unit. It turns them into a
 * log description, log fields or the JSON-encodable payload sent to the server. equals and
 * hashCode both use all six fields. build joins the event with app and SDK versions, a bundle
 * version, and device and user details to form the upload body.
 */
package io.belriza;

import android.Manifest;
import android.content.Context;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresPermission;

import java.util.UUID;

/**
 * Class representing single event that is to be converted into user_event.
 */
public class PublishableUserEvent {
    @NonNull
    private final String name;
    @NonNull
    private final String dimension1;
    @NonNull
    private final String dimension2;
    @NonNull
    private final String dimension3;
    private final double value;
    /**
     * A null unit is shown as Unit.DEFAULT_UNIT in toString and toFields, and hashes like it.
     */
    @Nullable
    private final Unit unit;

    PublishableUserEvent(@NonNull final String name, @NonNull final String dimension1, @NonNull final String dimension2, @NonNull final String dimension3, double value, @Nullable Unit unit) {
        this.name = name;
        this.dimension1 = dimension1;
        this.dimension2 = dimension2;
        this.dimension3 = dimension3;
        this.value = value;
        this.unit = unit;
    }

    @Override
    public boolean equals(@Nullable Object other) {
        if (!(other instanceof PublishableUserEvent)) {
            return false;
        }

        PublishableUserEvent otherEvent = (PublishableUserEvent) other;
        // Units are compared by reference and values with ==, so a null unit never equals
        // Unit.DEFAULT_UNIT even though both hash alike.
        return this.name.equals(otherEvent.name) && this.dimension1.equals(otherEvent.dimension1) && this.dimension2.equals(otherEvent.dimension2) && this.dimension3.equals(otherEvent.dimension3) && this.value == otherEvent.value && this.unit == otherEvent.unit;
    }

    @Override
    public int hashCode() {
        // Double.hashCode needs API 24; older devices hash the truncated value instead, so 2.7
        // contributes 2.
        final int number = (Build.VERSION.SDK_INT >= 24 ? Double.hashCode(value) : (int) value);
        // Accumulates in a long; the final cast keeps the low 32 bits.
        long result = name.hashCode();
        result = 31 * result + dimension1.hashCode();
        result = 31 * result + dimension2.hashCode();
        result = 31 * result + dimension3.hashCode();
        result = 31 * result + number;
        result = 31 * result + (unit == null ? Unit.DEFAULT_UNIT.hashCode() : unit.hashCode());
        return (int) result;
    }

    @NonNull
    public String toString() {
        StringBuilder stringBuilder = new StringBuilder();
        // Produces text such as "[PublishableUserEvent purchase, dimension1 = web, value = 9.5"
        // followed by a space, the unit and "]". Dimensions that TextUtils.isEmpty reports as
        // empty are left out.
        stringBuilder.append("[PublishableUserEvent ").append(name);
        if (!TextUtils.isEmpty(dimension1)) {
            stringBuilder.append(", dimension1 = ").append(dimension1);
        }
        if (!TextUtils.isEmpty(dimension2)) {
            stringBuilder.append(", dimension2 = ").append(dimension2);
        }
        if (!TextUtils.isEmpty(dimension3)) {
            stringBuilder.append(", dimension3 = ").append(dimension3);
        }
        stringBuilder.append(", value = ").append(value).append(" ").append(unit == null ? Unit.DEFAULT_UNIT : unit.toString());
        stringBuilder.append("]");
        return stringBuilder.toString();
    }

    @NonNull
    LoggerFields toFields() {
        LoggerFieldsBuilder fields = new LoggerFieldsImpl();
        fields.with("event_name", name);
        fields.with("event_value", value);

        if (!TextUtils.isEmpty(dimension1)) {
            fields.with("event_dimension1", dimension1);
        }
        if (!TextUtils.isEmpty(dimension2)) {
            fields.with("event_dimension2", dimension2);
        }
        if (!TextUtils.isEmpty(dimension3)) {
            fields.with("event_dimension3", dimension3);
        }
        if (unit == null) {
            fields.with("event_unit", Unit.DEFAULT_UNIT);
        } else {
            fields.with("event_unit", unit.toString());
        }
        return fields;
    }

    @RequiresPermission(allOf = {Manifest.permission.ACCESS_NETWORK_STATE, Manifest.permission.READ_PHONE_STATE})
    JSONEncodable build(@NonNull final Context context, @NonNull final DeviceInfo deviceInfo, @NonNull final String advertiserId, @NonNull final UUID uuid, @NonNull final BundleVersionProvider bundleVersionProvider) {
        Version appVersion = new VersionImpl(deviceInfo.getAppVersion(context));
        Version sdkVersion = VersionImpl.currentSdkVersion();
        return new DTOUserEvent(
                new DTOInputVersion(appVersion.getMajor(), appVersion.getMinor()),
                new DTOInputVersion(sdkVersion.getMajor(), sdkVersion.getMinor()),
                bundleVersionProvider.getVersion(),
                new DTOUserEventUser(
                        deviceInfo.getAndroidId(context),
                        advertiserId,
                        deviceInfo.getCountryIso(context),
                        deviceInfo.getDeviceLocale(context),
                        uuid
                ),
                new DTOUserEventDevice(
                        deviceInfo.getConnectionType(context),
                        new DTOUserEventDeviceOS(deviceInfo.getOSVersion(), deviceInfo.getOSLevel())
                ),
                new DTOUserEventEvent(name, dimension1, dimension2, dimension3, value, unit)
        );
    }
}
