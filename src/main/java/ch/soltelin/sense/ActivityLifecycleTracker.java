/*
 * Forwards the application's activity start and stop events to the session service as a background
 * flag: a start reports false (foreground), a stop reports true. The other lifecycle callbacks are
 * left empty, and nothing is reported until the tracker is registered with the Application.
 */
package ch.soltelin.sense;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import ch.soltelin.sense.android.core.service.SenseSessionService;

/**
 * Tells the service when an activity of the application becomes visible or stops being visible.
 */
public class ActivityLifecycleTracker implements Application.ActivityLifecycleCallbacks {

    private final SenseSessionService service;

    public ActivityLifecycleTracker(SenseSessionService service) {
        this.service = service;
    }

    @Override
    public void onActivityStarted(Activity activity) {
        // Any activity start counts as the application coming to the foreground.
        service.onBackgroundChanged(false);
    }

    @Override
    public void onActivityStopped(Activity activity) {
        service.onBackgroundChanged(true);
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
