package io.belriza;

import androidx.annotation.NonNull;

/**
 * Device block of the attribution request; it carries the same fields as an event's.
 */
class DTOAttributionInputDevice extends DTOUserEventDevice {
    DTOAttributionInputDevice(@NonNull String connectionType, @NonNull DTOUserEventDeviceOS os) {
        super(connectionType, os);
    }
}
