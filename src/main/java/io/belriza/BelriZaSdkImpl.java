package io.belriza;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.IntentFilter;
import android.content.ReceiverCallNotAllowedException;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.android.installreferrer.api.ReferrerDetails;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Implements the SDK by running each network or device lookup as a Task on one shared thread pool
 * and returning Futures. The constructor splits the API token into environment and token, wires
 * logging and the HTTP client, and restores the stored user id into the logger. It then registers
 * the bundle receiver and the lifecycle callbacks, and only after that publishes itself through
 * InstanceManager. Attribution, the advertiser id and the install referrer are each started at
 * most once and kept as Futures, so events, affiliate links and Firebase publishing all block on
 * the same results. onDestroy undoes the registrations and shuts down the pool and the HTTP
 * client.
 */
class BelriZaSdkImpl implements BelriZaSdk {

    /**
     * Fifteen minutes in milliseconds: 15 * 60 * 1000 = 900,000, compared against
     * Store.attributionAge.
     */
    private static final long OLD_ATTRIBUTION_AGE = 15L * 60L * 1000L;

    @NonNull
    private final ExecutorService executor;

    /**
     * Started by the first attributeUser call that needs a fresh fetch, then reused by every later
     * fetch.
     */
    @Nullable
    private Future<ReferrerDetails> referrerDetails = null;

    @Nullable
    private Future<String> advertiserId = null;

    /**
     * Once set, attributeUser returns this same Future for the rest of the instance's life,
     * whether it came from the cache or from the network.
     */
    @Nullable
    private Future<AttributionResponse> attributionResponse = null;

    @Nullable
    private final Application app;

    @NonNull
    private final Application.ActivityLifecycleCallbacks activityLifecycleListener;

    @NonNull
    private final Context context;

    @NonNull
    private final BundleVersionListener bundleVersionListener;

    @NonNull
    private final Version appVersionAtInstall;

    @NonNull
    private final HttpClient httpClient;

    @NonNull
    private final String apiToken;

    /**
     * Wraps the builder's Logger. setUuid attaches the attributed user id once it is known.
     */
    @NonNull
    final HttpLogger logger;

    @NonNull
    private final Environment environment;

    @NonNull
    private final UrlShortener urlShortener;

    @NonNull
    private final SessionManager sessionManager;

    BelriZaSdkImpl(@NonNull BelriZaSdkBuilder builder, @Nullable Application app, @Nullable Activity currentActivity) {
        this.activityLifecycleListener = new ActivityLifecycleListener(this);
        this.sessionManager = new SessionManager(this);
        this.urlShortener = builder.urlShortener;

        // The prefix picks the environment and is then stripped. "sandbox-abc" gives SANDBOX with
        // token "abc" (8 characters removed), and "prod-abc" gives PRODUCTION with "abc" (5
        // removed). Any other prefix throws before any receiver or callback is registered.
        if (builder.apiToken.startsWith("sandbox-")) {
            this.environment = Environment.SANDBOX;
            this.apiToken = builder.apiToken.substring(8);
        } else if (builder.apiToken.startsWith("prod-")) {
            this.environment = Environment.PRODUCTION;
            this.apiToken = builder.apiToken.substring(5);
        } else {
            throw new IllegalArgumentException("Failed to parse API token - it should start with 'prod-' or 'sandbox-', instead got '"+builder.apiToken+"'");
        }

        this.httpClient = new HttpClient(environment);
        this.context = builder.context;

        // The logger must exist before getCachedAttribution runs below, because that method logs
        // parse failures through it.
        this.logger = new HttpLoggerImpl(
                builder.logger,
                environment,
                apiToken,
                httpClient,
                context
        );

        // A stored attribution lets log lines carry the user id from the start, before
        // attributeUser is ever called.
        AttributionResponse cachedAttribution = getCachedAttribution();
        if (cachedAttribution != null) {
            this.logger.setUuid(cachedAttribution.getUuid());
        }

        @SuppressWarnings("ConstantConditions") // Assume that versionCode can never be null
        int currentVersionCode = DeviceInfo.getInstance().getAppVersion(context);
        // Wrapped once here, so getAppVersionAtInstall returns the same Version for the whole life
        // of the instance.
        this.appVersionAtInstall = new VersionImpl(Store.getAppVersionAtInstall(context, currentVersionCode));
        this.bundleVersionListener = new BundleVersionListener(context, logger);
        this.executor = buildExecutor();

        this.app = app;

        // setRegistered(true) is reached only after registerReceiver returns, so onDestroy
        // unregisters only when registration succeeded. Both kinds of failure are logged and
        // construction carries on.
        if (builder.enableBroadcastReceiver) {
            try {
                IntentFilter filter = new IntentFilter("info.applike.applikebundleloader.BUNDLE_UPDATED");
                filter.addCategory("info.applike.applikebundleloader.STATUS");

                context.registerReceiver(bundleVersionListener, filter);
                bundleVersionListener.setRegistered(true);
            } catch (ReceiverCallNotAllowedException e) {
                logger.info("Failed to register bundle version listener, we are not allowed to do so");
            } catch (Exception e) {
                logger.error("Failed to register bundle version listener", e);
            }
        }

        if (app != null) {
            try {
                app.registerActivityLifecycleCallbacks(activityLifecycleListener);

                // An activity that is already showing would get no resume callback from the
                // listener registered just now, so onResume is called for it directly to start its
                // session.
                if (currentActivity != null) {
                    this.onResume(currentActivity);
                }
            } catch (Exception e) {
                logger.error("Failed to register activity lifecycle listener", e);
            }
        }

        // Set last, so the instance is published only once the constructor has finished without
        // throwing.
        InstanceManager.setInstance(this);
    }

