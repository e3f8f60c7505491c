/*
 * Sends JSON POST requests to the endpoints that Environment gives for each route, and reports the
 * outcome through a Promise. Each public post method builds the identifying headers with
 * getMarketingHeader and wraps its payload in a JSON request body. It then hands both to
 * executeAsyncPostRequest, which enqueues the call on the OkHttp client taken from HttpClient. On
 * an OkHttp callback thread, a successful body is parsed into a JSONObject, while errors and
 * failed statuses become rejections. EmptyCallback lets callers that need no response value use
 * the same path.
 */
package io.belriza;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.IOException;

import okhttp3.Headers;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;

class NetworkRequest {
    /**
     * Media type of every request body built here, declaring UTF-8 text.
     */
    private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");

    @NonNull
    private final Environment environment;
    @NonNull
    private final String apiToken;
    @NonNull
    private final HttpClient httpClient;

    NetworkRequest(@NonNull Environment environment, @NonNull String apiToken, @NonNull HttpClient httpClient) {
        this.environment = environment;
        this.apiToken = apiToken;
        this.httpClient = httpClient;
    }

    void postAttribution(
            @NonNull final Context context,
            @NonNull final String body,
            @NonNull final String advertiserId,
            @NonNull final Promise<JSONObject, Exception> callback)
    {
        // Attribution is sent without a user id, so no X-USER-ID header is added.
        Headers headers = getMarketingHeader(context, apiToken, advertiserId, null);
        RequestBody requestBody = RequestBody.create(JSON, body);
        executeAsyncPostRequest(environment.getUrl(Environment.Route.ATTRIBUTION), headers, requestBody, callback);
    }

    void postEvent(
            @NonNull final Context context,
            final JSONEncodable body,
            @NonNull final String advertiserId,
            @NonNull final String userId,
            @NonNull final Promise<JSONObject, Exception> callback) throws JSONException
    {
        Headers headers = getMarketingHeader(context, apiToken, advertiserId, userId);
        // A JSONException from toJSON is thrown to the caller before any request is built.
        RequestBody requestBody = RequestBody.create(JSON, body.toJSON(new Formatter()).toString());
        executeAsyncPostRequest(environment.getUrl(Environment.Route.TRACK_EVENT), headers, requestBody, callback);
    }

    void postFirebaseInstanceId(
            @NonNull final Context context,
            @NonNull final String body,
            @NonNull final String advertiserId,
            @NonNull final String userId,
            @NonNull final Promise<?, Exception> callback)
    {
        Headers headers = getMarketingHeader(context, apiToken, advertiserId, userId);
        RequestBody requestBody = RequestBody.create(JSON, body);
        // EmptyCallback drops the parsed response and resolves the caller with null.
        executeAsyncPostRequest(environment.getUrl(Environment.Route.PUBLISH_FIREBASE_INSTANCE_ID), headers, requestBody, new EmptyCallback(callback));
    }

    void postLogs(
            @NonNull final Context context,
            @NonNull final String level,
            @NonNull final String body,
            @Nullable final String advertiserId,
            @Nullable final String userId,
            @NonNull final Promise<?, Exception> callback)
    {
        // The advertiser header is always sent, so a null id becomes the literal "missing"; the
        // log level is passed to getUrl along with the route.
        Headers headers = getMarketingHeader(context, apiToken, advertiserId != null ? advertiserId : "missing", userId);
        RequestBody requestBody = RequestBody.create(JSON, body);
        executeAsyncPostRequest(environment.getUrl(Environment.Route.LOG, level), headers, requestBody, new EmptyCallback(callback));
    }

    /**
     * Builds the identifying headers for a request. Every ".debug" occurrence is removed from the
     * package name, so "com.sample.app.debug" and "com.sample.app" send the same client id.
     */
    private Headers getMarketingHeader(@NonNull final Context context, @NonNull final String token, @NonNull final String advertiserId, @Nullable final String userId) {
        String clientIdWithFlavour = context.getPackageName();
        String realClientId = clientIdWithFlavour.replace(".debug", "");

        Headers.Builder builder = new Headers.Builder();
        builder.add("X-CLIENT-ID", realClientId);
        builder.add("X-CLIENT-TOKEN", token);
        builder.add("X-ADVERTISER-ID", advertiserId);
        // X-USER-ID appears only when a user id is given.
        if (userId != null) {
            builder.add("X-USER-ID", userId);
        }
        return builder.build();
    }

    private void executeAsyncPostRequest(
            @NonNull final String urlString,
            @NonNull final Headers headers,
            @Nullable final RequestBody body,
            @NonNull final Promise<JSONObject, Exception> callback)
    {
        // HttpUrl.parse yields null for a string it cannot parse; in that case no request is sent.
        HttpUrl url = HttpUrl.parse(urlString);
        if (url == null) {
            return;
        }

        Request.Builder builder = new Request.Builder().url(url).headers(headers);
        // Every caller in this class passes a body, so the request is always a POST.
        if (body != null) {
            builder.post(body);
        }
        Request request = builder.build();
        // enqueue returns at once; the callback methods below run later on OkHttp's dispatcher
        // threads, not on the caller's thread.
        httpClient.getClient().newCall(request).enqueue(new okhttp3.Callback() {
            @Override
            public void onFailure(@NonNull final okhttp3.Call call, @NonNull final IOException e) {
                // Covers transport failures such as an unreachable host or a timeout, where no
                // HTTP response exists.
                callback.reject(new RuntimeException("HTTP request failed", e));
            }

            @Override
            public void onResponse(@NonNull final okhttp3.Call call, @NonNull final okhttp3.Response httpResponse) {
                try {
                    JSONObject json = null;

                    final ResponseBody body = httpResponse.body();

                    // isSuccessful is true for status codes 200 to 299.
                    if (httpResponse.isSuccessful()) {
                        if (body != null) {
                            try {
                                // body.string() reads the whole body and closes it. An empty or
                                // non-object body throws here and the promise is rejected; json
                                // then stays null, so resolve is skipped.
                                json = new JSONObject(body.string());
                            } catch (JSONException e) {
                                callback.reject(new RuntimeException("Failed to parse json", e));
                            }
                            if (json != null) {
                                callback.resolve(json);
                            }
                        }
                    } else if (body != null) {
                        // The error message keeps only the status code; the body is closed unread,
                        // which frees the connection.
                        body.close();
                        callback.reject(new RuntimeException("Error status " + httpResponse.code() + " was returned"));
                    } else {
                        // A non-2xx response without a body is reported without its status code.
                        callback.reject(new RuntimeException("No response was returned"));
                    }

                } catch (final Exception e) {
                    // Catches failures while handling the response, such as an IOException thrown
                    // by body.string().
                    callback.reject(new RuntimeException("Failed to handle response", e));
                }
            }
        });
    }

    /**
     * Adapts a Promise of any value type to the JSONObject promise that executeAsyncPostRequest
     * expects, and forwards errors unchanged.
     */
    private static class EmptyCallback implements Promise<JSONObject, Exception> {
        @NonNull
        private final Promise<?, Exception> callback;

        private EmptyCallback(@NonNull final Promise<?, Exception> callback) {
            this.callback = callback;
        }

        @Override
        public void resolve(final JSONObject value) {
            callback.resolve(null);
        }

        @Override
        public void reject(@NonNull final Exception exception) {
            callback.reject(exception);
        }
    }
}
