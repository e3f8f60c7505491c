/*
 * Describes one named event with three dimension strings, a numeric value and an optional unit,
 * and encodes it for the backend. The event time is taken when the object is constructed, not when
 * it is encoded, and is written through the Formatter as a UTC timestamp string.
 */
package io.belriza;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

class DTOUserEventEvent implements JSONEncodable {
    @NonNull private final String name;
    @NonNull private final String dimension1;
    @NonNull private final String dimension2;
    @NonNull private final String dimension3;
    private final double value;
    @Nullable private final Unit unit;
    @NonNull private final Date happenedAt;

    DTOUserEventEvent(@NonNull String name, @NonNull String dimension1, @NonNull String dimension2, @NonNull String dimension3, double value, @Nullable Unit unit) {
        this.name = name;
        this.dimension1 = dimension1;
        this.dimension2 = dimension2;
        this.dimension3 = dimension3;
        this.value = value;
        this.unit = unit;
        // Captured here so that any delay between creating and serializing the event does not
        // shift the recorded time.
        happenedAt = new Date();
    }

    @Override
    @NonNull
    public JSONObject toJSON(@NonNull Formatter formatter) throws JSONException {
        final JSONObject json = new JSONObject();
        json.put("name", name);
        json.put("dimension1", dimension1);
        json.put("dimension2", dimension2);
        json.put("dimension3", dimension3);
        json.put("value", value);
        // A null unit is replaced by Unit.DEFAULT_UNIT, so the unit key is always present in the
        // output.
        if(unit == null)
            json.put("unit", Unit.DEFAULT_UNIT);
        else
            json.put("unit", unit.toString());
        json.put("happenedAt", formatter.formatDate(happenedAt));
        return json;
    }
}