    @NonNull
    private static ExecutorService buildExecutor() {
        // Fixed at 30 threads with an unbounded queue, so extra tasks wait in the queue instead of
        // creating more threads. Core threads may time out after 60 idle seconds, so an idle SDK
        // holds no threads. Many tasks here block on other Futures from the same pool (an event
        // waits for attribution), and the thread count bounds how many such waits can run at once.
        ThreadPoolExecutor exec = new ThreadPoolExecutor(30, 30, 60L, TimeUnit.SECONDS, new LinkedBlockingDeque<>());
        exec.allowCoreThreadTimeOut(true);

        return exec;
    }

    void onResume(@NonNull Activity activity) {
        sessionManager.onResume(activity);
    }

    void onPause(@NonNull Activity activity) {
        sessionManager.onPause(activity);
    }

    @Override
    public void onDestroy() {
        // Cleared first, so InstanceManager stops handing out this instance while teardown runs.
        InstanceManager.clearInstance(this);
        sessionManager.shutdown();

        if (app != null) {
            try {
                app.unregisterActivityLifecycleCallbacks(activityLifecycleListener);
            } catch (Exception e) {
                logger.error("Failed to unregister activity lifecycle listener", e);
            }
        }

        try {
            if (this.bundleVersionListener.isRegistered()) {
                context.unregisterReceiver(this.bundleVersionListener);
                this.bundleVersionListener.setRegistered(false);
            }
        } catch (Exception e) {
            logger.error("Failed to unregister bundle version listener", e);
        }

        // shutdown lets queued tasks finish but refuses new ones. Any SDK call that submits work
        // after onDestroy is rejected by the executor's default rejection policy.
        executor.shutdown();
        httpClient.shutdown();
    }

    @NonNull
    @Override
    public synchronized Future<AttributionResponse> attributeUser() {
        if (attributionResponse != null) {
            return attributionResponse;
        }

        // Example: an age of 1,000,000 ms is at least 900,000, so a stored response is used if one
        // parses. An age of 60,000 ms, or a negative age, goes to a fresh fetch.
        final long attributionAge = Store.attributionAge(context);
        if (attributionAge >= OLD_ATTRIBUTION_AGE) {
            // Attributions at least 15 minutes old are taken from the cache.
            try {
                AttributionResponse response = Store.getStoredResponse(context);
                if (response != null) {
                    attributionResponse = new ValueFuture<>(response);
                    logger.setUuid(response.getUuid());
                    logger.debug("Using cached attribution");

                    return this.attributionResponse;
                }
            } catch (Exception e) {
                // A null or unparsable stored response falls through to a network fetch instead of
                // failing the call.
                logger.error("Failed to parse stored response data", e);
            }
        }

        if (referrerDetails == null) {
            referrerDetails = executeAsFuture(new InstallReferrerReader(context));
        }

        // AttributionTask is given the shared advertiser-id and referrer Futures and waits on them
        // itself. RetryingTask wraps it with the argument 3.
        attributionResponse = executeAsFuture(new RetryingTask<>(
                new AttributionTask(context, getAdvertiserId(), referrerDetails, environment, apiToken, httpClient, logger),
                logger,
                3
        ));

        // Waits on a pool thread only to log which case led to the fetch. The caller gets the
        // Future back without waiting.
        executor.execute(() -> {
            try {
                attributionResponse.get();

                // This branch means the age qualified for the cache, but no stored response could
                // be read.
                if (attributionAge >= OLD_ATTRIBUTION_AGE) {
                    logger.info("Attribution should have been older than 15 minutes, but was not cached", new LoggerFieldsImpl().with("attributionAge", attributionAge));
                } else if (attributionAge < 0L) {
                    logger.info("Fetched first (or new) attribution");
                } else {
                    logger.info("Attribution was fetched again because it was younger than 15 minutes", new LoggerFieldsImpl().with("attributionAge", attributionAge));
                }
            } catch (Exception e) {
                logger.error("Failed to wait for attribution", e);
            }
        });

        return attributionResponse;
    }

