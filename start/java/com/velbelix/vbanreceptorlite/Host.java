/*
 * Drives the app under Robolectric on the test thread as a phone would. launch must come first: it
 * starts the launcher activity, creates AudioService and registers its binder. run then moves the
 * main looper forward by the real time that has passed and calls follow after every step, which
 * destroys finishing activities and starts the ones the app asked for. The activities list keeps
 * every controller in start order, destroyed ones included, for activity and close to use.
 */
package com.velbelix.vbanreceptorlite;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.IBinder;

import com.velbelix.vbanreceptorlite.Services.AudioService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * The phone's part that Robolectric leaves out: it launches the manifest's launcher activity,
 * creates AudioService and hands its onBind binder to the app's bindService, starts the app's own
 * activity that an activity asked for, destroys the activities that finished, and runs the main
 * looper in real time.
 */
public class Host {
    public final Application app = RuntimeEnvironment.getApplication();
    public final List<ActivityController<? extends Activity>> activities = new ArrayList<>();
    public ServiceController<AudioService> service;

    public Host launch() {
        start(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        Intent serviceIntent = new Intent(app, AudioService.class);
        service = Robolectric.buildService(AudioService.class, serviceIntent).create();
        bind(service.get().onBind(serviceIntent));
        return this;
    }

    /** The binder that the app's bindService gets for AudioService. */
    public void bind(IBinder binder) {
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), binder);
    }

    /** Runs the main looper in real time for this long, following the activities the app starts. */
    public void run(long millis) throws InterruptedException {
        // last is how far the looper has been advanced and end is the deadline in nanoseconds;
        // run(1000) puts end one billion nanoseconds after the start.
        long last = System.nanoTime(), end = last + millis * 1_000_000;
        while (true) {
            long now = System.nanoTime();
            // Advances the looper's clock by exactly the time since the previous step, so delayed
            // messages run about when they would on a phone.
            shadowOf(getMainLooper()).idleFor(Duration.ofNanos(now - last));
            last = now;
            follow();
            // Checked after the step, so the time up to now is always played out before returning,
            // even for millis 0.
            if (now >= end) return;
            // Sleeps at most 10 ms and less near the end: with 3.5 ms left, 3 500 000 / 1 000 000
            // + 1 gives 4 ms, so the last sleep passes end instead of spinning.
            Thread.sleep(Math.min(10, (end - now) / 1_000_000 + 1));
        }
    }

    public <T extends Activity> T activity(Class<T> type) {
        // Searches newest first, so the most recently started activity of that type is returned,
        // even one that is already destroyed.
        for (int i = activities.size() - 1; i >= 0; i--) {
            Activity activity = activities.get(i).get();
            if (type.isInstance(activity)) return type.cast(activity);
        }
        return null;
    }

    /** Destroys the activities and the service, as the phone does when the app is closed. */
    public void close() {
        for (ActivityController<? extends Activity> controller : activities) {
            // Activities that follow already destroyed are skipped, so each is torn down only
            // once.
            if (!controller.get().isDestroyed()) controller.pause().stop().destroy();
        }
        if (service != null) service.destroy();
        shadowOf(getMainLooper()).idle();
    }

    private void follow() {
        for (ActivityController<? extends Activity> controller : new ArrayList<>(activities)) {
            if (controller.get().isFinishing() && !controller.get().isDestroyed()) controller.pause().stop().destroy();
        }
        Intent next;
        // Drains every queued start request; intents with no component, or for another package,
        // are dropped without being started.
        while ((next = shadowOf(app).getNextStartedActivity()) != null) {
            ComponentName component = next.getComponent();
            if (component != null && component.getPackageName().equals(app.getPackageName())) start(next);
        }
    }

    private void start(Intent intent) {
        try {
            // The class comes from the intent's explicit component; a class that is not an
            // Activity makes asSubclass throw ClassCastException.
            Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            // setup runs create, start, post-create, resume and visible, so the activity is on
            // screen once it is added.
            activities.add(Robolectric.buildActivity(type, intent).setup());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }
}
