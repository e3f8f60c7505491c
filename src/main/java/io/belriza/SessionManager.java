/*
 * Turns activity resume and pause calls into session events: callers only enqueue, and a single
 * worker thread started in the constructor drains the queue in order. The first resume publishes
 * an app-open event and starts a session, and resuming another activity publishes a switch. A
 * pause of the current activity not followed by a resume within three seconds ends the session
 * with end and duration events. Session state is guarded by the object's monitor, which shutdown
 * also takes. Events reach the SDK only while its weak reference is still set.
 */
package io.belriza;

import android.app.Activity;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.lang.ref.WeakReference;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.TimeUnit;

class SessionManager implements Runnable {
    /**
     * Set on the first start event, so session_app_open is published once per manager.
     */
    private boolean hasOpen = false;

    @Nullable
    private Session session = null;
    @NonNull
    private final WeakReference<BelriZaSdk> sdk;
    @Nullable
    private Thread worker;
    /**
     * Unbounded, so offer from onResume and onPause never waits.
     */
    @NonNull
    private final BlockingQueue<Event> queue;

    SessionManager(@NonNull final BelriZaSdk sdk) {
        this.sdk = new WeakReference<>(sdk);
        this.worker = new Thread(this);
        this.queue = new LinkedBlockingDeque<>();
        this.worker.start();
    }

    void onResume(@NonNull final Activity activity) {
        queue.offer(new Event(activity, true));
    }

    void onPause(@NonNull final Activity activity) {
        queue.offer(new Event(activity, false));
    }

    synchronized void shutdown() {
        if (worker != null) {
            worker.interrupt();
            worker = null;
        }
        // Interrupting ends the worker's loop; any open session is then closed with its end and
        // duration events.
        endSession();
    }

    private void startSession(@NonNull Activity activity) {
        session = new Session(activity);
        publishEvent(new UserEvent("session_tracking_start", session.sessionId.toString(), activity.getClass().getName()).build());
    }

    private void endSession() {
        Session session = this.session;
        if (session == null) {
            return;
        }
        String sessionIdString = session.sessionId.toString();
        publishEvent(new UserEvent("session_tracking_end", sessionIdString).build());
        // Duration is the wall-clock time since the session began; a session started at 1000 ms
        // and ended at 61000 ms gives 60000.
        publishEvent(new UserEvent("session_tracking_duration", sessionIdString).setMilliseconds(System.currentTimeMillis() - this.session.sessionStart).build());
        this.session = null;
    }

    public void run() {
        try {
            for (; ; ) {
                Event event = queue.take();
                if (event.isStart) {
                    handleStartEvent(event.activity);
                } else {
                    handleStopEvent(event.activity);
                }
            }
        } catch (InterruptedException exception) {
            // interrupted by shutdown(), the worker stops
        }
    }

    private synchronized void handleStartEvent(@NonNull final Activity activity) {
        if (!hasOpen) {
            hasOpen = true;
            publishEvent(new UserEvent("session_app_open").build());
        }

        if (session == null) {
            startSession(activity);
        } else if (session.currentActivity != activity) {
            publishEvent(new UserEvent("session_tracking_switch", session.sessionId.toString(), session.currentActivity.getClass().getName(), activity.getClass().getName()).build());
            session.currentActivity = activity;
        }
    }

    private void handleStopEvent(@NonNull final Activity activity) throws InterruptedException {
        synchronized (this) {
            if (session == null) {
                return;
            }
            // A pause of an activity other than the current one is ignored.
            if (session.currentActivity != activity) {
                return;
            }
        }

        // Waits up to three seconds for the next event without holding the lock; an event taken
        // here is consumed and is not handled by run again.
        Event event = queue.poll(3, TimeUnit.SECONDS);

        // The state is checked again because shutdown may have ended the session during the wait.
        synchronized (this) {
            if (session == null) {
                return;
            }
            if (session.currentActivity != activity) {
                return;
            }
            // A resume within the grace period switches to that activity and keeps the session; a
            // pause or a timeout ends it.
            if (event != null && event.isStart) {
                publishEvent(new UserEvent("session_tracking_switch", session.sessionId.toString(), session.currentActivity.getClass().getName(), event.activity.getClass().getName()).build());
                session.currentActivity = event.activity;
            } else {
                endSession();
            }
        }
    }

    private void publishEvent(@NonNull final PublishableUserEvent event) {
        // Once the SDK has been collected, events are dropped.
        BelriZaSdk sdk = this.sdk.get();
        if (sdk != null) {
            sdk.publishEvent(event);
        }
    }

    private static class Event {
        @NonNull
        private final Activity activity;
        private final boolean isStart;

        private Event(@NonNull final Activity activity, final boolean isStart) {
            this.activity = activity;
            this.isStart = isStart;
        }
    }

    private static class Session {
        @NonNull
        private final UUID sessionId;
        private final long sessionStart;
        @NonNull
        private Activity currentActivity;

        private Session(@NonNull final Activity activity) {
            this.sessionId = UUID.randomUUID();
            this.sessionStart = System.currentTimeMillis();
            this.currentActivity = activity;
        }
    }
}