    @Nullable
    @Override
    public AttributionResponse getCachedAttribution() {
        try {
            // Reads storage directly, so it blocks the calling thread. A parse failure is logged
            // and turned into null.
            return Store.getStoredResponse(context);
        } catch (Exception e) {
            logger.error("Failed to parse stored response data", e);
        }

        return null;
    }

    @NonNull
    @Override
    public Future<?> publishEvent(@NonNull PublishableUserEvent event) {
        // Calling attributeUser() here means publishing an event also starts attribution if it has
        // not run yet. The task receives that Future and the bundle version listener, and
        // RetryingTask gets the argument 5.
        return executeAsFuture(new RetryingTask<>(
                new PublishEventTask(context, logger, event, getAdvertiserId(), attributeUser(), bundleVersionListener, environment, httpClient, apiToken),
                logger,
                5
        ));
    }

    @NonNull
    @Override
    public Version getAppVersionAtInstall() {
        return appVersionAtInstall;
    }

    @NonNull
    @Override
    public Future<String> getAffiliateLink(@Nullable String channel) {
        return executeAsFuture(promise -> {
            try {
                // Example: "com.example.app.debug" becomes "com.example.app".
                String packageName = context.getPackageName().replace(".debug", "");

                // Blocks this pool thread until attribution finishes. A failed attribution throws,
                // and the outer catch rejects the promise.
                String link = environment.getAffiliateDomain()+"/android/"+packageName+"/"+attributeUser().get().getUuid().toString();
                if (channel != null) {
                    try {
                        // URLEncoder turns "summer sale" into "summer+sale". If encoding fails,
                        // the link is kept without the channel parameter.
                        link += "?channel="+ URLEncoder.encode(channel, "UTF-8");
                    } catch (UnsupportedEncodingException e) {
                        logger.error("Failed to encode channel with utf-8", e);
                    }
                }

                try {
                    // The shortener gets at most 5 seconds. A timeout, an exception or an empty
                    // result keeps the long link, so shortening problems never reject the promise.
                    String shortened = urlShortener.shorten(link).get(5, TimeUnit.SECONDS);
                    if (!TextUtils.isEmpty(shortened)) {
                        link = shortened;
                    }
                } catch (Exception e) {
                    logger.error("Failed to shorten url", e);
                }

                promise.resolve(link);
            } catch (Exception e) {
                promise.reject(e);
            }
        });
    }

    @Override
    public <V> void toPromise(@NonNull Future<V> future, @NonNull Promise<V, Exception> promise) {
        executor.execute(() -> {
            Promise<V, Exception> wrapped = new PromiseImpl<>(promise);
            try {
                V result = future.get();
                wrapped.resolve(result);
            } catch (ExecutionException e) {
                // The task's own exception is unwrapped from ExecutionException, so the caller
                // sees the real cause. A cause that is not an Exception, such as an Error, or a
                // null cause, leaves the ExecutionException itself. Other exceptions, such as
                // InterruptedException, are passed on unchanged.
                Throwable cause = e.getCause();

                wrapped.reject(cause instanceof Exception ? (Exception) cause : e);
            } catch (Exception e) {
                wrapped.reject(e);
            }
        });
    }

    @Override
    public Future<?> publishFirebaseInstanceId(@NonNull String firebaseInstanceId) {
        // Blocks first on attribution for the user id, then on the advertiser id. A null
        // advertiser id rejects without sending anything. RetryingTask gets the argument 3.
        return executeAsFuture(new RetryingTask<>(promise -> {
            try {
                AttributionResponse response = attributeUser().get();
                String uuid = response.getUuid().toString();

                String gaid = getAdvertiserId().get();
                if (gaid == null) {
                    promise.reject(new RuntimeException("Failed to acquire advertiser id"));
                    return;
                }

                String content = new DTOPublishFirebaseInstanceIdRequest(uuid, firebaseInstanceId).toJSON(new Formatter()).toString();
                logger.info("Publishing new instance id "+firebaseInstanceId+" for user "+uuid);

                // On success this task never settles the promise itself; the promise is handed to
                // postFirebaseInstanceId.
                new NetworkRequest(environment, apiToken, httpClient).postFirebaseInstanceId(context, content, gaid, uuid, promise);
            } catch (Exception e) {
                promise.reject(e);
            }
        }, logger, 3));
    }

    @NonNull
    private <T> Future<T> executeAsFuture(@NonNull Task<T,Exception> task) {
        // TaskFuture is both the Runnable the pool runs and the Future handed back, so the caller
        // gets it before the task starts.
        TaskFuture<T> future = new TaskFuture<>(task);
        executor.execute(future);

        return future;
    }

    @NonNull
    private synchronized Future<String> getAdvertiserId() {
        // Started once and shared by attribution, events and Firebase publishing, so the
        // advertiser id is read only once per instance.
        if (advertiserId == null) {
            advertiserId = executeAsFuture(new AdvertiserIdReaderTask(context, logger));
        }

        return advertiserId;
    }

    @NonNull
    @Override
    public Version getSdkVersion() {
        return VersionImpl.currentSdkVersion();
    }
}
