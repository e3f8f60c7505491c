/*
 * Logs each message twice: first to a fallback logger, then by posting a JSON record to the
 * backend through NetworkRequest. Each level method forwards to the fallback and then calls log.
 * That method merges all field sets plus any exception into one object and adds the app and SDK
 * major/minor versions. It posts the record with the current advertiser id and user UUID, which
 * stay null until their setters run. Failures while building or posting are reported only to the
 * fallback, so the logging methods do not throw to their caller.
 */
package io.belriza;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

class HttpLoggerImpl implements HttpLogger {
    /**
     * Receives every message directly and also every success or failure report about uploads, so
     * it must not be this object, or a failed upload would log back into itself.
     */
    @NonNull private final Logger fallback;
    @NonNull private final Environment environment;
    @NonNull private final String apiToken;
    @NonNull private final HttpClient httpClient;
    @NonNull private final Context context;
    /**
     * Both start null and are sent as null until setAdvertiserId or setUuid runs; the UUID is kept
     * in its string form.
     */
    @Nullable private String advertiserId;
    @Nullable private String uuid;

    HttpLoggerImpl(@NonNull Logger fallback, @NonNull Environment environment, @NonNull String apiToken, @NonNull HttpClient httpClient, @NonNull Context context) {
        this.fallback = fallback;
        this.environment = environment;
        this.apiToken = apiToken;
        this.httpClient = httpClient;
        this.context = context;
        advertiserId = null;
        uuid = null;
    }

    @Override
    public void debug(@NonNull String message, LoggerFields... fields) {
        fallback.debug(message, fields);
        log("debug", message, fields, null);
    }

    @Override
    public void info(@NonNull String message, LoggerFields... fields) {
        fallback.info(message, fields);
        log("info", message, fields, null);
    }

    @Override
    public void warn(@NonNull String message, LoggerFields... fields) {
        fallback.warn(message, fields);
        log("warn", message, fields, null);
    }

    @Override
    public void error(@NonNull String message, LoggerFields... fields) {
        fallback.error(message, fields);
        log("error", message, fields, null);
    }

    @Override
    public void error(@NonNull String message, @NonNull Exception e, LoggerFields... fields) {
        fallback.error(message, e, fields);
        log("error", message, fields, e);
    }

    @Override
    public void setAdvertiserId(@NonNull String advertiserId) {
        this.advertiserId = advertiserId;
        // The value is passed on when the fallback is itself an HttpLogger, so a chain of HTTP
        // loggers shares the same identity.
        if(fallback instanceof HttpLogger)
            ((HttpLogger) fallback).setAdvertiserId(advertiserId);
    }

    @Override
    public void setUuid(@NonNull UUID uuid) {
        this.uuid = uuid.toString();
        if(fallback instanceof HttpLogger)
            ((HttpLogger) fallback).setUuid(uuid);
    }

    private void log(@NonNull String level, @NonNull String message, @Nullable LoggerFields[] fields, @Nullable Exception e) {
        try {
            final JSONObject fieldsJson = new JSONObject();
            // A varargs parameter can arrive as a null array, and individual entries may be null;
            // both cases are skipped.
            if(fields != null) {
                for(final LoggerFields it : fields) {
                    if(it == null)
                        continue;
                    addFields(fieldsJson, it);
                }
            }
            // Added after the caller's fields, so it overwrites any caller field that is also
            // named exception.
            if(e != null)
                addFields(fieldsJson, new LoggerFieldsImpl().with("exception", e));
            final DeviceInfo deviceInfo = DeviceInfo.getInstance();
            final Version appVersion = new VersionImpl(deviceInfo.getAppVersion(context));
            final Version sdkVersion = VersionImpl.currentSdkVersion();
            // Versions are reduced to major and minor only; any further parts are not sent.
            final DTOLogInput logInput = new DTOLogInput(message, fieldsJson, new DTOInputVersion(appVersion.getMajor(), appVersion.getMinor()), new DTOInputVersion(sdkVersion.getMajor(), sdkVersion.getMinor()));
            // A new Formatter is created for each call; this payload holds no dates, so only its
            // role as the toJSON argument matters here.
            final String json = logInput.toJSON(new Formatter()).toString();

            // The outcome is reported through the fallback rather than through this logger, so an
            // upload result never triggers another upload.
            new NetworkRequest(environment, apiToken, httpClient).postLogs(context, level, json, advertiserId, uuid, new Promise<Object, Exception>() {
                @Override
                public void resolve(Object o) {
                    fallback.debug("Published log message");
                }
                @Override
                public void reject(@NonNull Exception e) {
                    fallback.error("Failed to publish log message", e);
                }
            });
        }
        catch(Exception exception) {
            fallback.error("Failed to send logs to backend", exception);
        }
    }

    private void addFields(@NonNull JSONObject fieldsJson, @NonNull LoggerFields fields) throws JSONException {
        // Entries are copied with put, so when two field sets share a key, the one processed later
        // wins.
        for(final Map.Entry<String, String> entry : fields.getFields().entrySet())
            fieldsJson.put(entry.getKey(), entry.getValue());
    }
}
