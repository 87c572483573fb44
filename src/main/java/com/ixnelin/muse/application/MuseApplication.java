/*
 * Sets up process-wide services when the app process starts and hands them out through static
 * getters: the application context, a job queue, the default event bus and an analytics tracker.
 * onCreate runs crash reporting, cookie sync, database, job queue, event bus, tracker and social
 * SDK setup in that order, then acquires a user. A user comes from the stored login or, if none is
 * stored, from an anonymous-user request. Either path posts UserAcquiredEvent and then starts the
 * initial data sync.
 */
package com.ixnelin.muse.application;

import com.ixnelin.muse.utils.ApplicationContextProvider;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.webkit.CookieSyncManager;

import com.ixnelin.muse.R;
import com.ixnelin.muse.db.DbHelper;
import com.ixnelin.muse.events.PackageImageDownloadEvent;
import com.ixnelin.muse.events.UserAcquiredEvent;
import com.ixnelin.muse.events.UserAcquisitionFailureEvent;
import com.ixnelin.muse.managers.BaseManager;
import com.ixnelin.muse.managers.SyncManager;
import com.ixnelin.muse.managers.UserManager;
import com.ixnelin.muse.models.User;
import com.ixnelin.muse.network.HttpResponse;
import com.ixnelin.muse.util.MuseNetworkCode;
import com.bugsnag.android.Bugsnag;
import com.facebook.FacebookSdk;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.path.android.jobqueue.JobManager;

import de.greenrobot.event.EventBus;

public class MuseApplication extends ApplicationContextProvider {

    public static final String  LOG_TAG      = "MuseApp";
    public static       String  PROFILE_HOST = "https://images.example/";
    private static Context    context;
    private static Tracker    tracker;
    private static JobManager jobManager;
    private static EventBus   eventBus;

    @Override
    public void onCreate() {
        super.onCreate();

        // Stored first because the cookie manager, the tracker and SyncManager below all read this
        // static context.
        context = this;

        // The initializer value of PROFILE_HOST holds only until this line replaces it with the
        // string resource.
        PROFILE_HOST = getResources().getString(R.string.profile_base_url);

        CookieSyncManager.createInstance(context);
        Bugsnag.init(this);
        DbHelper.initialize(context);
        configureJobManager();
        configureEventBus();
        configureTracker();
        FacebookSdk.sdkInitialize(getApplicationContext());
        // Must come after configureEventBus, since both branches of acquireUser post through
        // globalEventBus(), which returns null before that call.
        acquireUser();
    }

    /**
     * Without a stored user, this asks for an anonymous one; each failure posts a failure event
     * and schedules another attempt one second later on the main looper.
     */
    private void acquireUser() {
        User user = UserManager.instance().loggedInUser();
        if (user == null) {
            UserManager.instance().requestAnonymousUser(new BaseManager.MuseManagerObjectCallback<User>() {
                @Override
                public void onSuccess(User object) {
                    globalEventBus().post(new UserAcquiredEvent());
                    SyncManager.instance(context).syncInitialData();
                }

                @Override
                public void onFailure(MuseNetworkCode museNetworkCode, int errorCode, HttpResponse errorResponse, Exception error) {
                    // The failure reason subscribers receive is the network code's
                    // programmerDefinition string.
                    globalEventBus().post(new UserAcquisitionFailureEvent(museNetworkCode.programmerDefinition));
                    // keep retrying, after a pause, until a user has been acquired
                    new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            acquireUser();
                        }
                    }, 1000);
                }
            });

        } else {
            // Same event and sync call as the success path above, so subscribers see one sequence
            // whether the user was stored or newly fetched.
            globalEventBus().post(new UserAcquiredEvent());
            SyncManager.instance(context).syncInitialData();
        }
    }

    private void configureJobManager() {
        jobManager = new JobManager(this);
    }

    private void configureEventBus() {
        eventBus = EventBus.getDefault();
    }

    private void configureTracker() {
        tracker = GoogleAnalytics.getInstance(context).newTracker(R.xml.app_tracker);
    }

    public void onPackageImageDownloadEvent(PackageImageDownloadEvent event) {
    }

    /**
     * Each static getter returns null until onCreate has assigned its field.
     */
    public static Context globalAppContext() {
        return context;
    }

    public static JobManager globalJobManager() {
        return jobManager;
    }

    public static EventBus globalEventBus() {
        return eventBus;
    }

    public static Tracker globalTracker() {
        return tracker;
    }

}
